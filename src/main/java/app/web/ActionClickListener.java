/*
 * Click listener that either reloads the activity's content or opens a fixed tel: URI through the
 * activity's openExternal. The mode is fixed at construction.
 */
package app.web;

import android.net.Uri;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import ru.evrorel.app.MainActivity;

public final class ActionClickListener implements View.OnClickListener {
    // 0: reload, other: call
    public final int mode;

    public ActionClickListener(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    public final MainActivity activity;

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                MainActivity activity = this.activity;
                // The Kotlin Intrinsics check throws if the stored activity is null.
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.reload();
                break;
            }
            // Every mode other than 0 reaches this branch.
            default: {
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                Uri uriParse = Uri.parse("tel:+15555550100");
                Intrinsics.checkNotNullExpressionValue(uriParse, "parse(...)");
                activity.openExternal(uriParse);
                break;
            }
        }
    }
}
