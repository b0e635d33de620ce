/*
 * Runnable that performs one of several MainActivity actions, chosen by mode. Mode 1 blocks on a
 * server ping of up to 4000 ms, then hands its result to the main handler as an ActivityTask in
 * mode 1. That task in turn schedules this class in mode 0 four seconds later. The other modes
 * only forward to activity methods or its permission launcher.
 */
package app.web;

import android.Manifest;
import android.net.Uri;

import kotlin.jvm.internal.Intrinsics;

import ru.evrorel.app.MainActivity;

public final class ActivityAction implements Runnable {
    // 0: check again (reloadIfResumed), 1: check connection, 2: ask for notifications, 3: call, other: send cart
    public final int mode;

    public ActivityAction(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    public final MainActivity activity;

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.reloadIfResumed();
                break;
            }
            case 1: {
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // Reports "none" without an internet connection, whatever the server state.
                // Otherwise the ping result chooses "online" or "limited".
                String state = !OfflineUtils.isInternetConnected(activity) ? "none" : OfflineUtils.pingServer(4000) ? "online" : "limited";
                // The state string is applied on the main thread, where ActivityTask mode 1 reads
                // and updates the web view.
                activity.mainHandler.post(new ActivityTask(activity, state, 1));
                break;
            }
            case 2: {
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // The user's answer arrives through the callback of the activity's
                // permissionLauncher, not here.
                activity.permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                break;
            }
            case 3: {
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                Uri uriParse = Uri.parse("tel:+15555550100");
                Intrinsics.checkNotNullExpressionValue(uriParse, "parse(...)");
                activity.openExternal(uriParse);
                break;
            }
            // Every mode not matched above ends here. OfflineBridge.send posts mode 4.
            default: {
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.sendCart();
                break;
            }
        }
    }
}
