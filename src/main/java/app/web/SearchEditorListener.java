/*
 * Editor action listener for a search field in a bottom sheet. On the search action or an Enter
 * key press, it trims the text. If anything is left, it closes the sheet and opens the shop's
 * search page with the query URL-encoded.
 */
package app.web;

import android.net.Uri;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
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
        // Enter counts only on ACTION_DOWN, so one key press does not submit twice through its
        // down and up events.
        boolean submit = actionId == EditorInfo.IME_ACTION_SEARCH || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN);
        String query = StringsKt.trim(textView.getText().toString()).toString();
        if (submit && query.length() > 0) {
            dialog.dismiss();
            // Uri.encode escapes spaces and reserved characters, so "red shoes" becomes
            // red%20shoes.
            mainActivity.openUrl("https://shop.example/search?q=" + Uri.encode(query));
        }
        // Returns true for a submit even when the query is blank, so the key is consumed and the
        // sheet stays open without navigating.
        return submit;
    }
}
