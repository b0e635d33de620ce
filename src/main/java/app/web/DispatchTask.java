package app.web;

import android.webkit.WebView;

import kotlin.jvm.internal.Intrinsics;

import ru.evrorel.app.MainActivity;

public final class DispatchTask implements Runnable {
    // 0: show the offline page if the server is unreachable
    public final int mode;
    public final boolean enabled;
    public final Object target;
    public final Object data;

    /**
     * Mode 0 is the server check result. enabled holds the pingServer outcome.
     */
    public DispatchTask(boolean enabled, MainActivity mainActivity, String url) {
        this.mode = 0;
        this.enabled = enabled;
        this.target = mainActivity;
        this.data = url;
    }

    @Override
    public final void run() {
        switch(mode) {
            case 0: {
                boolean enabled = this.enabled;
                MainActivity mainActivity = (MainActivity) this.target;
                String str = (String) this.data;

                boolean resumed = MainActivity.resumed;

                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                Intrinsics.checkNotNullParameter(str, "$url");
                // The offline page shows only when the ping failed and neither startPending nor
                // offlineMode is set. These flags are read at run time, not when the task was
                // posted.
                if (!enabled && !mainActivity.startPending && !mainActivity.offlineMode) {
                    WebView webView = mainActivity.web;
                    if (webView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("web");
                        throw null;
                    }
                    webView.stopLoading();
                    mainActivity.showOffline(str);
                }
                break;
            }
        }
    }
}
