/*
 * Handles the app's WebViews in one of two ways, chosen by kind. Kind 0 serves the main view: it
 * sends each navigation to the WebView, a Custom Tab or openExternal, and hands requests to the
 * activity's asset loader. It also keeps the activity's page flags, progress indicator, refresh
 * spinner and offline view in step with loading. Within one load, onPageStarted clears pageError,
 * onReceivedError may set it and show the offline page, and onPageFinished reads it. Any other
 * kind only reroutes each navigation and then destroys its own WebView.
 */
package app.web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.NotificationManagerCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.webkit.WebViewAssetLoader;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import ru.evrorel.app.MainActivity;

public final class MainWebViewClient extends WebViewClient {
    /**
     * 0 selects the main-view branch of every override, and any other value takes the default
     * branch.
     */
    public final int kind;

    /**
     * Each activity field read below is checked first, so an unset swipe, progressIndicator,
     * offline, resourceRouter or web makes the callback throw
     * UninitializedPropertyAccessException.
     */
    public final MainActivity activity;

    public MainWebViewClient(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true stops the WebView from loading the URL itself, while false lets it load
        // normally.
        switch (this.kind) {
            case 0: {
                Intrinsics.checkNotNullParameter(view, "view");
                Intrinsics.checkNotNullParameter(request, "request");
                Uri u = request.getUrl();
                boolean forMainFrame = request.isForMainFrame();
                MainActivity mainActivity = this.activity;
                String scheme = u.getScheme();
                // A URL with no scheme is left to the WebView.
                if (scheme == null) {
                    return false;
                }
                // Lower-casing with Locale.ROOT makes "HTTPS" and "https" compare the same
                // whatever the device locale.
                String lowerScheme = scheme.toLowerCase(Locale.ROOT);
                if (!lowerScheme.equals("http") && !lowerScheme.equals("https")) {
                    // These schemes stay inside the WebView
                    switch (lowerScheme) {
                        case "blob":
                        case "data":
                        case "about":
                        case "javascript":
                            return false;
                        // Any other non-web scheme, for example tel or mailto, skips the web
                        // checks and goes straight to openExternal below.
                        default:
                            break;
                    }
                } else {
                    // Only top-level navigations may be sent to a Custom Tab; a frame loading the
                    // same URL reaches the check at the end and stays in the WebView.
                    if (forMainFrame) {
                        String host = u.getHost();
                        // A URL without a host leaves lowerHost null, so the lookup below only
                        // asks whether VK_HOSTS holds null.
                        String lowerHost = null;
                        if (host != null) {
                            lowerHost = host.toLowerCase(Locale.ROOT);
                        }
                        Iterable hosts = MainActivity.VK_HOSTS;
                        boolean contains;
                        // The lookup compares exactly, so VK_HOSTS entries must already be
                        // lower-case to match. It tries Collection.contains, then List.indexOf,
                        // then a counted scan that throws if the index overflows.
                        if (hosts instanceof Collection) {
                            contains = ((Collection) hosts).contains(lowerHost);
                        } else {
                            int index;
                            if (!(hosts instanceof List)) {
                                Iterator iterator = hosts.iterator();
                                index = 0;
                                while (true) {
                                    if (!iterator.hasNext()) {
                                        index = -1;
                                        break;
                                    }
                                    Object next = iterator.next();
                                    if (index < 0) {
                                        throw new ArithmeticException("Index overflow has happened.");
                                    }
                                    if (Intrinsics.areEqual(lowerHost, next)) {
                                        break;
                                    }
                                    index++;
                                }
                            } else {
                                index = ((List) hosts).indexOf(lowerHost);
                            }
                            contains = index >= 0;
                        }
                        if (contains) {
                            String path = u.getPath();
                            // getPath leaves out the query, so /authorize?x=1 and
                            // /authorize/confirm both match, while /login does not.
                            if (path != null && path.startsWith("/authorize")) {
                                // Authorization pages are opened in a Custom Tab
                                try {
                                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                                    builder.setShowTitle(true);
                                    CustomTabsIntent customTabs = builder.build();
                                    Intent intent = customTabs.intent;
                                    intent.setData(u);
                                    mainActivity.startActivity(intent, customTabs.startAnimationBundle);
                                    return true;
                                } catch (Exception e) {
                                    // If the launch fails, for example because no app can handle
                                    // the intent, returning false lets the WebView load the page
                                    // instead.
                                    return false;
                                }
                            }
                        }
                    }
                    // Frame requests, and hosts that isExternalHost rejects, stay in the WebView;
                    // only a top-level navigation to an external host goes on to openExternal.
                    if (!forMainFrame || !MainActivity.isExternalHost(u)) {
                        return false;
                    }
                }
                // This is reached by an unlisted scheme or by a top-level navigation to an
                // external host.
                mainActivity.openExternal(u);
                return true;
            }
            // The scheme comparisons here are exact and not lower-cased, unlike in kind 0.
            default: {
                Intrinsics.checkNotNullParameter(view, "v");
                Intrinsics.checkNotNullParameter(request, "r");
                Uri u = request.getUrl();
                boolean isHttp = Intrinsics.areEqual(u.getScheme(), "http");
                MainActivity mainActivity = this.activity;
                if (isHttp || Intrinsics.areEqual(u.getScheme(), "https")) {
                    if (MainActivity.isExternalHost(u)) {
                        mainActivity.openExternal(u);
                    } else {
                        // Internal http and https links load in the activity's main WebView rather
                        // than in view.
                        WebView webView = mainActivity.web;
                        if (webView != null) {
                            webView.loadUrl(u.toString());
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("web");
                            throw null;
                        }
                    }
                } else {
                    mainActivity.openExternal(u);
                }
                // view is destroyed after every navigation it reports, and returning true keeps it
                // from loading the URL itself.
                view.destroy();
                return true;
            }
        }
    }

    @Override // android.webkit.WebViewClient
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(view, "view");
                Intrinsics.checkNotNullParameter(request, "request");
                WebViewAssetLoader assetLoader = this.activity.resourceRouter;
                if (assetLoader != null) {
                    Uri u = request.getUrl();
                    // The first path handler whose authority and path prefix both match serves the
                    // request. Returning null lets the WebView fetch the request normally.
                    return assetLoader.shouldInterceptRequest(u);
                }
                Intrinsics.throwUninitializedPropertyAccessException("resourceRouter");
                throw null;
            default:
                // Other kinds use the default, which does not intercept.
                return super.shouldInterceptRequest(view, request);
        }
    }

    @Override // android.webkit.WebViewClient
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(view, "view");
                Intrinsics.checkNotNullParameter(url, "url");
                // offlineMode is reset at each page start and is true only when the URL begins
                // with the offline page's asset address, so a query string on that page still
                // matches.
                this.activity.offlineMode = url.startsWith("https://appassets.androidplatform.net/assets/offline/index.html");
                if (!this.activity.offlineMode) {
                    // currentUrl keeps the last page that was not the offline page.
                    this.activity.currentUrl = url;
                }
                // startPending stays false until onPageFinished. pageError is cleared for each
                // load and is set again only if onReceivedError fires.
                this.activity.startPending = false;
                this.activity.pageError = false;
                View progress = this.activity.progressIndicator;
                if (progress != null) {
                    progress.setVisibility(View.VISIBLE);
                    // The navigation item is chosen from the URL here and again when loading
                    // finishes.
                    MainActivity.selectNavItemFor(this.activity, url);
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("progressIndicator");
                throw null;
            default:
                super.onPageStarted(view, url, favicon);
                return;
        }
    }

    @Override // android.webkit.WebViewClient
    public final void onPageFinished(WebView view, String url) {
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(view, "view");
                Intrinsics.checkNotNullParameter(url, "url");
                MainActivity mainActivity = this.activity;
                SwipeRefreshLayout swipeRefreshLayout = mainActivity.swipe;
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                    View progress = this.activity.progressIndicator;
                    if (progress != null) {
                        progress.setVisibility(View.GONE);
                        this.activity.startPending = true;
                        // The offline view stays visible while onReceivedError's flag is set for
                        // this load.
                        if (!this.activity.pageError) {
                            View view2 = this.activity.offline;
                            if (view2 != null) {
                                view2.setVisibility(View.GONE);
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("offline");
                                throw null;
                            }
                        }
                        // Both substrings are matched case-sensitively anywhere in the URL. A path
                        // /cart with query imported=1 clears the saved cart to an empty JSON
                        // object and cancels notification 7001, while /Cart?imported=1 does not.
                        if (StringsKt.contains(url, "/cart", false) && StringsKt.contains(url, "imported=1", false)) {
                            OfflineUtils.saveCart(mainActivity, "{}");
                            NotificationManagerCompat.from(mainActivity).cancel(7001);
                        }
                        if (url.startsWith("https://appassets.androidplatform.net/assets/offline/index.html")) {
                            // Finishing the offline page starts the activity's connection check
                            // if it is resumed.
                            this.activity.reloadIfResumed();
                        }
                        // Flushing writes the current cookies to persistent storage, so they
                        // outlive the process.
                        CookieManager.getInstance().flush();
                        MainActivity.selectNavItemFor(this.activity, url);
                        return;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("progressIndicator");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("swipe");
                throw null;
            default:
                super.onPageFinished(view, url);
                return;
        }
    }

    @Override // android.webkit.WebViewClient
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(view, "view");
                Intrinsics.checkNotNullParameter(request, "request");
                Intrinsics.checkNotNullParameter(error, "error");
                // Errors from subresources and frames are ignored, so only a failed top-level load
                // can show the offline page.
                if (request.isForMainFrame()) {
                    int errorCode = error.getErrorCode();
                    // Other errors only show the offline page when there is no network
                    if (errorCode != ERROR_HOST_LOOKUP && errorCode != ERROR_CONNECT && errorCode != ERROR_TIMEOUT && errorCode != ERROR_IO && errorCode != ERROR_UNKNOWN) {
                        MainActivity mainActivity = this.activity;
                        if (mainActivity.isNetworkAvailable()) {
                            // For example, ERROR_FILE_NOT_FOUND while the network is available
                            // returns here and leaves pageError and the offline view untouched.
                            return;
                        }
                    }
                    // Setting pageError tells onPageFinished not to hide the offline view while
                    // the flag stays set.
                    this.activity.pageError = true;
                    SwipeRefreshLayout swipeRefreshLayout = this.activity.swipe;
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                        MainActivity mainActivity2 = this.activity;
                        String uri = request.getUrl().toString();
                        Intrinsics.checkNotNullExpressionValue(uri, "toString(...)");
                        mainActivity2.showOffline(uri);
                        return;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("swipe");
                    throw null;
                }
                return;
            default:
                super.onReceivedError(view, request, error);
                return;
        }
    }
}
