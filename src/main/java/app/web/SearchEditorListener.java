package app.web;

import android.net.Uri;
import android.view.KeyEvent;
import android.widget.TextView;

import h.z_2;

import ru.evrorel.app.MainActivity;

public final class SearchEditorListener implements TextView.OnEditorActionListener {
    public final R0.m_2 dialog;

    public SearchEditorListener(R0.m_2 dialog, MainActivity mainActivity) {
        this.dialog = dialog;
        this.activity = mainActivity;
    }

    public final MainActivity activity;

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean resumed = MainActivity.resumed;
        z_2 dialog = this.dialog;
        C1.h_2.e(dialog, "$dialog");
        MainActivity mainActivity = this.activity;
        C1.h_2.e(mainActivity, "this$0");
        boolean submit = actionId == 3 || (keyEvent != null && keyEvent.getKeyCode() == 66 && keyEvent.getAction() == 0);
        String string = J1.k_2.r0(textView.getText().toString()).toString();
        if (submit && string.length() > 0) {
            dialog.dismiss();
            // The query is encoded so spaces and '&' stay inside q.
            mainActivity.openUrl("https://shop.example/search?q=" + Uri.encode(string));
        }
        return submit;
    }
}
