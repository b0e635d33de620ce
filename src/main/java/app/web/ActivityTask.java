/*
 * Runnable for the server reachability check and the offline status updates, with its behaviour
 * chosen by mode. The default mode moves the check to backgroundExecutor as mode 0, but only when
 * the activity is neither starting nor offline. Mode 0 pings the server for up to 3000 ms and
 * posts a DispatchTask with the result back to the main handler. Mode 1 runs on the main handler
 * with a state from ActivityAction mode 1, passes a changed state to the page and schedules the
 * next check.
 */
package app.web;

import android.view.HapticFeedbackConstants;
import android.view.View;
import android.webkit.WebView;

import kotlin.jvm.internal.Intrinsics;

import ru.evrorel.app.MainActivity;

public final class ActivityTask implements Runnable {
    // 0: check the server, 1: publish connection state, other: start the check in the background
    public final int mode;

    public ActivityTask(MainActivity mainActivity, String value, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.value = value;
    }

    public final MainActivity activity;
    public final String value;

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                String url = this.value;
                Intrinsics.checkNotNullParameter(url, "$url");
                activity.mainHandler.post(new DispatchTask(OfflineUtils.pingServer(3000), activity, url));
                break;
            }
            case 1: {
                MainActivity activity = this.activity;
                String st = this.value;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                Intrinsics.checkNotNullParameter(st, "$st");
                // Outside offline mode nothing is sent to the page and no follow-up is scheduled.
                if (activity.offlineMode) {
                    // The page is notified only when the state differs from the last one stored,
                    // so repeated identical results cause no script call.
                    if (!st.equals(activity.connectionState)) {
                        activity.connectionState = st;
                        WebView webView = activity.web;
                        if (webView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("web");
                            throw null;
                        }
                        // The script calls BZ_status only if the page defines it. When this task
                        // comes from ActivityAction mode 1, st is none, online or limited.
                        webView.evaluateJavascript("window.BZ_status&&BZ_status('" + st + "')", null);
                        if (st.equals("online")) {
                            try {
                                WebView webView2 = activity.web;
                                if (webView2 == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("web");
                                    throw null;
                                }
                                // A haptic failure is swallowed, so it cannot stop the follow-up
                                // below from being scheduled.
                                webView2.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                            } catch (Exception unused) {
                            }
                        }
                    }
                    // This is scheduled four seconds after every status update, whether or not the
                    // state changed.
                    activity.mainHandler.postDelayed(new ActivityAction(activity, 0), 4000L);
                }
                break;
            }
            default: {
                MainActivity activity = this.activity;
                String url = this.value;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                Intrinsics.checkNotNullParameter(url, "$url");
                // Skipped while startPending is set or offline mode is on. DispatchTask checks the
                // same flags again when the ping result arrives.
                if (!activity.startPending && !activity.offlineMode) {
                    activity.backgroundExecutor.execute(new ActivityTask(activity, url, 0));
                    break;
                }
                break;
            }
        }
    }
}
