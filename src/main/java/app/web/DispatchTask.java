package app.web;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Iterator;

import ru.evrorel.app.MainActivity;

public final class DispatchTask implements Runnable {
    // 0: show the offline page if the server is unreachable, 1: notify listeners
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

    public DispatchTask(x0.g_2 source, F0.j id) {
        this.mode = 1;
        this.target = source;
        this.data = id;
        this.enabled = false;
    }

    @Override
    public final void run() {
        switch(mode) {
            case 0: {
                boolean enabled = this.enabled;
                MainActivity mainActivity = (MainActivity) this.target;
                String str = (String) this.data;

                boolean resumed = MainActivity.resumed;

                C1.h_2.e(mainActivity, "this$0");
                C1.h_2.e(str, "$url");
                // The offline page shows only when the ping failed and neither startPending nor
                // offlineMode is set. These flags are read at run time, not when the task was
                // posted.
                if (!enabled && !mainActivity.startPending && !mainActivity.offlineMode) {
                    WebView webView = mainActivity.webView;
                    if (webView == null) {
                        C1.h_2.g("web");
                        throw null;
                    }
                    webView.stopLoading();
                    mainActivity.showOffline(str);
                }
                break;
            }

            default: {
                x0.g_2 source = (x0.g_2) this.target;
                F0.j id = (F0.j) this.data;
                boolean enabled = this.enabled;
                // Listeners are notified while holding source.k. enabled is always false from this
                // constructor.
                synchronized(source.k) {
                    Iterator it = ((ArrayList) source.j).iterator();
                    while(it.hasNext()) {
                        ((x0.d_2) it.next()).d(id, enabled);
                    }
                }
            }
        }
    }
}
