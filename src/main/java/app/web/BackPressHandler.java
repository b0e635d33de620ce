/*
 * Back-press callback that steps the activity's web view back through its history. When the
 * offline view is visible and history exists, it also hides that view before going back. Once no
 * history is left, it turns itself off and dispatches the press again, so another handler or the
 * default back action gets it.
 */
package app.web;

import android.view.View;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import kotlin.jvm.internal.Intrinsics;

import ru.evrorel.app.MainActivity;

/**
 * Back handling for the activity's web view (mode 0).
 */
public final class BackPressHandler extends OnBackPressedCallback {
    public MainActivity activity;
    // 0: web view navigation of MainActivity
    public int mode;

    /**
     * This constructor leaves activity unset and mode at 0. The callback needs activity set before
     * a back press reaches it.
     */
    public BackPressHandler(boolean enabled) {
        super(enabled);
    }

    @Override // androidx.activity.OnBackPressedCallback
    public final void handleOnBackPressed() {
        switch (mode) {
            case 0: {
                MainActivity mainActivity = activity;
                View view = mainActivity.offline;
                if (view == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("offline");
                    throw null;
                }
                // When the offline page is shown and history exists, the page is hidden before
                // going back, so the previous page appears instead of the offline view.
                if (view.getVisibility() == View.VISIBLE) {
                    WebView webView = mainActivity.web;
                    if (webView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("web");
                        throw null;
                    }
                    if (webView.canGoBack()) {
                        View view2 = mainActivity.offline;
                        if (view2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("offline");
                            throw null;
                        }
                        view2.setVisibility(View.GONE);
                        WebView webView2 = mainActivity.web;
                        if (webView2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("web");
                            throw null;
                        }
                        webView2.goBack();
                        return;
                    }
                }
                // Also reached when the offline view is visible but there is no history to go back
                // to.
                WebView webView = mainActivity.web;
                if (webView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("web");
                    throw null;
                }
                // With no history left, it disables itself before passing the press on to the
                // activity's dispatcher.
                if (!webView.canGoBack()) {
                    // Disabling must come first, because otherwise the dispatcher would hand the
                    // press straight back to this same callback. It stays disabled until something
                    // calls setEnabled(true).
                    setEnabled(false);
                    mainActivity.getOnBackPressedDispatcher().onBackPressed();
                    return;
                }
                WebView webView2 = mainActivity.web;
                if (webView2 != null) {
                    webView2.goBack();
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("web");
                    throw null;
                }
                return;
            }
        }
    }

    /**
     * Sets the activity and mode 0, and starts enabled.
     */
    public BackPressHandler(MainActivity activity) {
        this(true);
        mode = 0;
        this.activity = activity;
    }
}
