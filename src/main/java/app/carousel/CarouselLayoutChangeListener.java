package app.carousel;

import android.view.View;

import com.google.android.material.carousel.CarouselLayoutManager;

/**
 * This requests a carousel refresh only when the view's bounds actually move or resize.
 */
public final class CarouselLayoutChangeListener implements View.OnLayoutChangeListener {
    public final CarouselLayoutManager carousel;

    public CarouselLayoutChangeListener(CarouselLayoutManager carouselLayoutManager) {
        this.carousel = carouselLayoutManager;
    }

    @Override // android.view.View.OnLayoutChangeListener
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // getClass() fails fast if carousel is null.
        this.carousel.getClass();
        boolean changed = false;
        if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
            changed = true;
        }
        if (!changed) {
            return;
        }
        // The work is posted, so it runs after the current layout pass rather than inside it.
        // Setting the same alignment again makes the carousel recompute its keylines.
        view.post(() -> this.carousel.setCarouselAlignment(this.carousel.getCarouselAlignment()));
    }
}
