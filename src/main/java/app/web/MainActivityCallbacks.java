/*
 * Serves MainActivity as two callbacks. One takes an activity result that delivers a list of URIs
 * and answers the pending upload callback. The other is a window-insets listener that lays out the
 * content view and the bottom navigation around the system bars and the keyboard.
 */
package app.web;

import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;

import androidx.activity.result.ActivityResultCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import ru.evrorel.app.MainActivity;

public final class MainActivityCallbacks implements ActivityResultCallback<List<Uri>>, OnApplyWindowInsetsListener {
    public final MainActivity activity;

    public MainActivityCallbacks(MainActivity activity) {
        this.activity = activity;
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(List<Uri> uris) {
        MainActivity activity = this.activity;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        Intrinsics.checkNotNullParameter(uris, "uris");
        // The pending callback receives the URIs as an array, which is empty when the list is
        // empty. The field is then cleared, so the callback is answered only once.
        ValueCallback<Uri[]> valueCallback = activity.uploadCallback;
        if (valueCallback != null) {
            valueCallback.onReceiveValue(uris.toArray(new Uri[0]));
        }
        activity.uploadCallback = null;
    }

    @Override // androidx.core.view.OnApplyWindowInsetsListener
    public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        MainActivity activity = this.activity;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        Intrinsics.checkNotNullParameter(v, "v");
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        Intrinsics.checkNotNullExpressionValue(bars, "getInsets(...)");
        Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
        Intrinsics.checkNotNullExpressionValue(ime, "getInsets(...)");
        // While the keyboard shows, nav is hidden and the content takes the keyboard height as
        // bottom padding. Otherwise nav takes the bottom bar inset. Example: with bars.bottom 48
        // and no keyboard, the content bottom padding is 0 and nav gets 48. With an 800 px
        // keyboard, the content bottom padding is 800 and nav is gone.
        boolean imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime());
        View view = activity.nav;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("nav");
            throw null;
        }
        view.setVisibility(imeVisible ? View.GONE : View.VISIBLE);
        v.setPadding(bars.left, bars.top, bars.right, imeVisible ? ime.bottom : 0);
        View view2 = activity.nav;
        if (view2 != null) {
            view2.setPadding(0, 0, 0, imeVisible ? 0 : bars.bottom);
            // Returning CONSUMED stops the insets from being dispatched to child views, which
            // would otherwise apply them again.
            return WindowInsetsCompat.CONSUMED;
        }
        Intrinsics.throwUninitializedPropertyAccessException("nav");
        throw null;
    }
}
