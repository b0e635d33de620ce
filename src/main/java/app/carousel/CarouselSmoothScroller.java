package app.carousel;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.google.android.material.carousel.CarouselLayoutManager;

import f0.P_2;
import f0.u_2;
import f0.w_2;

/**
 * mode 0 takes a CarouselLayoutManager as owner, and mode 1 takes a w_2. Each override applies
 * only to its own mode and otherwise defers to the superclass.
 */
public final class CarouselSmoothScroller extends u_2 {
    public final int mode;
    public final Object owner;

    public CarouselSmoothScroller(Object obj, Context context, int i) {
        super(context);
        this.mode = i;
        this.owner = obj;
    }

    @Override // f0.u_2
    public final int b(View view, int i) {
        switch (this.mode) {
            case 0:
                ((CarouselLayoutManager) this.owner).getClass();
                // mode 0 always reports a zero offset, so the layout manager alone decides where
                // the target lands.
                return 0;
            default:
                return super.b(view, i);
        }
    }

    @Override // f0.u_2
    public final int c(View view, int i) {
        switch (this.mode) {
            case 0:
                ((CarouselLayoutManager) this.owner).getClass();
                return 0;
            default:
                return super.c(view, i);
        }
    }

    @Override // f0.u_2
    public final float d(DisplayMetrics displayMetrics) {
        switch (this.mode) {
            case 1:
                // Speed scales inversely with screen density. For example, 160 dpi gives 0.625 and
                // 400 dpi gives 0.25.
                return 100.0f / displayMetrics.densityDpi;
            default:
                return super.d(displayMetrics);
        }
    }

    @Override // f0.u_2
    public final int e(int i) {
        switch (this.mode) {
            case 1:
                // Caps the value at 100, whatever the distance.
                return Math.min(100, super.e(i));
            default:
                return super.e(i);
        }
    }

    @Override // f0.u_2
    public final PointF f(int i) {
        switch (this.mode) {
            case 0:
                return ((CarouselLayoutManager) this.owner).a(i);
            default:
                return super.f(i);
        }
    }

    @Override // f0.u_2
    public final void h(View view, P_2 action) {
        switch (this.mode) {
            case 1: {
                w_2 snapHelper = (w_2) this.owner;
                int[] distances = snapHelper.a(snapHelper.a.getLayoutManager(), view);
                int dx = distances[0];
                int dy = distances[1];
                // Uses this class's e(), so in mode 1 the input is at most 100 and time at most
                // 298. For example, dx=300 and dy=40 give min(100,…)=100, and 100/0.3356≈297.97
                // rounds up to 298.
                int time = (int) Math.ceil(e(Math.max(Math.abs(dx), Math.abs(dy))) / 0.3356d);
                // A zero distance gives time 0 and leaves action untouched.
                if (time > 0) {
                    DecelerateInterpolator interpolator = this.j;
                    action.a = dx;
                    action.b = dy;
                    action.c = time;
                    action.e = interpolator;
                    action.f = true;
                }
                return;
            }
            default:
                super.h(view, action);
                return;
        }
    }
}
