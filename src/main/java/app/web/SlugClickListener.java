package app.web;

import android.view.View;

import h.z_2;

import ru.evrorel.app.MainActivity;

public final class SlugClickListener implements View.OnClickListener {
    public final R0.m_2 dialog;

    public SlugClickListener(R0.m_2 dialog, MainActivity mainActivity, String slug) {
        this.dialog = dialog;
        this.activity = mainActivity;
        this.slug = slug;
    }

    public final MainActivity activity;

    public final String slug;

    @Override
    public final void onClick(View view) {
        boolean resumed = MainActivity.resumed;
        z_2 dialog = this.dialog;
        C1.h_2.e(dialog, "$dialog");
        MainActivity mainActivity = this.activity;
        C1.h_2.e(mainActivity, "this$0");
        String slug = this.slug;
        C1.h_2.e(slug, "$slug");
        dialog.dismiss();
        mainActivity.openUrl("https://shop.example/".concat(slug));
    }
}
