package app.web;

import M.r_2;
import M.w0_2;
import M.y0_2;

import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;

import java.util.List;

import ru.evrorel.app.MainActivity;

public final class MainActivityCallbacks implements d1.h_2, d.b_2, r_2, p0.i, p0.j, d1.i {
    public final MainActivity activity;

    public MainActivityCallbacks(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Delivers the chosen URIs to the pending upload callback as an array; an empty list gives an
     * empty array.
     */
    @Override
    public final void a(Object obj) {
        List uris = (List) obj;
        boolean resumed = MainActivity.resumed;
        MainActivity activity = this.activity;
        C1.h_2.e(activity, "this$0");
        C1.h_2.e(uris, "uris");
        ValueCallback<Uri[]> valueCallback = activity.uploadCallback;
        if (valueCallback != null) {
            valueCallback.onReceiveValue(uris.toArray(new Uri[0]));
        }
        // The callback is cleared after each delivery, so it fires at most once.
        activity.uploadCallback = null;
    }

    /**
     * Applies the system bar and keyboard insets to v and bottomNav.
     */
    @Override // M.r_2
    public final y0_2 r(View v, y0_2 insets) {
        boolean resumed = MainActivity.resumed;
        MainActivity activity = this.activity;
        C1.h_2.e(activity, "this$0");
        C1.h_2.e(v, "v");
        w0_2 impl = insets.a;
        D.d_2 bars = impl.f(7);
        C1.h_2.d(bars, "getInsets(...)");
        D.d_2 ime = impl.f(8);
        C1.h_2.d(ime, "getInsets(...)");
        boolean imeVisible = impl.o(8);
        View view = activity.bottomNav;
        if (view == null) {
            C1.h_2.g("nav");
            throw null;
        }
        // The nav is hidden while the keyboard shows. The keyboard height then goes to v's bottom
        // padding, otherwise the bars' bottom inset goes to the nav, so the bottom inset is never
        // added twice.
        view.setVisibility(imeVisible ? 8 : 0);
        v.setPadding(bars.a, bars.b, bars.c, imeVisible ? ime.d : 0);
        View view2 = activity.bottomNav;
        if (view2 != null) {
            view2.setPadding(0, 0, 0, imeVisible ? 0 : bars.d);
            return y0_2.b;
        }
        C1.h_2.g("nav");
        throw null;
    }
}
