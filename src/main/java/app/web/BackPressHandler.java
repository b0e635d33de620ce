package app.web;

import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.G;

import java.util.concurrent.CopyOnWriteArrayList;

import ru.evrorel.app.MainActivity;

/**
 * Back handling for the web view (mode 0) or a fragment manager (mode 1). The owner must match the
 * mode, because a() casts it.
 */
public final class BackPressHandler {
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
    public B1.a_2 enabledChangedCallback;
    public Object owner;
    public boolean enabled;
    // 0: web view navigation of MainActivity, 1: fragment back stack
    public int mode;

    public BackPressHandler(boolean enabled) {
        this.enabled = enabled;
    }

    public final void a() {
        switch (mode) {
            case 0: {
                MainActivity mainActivity = (MainActivity) owner;
                View view = mainActivity.offlineView;
                if (view == null) {
                    C1.h_2.g("offline");
                    throw null;
                }
                // While the offline page is visible and there is web history, it hides the page
                // and goes back. With no history it falls through to the normal path.
                if (view.getVisibility() == 0) {
                    WebView webView = mainActivity.webView;
                    if (webView == null) {
                        C1.h_2.g("web");
                        throw null;
                    }
                    if (webView.canGoBack()) {
                        View view2 = mainActivity.offlineView;
                        if (view2 == null) {
                            C1.h_2.g("offline");
                            throw null;
                        }
                        view2.setVisibility(8);
                        WebView webView2 = mainActivity.webView;
                        if (webView2 == null) {
                            C1.h_2.g("web");
                            throw null;
                        }
                        webView2.goBack();
                        return;
                    }
                }
                WebView webView = mainActivity.webView;
                if (webView == null) {
                    C1.h_2.g("web");
                    throw null;
                }
                // With no history left, it disables itself and notifies enabledChangedCallback
                // before passing the press to mainActivity.m().c().
                if (!webView.canGoBack()) {
                    enabled = false;
                    B1.a_2 callback = this.enabledChangedCallback;
                    if (callback != null) {
                        callback.a();
                    }
                    mainActivity.m().c();
                    return;
                }
                WebView webView2 = mainActivity.webView;
                if (webView2 != null) {
                    webView2.goBack();
                } else {
                    C1.h_2.g("web");
                    throw null;
                }
                return;
            }
            default: {
                G g = (G) owner;
                g.z(true);
                if (g.h.a) {
                    g.N();
                } else {
                    g.g.c();
                }
            }
        }
    }

    public BackPressHandler(G g) {
        this(false);
        // Mode and owner are set after this(...), so they override the defaults left by the shared
        // constructor.
        mode = 1;
        owner = g;
    }

    public BackPressHandler(MainActivity activity) {
        this(true);
        mode = 0;
        owner = activity;
    }
}
