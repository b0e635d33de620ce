package app.web;

import android.net.Uri;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import ru.evrorel.app.MainActivity;

public final class SearchEditorListener implements TextView.OnEditorActionListener {
    public final BottomSheetDialog dialog;

    public SearchEditorListener(BottomSheetDialog dialog, MainActivity mainActivity) {
        this.dialog = dialog;
        this.activity = mainActivity;
    }

    public final MainActivity activity;

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        AppCompatDialog dialog = this.dialog;
        Intrinsics.checkNotNullParameter(dialog, "$dialog");
        MainActivity mainActivity = this.activity;
        Intrinsics.checkNotNullParameter(mainActivity, "this$0");
        boolean submit = actionId == 3 || (keyEvent != null && keyEvent.getKeyCode() == 66 && keyEvent.getAction() == 0);
        String string = StringsKt.trim((CharSequence) textView.getText().toString()).toString();
        if (submit && string.length() > 0) {
            dialog.dismiss();
            // The query is encoded so spaces and '&' stay inside q.
            mainActivity.openUrl("https://shop.example/search?q=" + Uri.encode(string));
        }
        return submit;
    }
}
