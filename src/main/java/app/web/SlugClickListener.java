/*
 * Click listener bound to one slug. It closes its bottom sheet and opens the shop page formed by
 * appending the slug to the fixed base address.
 */
package app.web;

import android.view.View;

import androidx.appcompat.app.AppCompatDialog;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import kotlin.jvm.internal.Intrinsics;

import ru.evrorel.app.MainActivity;

public final class SlugClickListener implements View.OnClickListener {
    public final BottomSheetDialog dialog;

    public SlugClickListener(BottomSheetDialog dialog, MainActivity mainActivity, String slug) {
        this.dialog = dialog;
        this.activity = mainActivity;
        this.slug = slug;
    }

    public final MainActivity activity;

    public final String slug;

    @Override
    public final void onClick(View view) {
        AppCompatDialog dialog = this.dialog;
        Intrinsics.checkNotNullParameter(dialog, "$dialog");
        MainActivity mainActivity = this.activity;
        Intrinsics.checkNotNullParameter(mainActivity, "this$0");
        String slug = this.slug;
        Intrinsics.checkNotNullParameter(slug, "$slug");
        dialog.dismiss();
        // The slug is appended without encoding, so it must already be a valid path for the base
        // address.
        mainActivity.openUrl("https://shop.example/".concat(slug));
    }
}
