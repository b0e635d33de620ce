/*
 * Reports the edges of a CarouselLayoutManager's area, and mode decides which sides take padding
 * into account. Mode 0 insets only left and right, and any other mode insets only top and bottom.
 * The two-argument constructor sets orientation to the opposite value (0 when mode is 1, otherwise
 * 1), then stores mode and the manager.
 */
package app.carousel;

import android.view.View;

import com.google.android.material.carousel.CarouselLayoutManager;

import androidx.recyclerview.widget.RecyclerView;

public final class CarouselOffsetHelper {
    public int mode;
    public final int orientation;
    public CarouselLayoutManager manager;

    /**
     * This leaves mode at 0 and manager null, so until the manager is set only getParentTop and
     * getParentStart return without dereferencing it.
     */
    public CarouselOffsetHelper(int orientation) {
        this.orientation = orientation;
    }

    public final int getParentBottom() {
        switch (this.mode) {
            case 0:
                return this.manager.getHeight();
            default: {
                RecyclerView.LayoutManager layoutManager = this.manager;
                // For example, a height of 400 with bottom padding 16 gives 384 here, while mode 0
                // would return 400.
                return layoutManager.getHeight() - layoutManager.getPaddingBottom();
            }
        }
    }

    public final int getParentRight() {
        switch (this.mode) {
            case 0: {
                RecyclerView.LayoutManager layoutManager = this.manager;
                return layoutManager.getWidth() - layoutManager.getPaddingRight();
            }
            default:
                return this.manager.getWidth();
        }
    }

    public final int getParentTop() {
        switch (this.mode) {
            case 0:
                return 0;
            default:
                return this.manager.getPaddingTop();
        }
    }

    public final int getParentLeft() {
        switch (this.mode) {
            case 0:
                return this.manager.getPaddingLeft();
            default:
                return 0;
        }
    }

    /**
     * In mode 0 the start is 0 whatever the layout direction.
     */
    public final int getParentStart() {
        switch (this.mode) {
            case 0:
                return 0;
            default: {
                CarouselLayoutManager carouselLayoutManager = this.manager;
                // Returns the width when the layout runs right to left, and 0 otherwise.
                return carouselLayoutManager.isHorizontal() && carouselLayoutManager.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? carouselLayoutManager.getWidth() : 0;
            }
        }
    }

    public CarouselOffsetHelper(CarouselLayoutManager carouselLayoutManager, int mode) {
        this(mode == 1 ? 0 : 1);
        this.mode = mode;
        this.manager = carouselLayoutManager;
    }
}
