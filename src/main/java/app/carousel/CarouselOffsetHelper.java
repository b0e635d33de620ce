package app.carousel;

import com.google.android.material.carousel.CarouselLayoutManager;

import f0.G;

/**
 * mode selects which set of getters applies. Mode 0 measures along one axis, and any other value
 * measures along the other.
 */
public final class CarouselOffsetHelper {
    public int mode;
    public final int orientation;
    public CarouselLayoutManager manager;

    /**
     * This constructor leaves manager null and mode 0. Only getters that return a constant 0 work
     * until manager is set.
     */
    public CarouselOffsetHelper(int i) {
        this.orientation = i;
    }

    public final int getEnd() {
        switch (this.mode) {
            case 0:
                return this.manager.o;
            default: {
                G layoutManager = this.manager;
                return layoutManager.o - layoutManager.D();
            }
        }
    }

    public final int getEndLimit() {
        switch (this.mode) {
            case 0: {
                G layoutManager = this.manager;
                return layoutManager.n - layoutManager.F();
            }
            default:
                return this.manager.n;
        }
    }

    public final int getExtraSpace() {
        switch (this.mode) {
            case 0:
                return 0;
            default:
                return this.manager.G();
        }
    }

    public final int getStart() {
        switch (this.mode) {
            case 0:
                return this.manager.E();
            default:
                return 0;
        }
    }

    public final int getStartLimit() {
        switch (this.mode) {
            case 0:
                return 0;
            default: {
                CarouselLayoutManager carouselLayoutManager = this.manager;
                // Returns n when F0() is true and 0 otherwise.
                return carouselLayoutManager.F0() ? carouselLayoutManager.n : 0;
            }
        }
    }

    public CarouselOffsetHelper(CarouselLayoutManager carouselLayoutManager, int i) {
        // orientation is the inverse of mode: mode 1 gives 0, and any other mode gives 1.
        this(i == 1 ? 0 : 1);
        this.mode = i;
        this.manager = carouselLayoutManager;
    }
}
