/*
 * Main-thread follow-up to the server ping in ActivityTask mode 0. When the ping failed and the
 * activity is neither still starting nor already offline, it stops the web view's current load and
 * shows the offline page for the URL that started the check.
 */
package app.web;

import android.webkit.WebView;

import kotlin.jvm.internal.Intrinsics;

import ru.evrorel.app.MainActivity;

public final class DispatchTask implements Runnable {
    // 0: show the offline page if the server is unreachable
    public final int mode;
    public final boolean serverReachable;
    public final MainActivity activity;
    public final String url;

    /**
     * Mode 0 is the server check result. serverReachable holds the pingServer outcome.
     */
    public DispatchTask(boolean serverReachable, MainActivity mainActivity, String url) {
        this.mode = 0;
        this.serverReachable = serverReachable;
        this.activity = mainActivity;
        this.url = url;
    }

    @Override
    public final void run() {
        switch(mode) {
            case 0: {
                boolean serverReachable = this.serverReachable;
                MainActivity mainActivity = this.activity;
                String url = this.url;

                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                Intrinsics.checkNotNullParameter(url, "$url");
                // The flags are checked again because they may have changed while the ping ran on
                // the background thread. A reachable server leaves the page alone.
                if (!serverReachable && !mainActivity.startPending && !mainActivity.offlineMode) {
                    WebView webView = mainActivity.web;
                    if (webView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("web");
                        throw null;
                    }
                    webView.stopLoading();
                    // url is the address handed through ActivityTask from the start of the check.
                    mainActivity.showOffline(url);
                }
                break;
            }
        }
    }
}
