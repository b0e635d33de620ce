/*
 * Smooth-scrolls a RecyclerView in one of two ways, chosen by mode at construction. In mode 0 the
 * carousel manager supplies the scroll direction, and the scroller makes no extra adjustment once
 * the target is laid out. In mode 1 a snap helper decides the final distance, and scrolling is
 * slower per pixel but capped in time. Any other mode value gets the LinearSmoothScroller
 * behaviour in every override.
 */
package app.carousel;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.google.android.material.carousel.CarouselLayoutManager;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

/**
 * mode 0 takes a CarouselLayoutManager as owner, and mode 1 takes a SnapHelper. Each override applies
 * only to its own mode and otherwise defers to the superclass.
 */
public final class CarouselSmoothScroller extends LinearSmoothScroller {
    public final int mode;
    public final Object owner;

    /**
     * owner must match mode: a CarouselLayoutManager for 0 and a SnapHelper for 1. Otherwise the
     * casts in the overrides throw ClassCastException.
     */
    public CarouselSmoothScroller(Object owner, Context context, int mode) {
        super(context);
        this.mode = mode;
        this.owner = owner;
    }

    @Override // LinearSmoothScroller
    public final int calculateDxToMakeVisible(View view, int snapPreference) {
        switch (this.mode) {
            case 0:
                ((CarouselLayoutManager) this.owner).getClass();
                // Returning zero here and in calculateDyToMakeVisible gives the inherited
                // onTargetFound no distance, so it adds no final correction.
                return 0;
            default:
                return super.calculateDxToMakeVisible(view, snapPreference);
        }
    }

    @Override // LinearSmoothScroller
    public final int calculateDyToMakeVisible(View view, int snapPreference) {
        switch (this.mode) {
            case 0:
                ((CarouselLayoutManager) this.owner).getClass();
                return 0;
            default:
                return super.calculateDyToMakeVisible(view, snapPreference);
        }
    }

    @Override // LinearSmoothScroller
    public final float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
        switch (this.mode) {
            case 1:
                // The result is in milliseconds per pixel; at 320 dpi this gives 0.3125 ms.
                return 100.0f / displayMetrics.densityDpi;
            default:
                return super.calculateSpeedPerPixel(displayMetrics);
        }
    }

    @Override // LinearSmoothScroller
    public final int calculateTimeForScrolling(int dx) {
        switch (this.mode) {
            case 1:
                // For example, at 320 dpi dx=300 needs ceil(93.75)=94 ms and is kept, while dx=500
                // needs 157 ms and is capped at 100.
                return Math.min(100, super.calculateTimeForScrolling(dx));
            default:
                return super.calculateTimeForScrolling(dx);
        }
    }

    @Override // LinearSmoothScroller
    public final PointF computeScrollVectorForPosition(int targetPosition) {
        switch (this.mode) {
            case 0:
                // The carousel manager supplies the direction here, while other modes use the
                // inherited lookup through the layout manager.
                return ((CarouselLayoutManager) this.owner).computeScrollVectorForPosition(targetPosition);
            default:
                return super.computeScrollVectorForPosition(targetPosition);
        }
    }

    @Override // LinearSmoothScroller
    public final void onTargetFound(View view, RecyclerView.State state, RecyclerView.SmoothScroller.Action action) {
        switch (this.mode) {
            case 1: {
                SnapHelper snapHelper = (SnapHelper) this.owner;
                // The snap helper's RecyclerView holds this scroller's own layout manager.
                int[] distances = snapHelper.calculateDistanceToFinalSnap(getLayoutManager(), view);
                int dx = distances[0];
                int dy = distances[1];
                // Uses this class's calculateTimeForScrolling(), so in mode 1 the input is at most 100 and time at most
                // 298. For example, dx=300 and dy=40 give min(100,…)=100, and 100/0.3356≈297.97
                // rounds up to 298.
                int time = (int) Math.ceil(calculateTimeForScrolling(Math.max(Math.abs(dx), Math.abs(dy))) / 0.3356d);
                // When the snap distance is 0 on both axes the time is 0, so the action is left
                // unchanged.
                if (time > 0) {
                    DecelerateInterpolator interpolator = this.mDecelerateInterpolator;
                    action.update(dx, dy, time, interpolator);
                }
                return;
            }
            default:
                super.onTargetFound(view, state, action);
                return;
        }
    }
}
