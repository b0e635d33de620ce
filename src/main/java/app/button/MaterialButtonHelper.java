/*
 * Builds and updates the layered background of a MaterialButton. updateBackground creates a
 * RippleDrawable whose content is an InsetDrawable around a two-layer LayerDrawable, with a white
 * shape as the ripple mask. getMaterialShape and getBackgroundShape walk that structure to reach
 * single layers, so setShapeAppearanceModel, updateShapeColors and the elevation step can only
 * change drawables that were built earlier. The public fields hold the shape, stroke, tint, inset
 * and ripple settings that are read at build time, so changing one has no visible effect until
 * updateBackground or updateShapeColors runs.
 */
package app.button;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;

import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.button.MaterialButton;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.ripple.RippleUtils;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.shape.Shapeable;

public final class MaterialButtonHelper {
    public final MaterialButton button;
    /**
     * When true, the surface shape's stroke uses a colour resolved from the button's theme. When
     * false, its stroke colour is 0, which is fully transparent.
     */
    public boolean checkedStrokeEnabled;
    public int cornerRadius;
    public boolean isBackgroundVisible;
    public boolean isCheckable;
    /**
     * Together with the other three insets, this is passed to the InsetDrawable that wraps both
     * shape layers.
     */
    public int insetBottom;
    public int insetLeft;
    public int insetRight;
    public int insetTop;
    public MaterialShapeDrawable rippleMask;
    public RippleDrawable rippleDrawable;
    public ShapeAppearanceModel shapeModel;
    /**
     * Stroke width, cast to float and applied to both the main and the surface shape.
     */
    public int strokeWidth;
    public ColorStateList strokeColor;
    public ColorStateList backgroundTint;
    public PorterDuff.Mode tintMode;
    public int elevation;
    public ColorStateList rippleColor;
    /**
     * While false, setVerticalInsets rebuilds the background so the new insets take effect at
     * once.
     */
    public boolean backgroundReady = false;
    public boolean pendingUpdate = false;

    public MaterialButtonHelper(MaterialButton materialButton, ShapeAppearanceModel shapeModel) {
        this.isBackgroundVisible = true;
        this.button = materialButton;
        this.shapeModel = shapeModel;
    }

    /**
     * Returns the ripple's layer at index 2 when there are more than two layers, and index 1
     * otherwise. With one layer or no drawable it returns null. For the RippleDrawable built by
     * updateBackground, the content is layer 0 and the mask is layer 1, so this returns the mask
     * shape.
     */
    public final Shapeable getBackgroundShape() {
        LayerDrawable layerDrawable = this.rippleDrawable;
        if (layerDrawable == null || this.rippleDrawable.getNumberOfLayers() <= 1) {
            return null;
        }
        if (this.rippleDrawable.getNumberOfLayers() > 2) {
            return (Shapeable) this.rippleDrawable.getDrawable(2);
        }
        return (Shapeable) this.rippleDrawable.getDrawable(1);
    }

    // true returns the surface layer (index 0), false the main shape layer (index 1)
    public final MaterialShapeDrawable getMaterialShape(boolean surface) {
        LayerDrawable layerDrawable = this.rippleDrawable;
        // Returns null until updateBackground has built the ripple drawable.
        if (layerDrawable == null || this.rippleDrawable.getNumberOfLayers() <= 0) {
            return null;
        }
        // Unwraps the ripple's first layer, the InsetDrawable, to reach the inner LayerDrawable,
        // so it depends on the exact layout that updateBackground builds.
        return (MaterialShapeDrawable) ((LayerDrawable) ((InsetDrawable) this.rippleDrawable.getDrawable(0)).getDrawable()).getDrawable(!surface ? 1 : 0);
    }

    /**
     * Stores the model so that later rebuilds use it, then pushes it into each layer that already
     * exists. Layers that are not built yet are skipped.
     */
    public final void setShapeAppearanceModel(ShapeAppearanceModel shapeAppearanceModel) {
        this.shapeModel = shapeAppearanceModel;
        if (getMaterialShape(false) != null) {
            getMaterialShape(false).setShapeAppearanceModel(shapeAppearanceModel);
        }
        if (getMaterialShape(true) != null) {
            getMaterialShape(true).setShapeAppearanceModel(shapeAppearanceModel);
        }
        if (getBackgroundShape() != null) {
            getBackgroundShape().setShapeAppearanceModel(shapeAppearanceModel);
        }
    }

    /**
     * Shifts the top and bottom padding by the change in inset, so the content keeps its place
     * inside the inset background. Example: top padding 20, old insetTop 6 and new top 10 give 20
     * + 10 - 6 = 24.
     */
    public final void setVerticalInsets(int top, int bottom) {
        // The padding is read before the inset fields change, so the old inset values can still be
        // subtracted below.
        int start = this.button.getPaddingStart();
        int topPadding = this.button.getPaddingTop();
        int end = this.button.getPaddingEnd();
        int bottomPadding = this.button.getPaddingBottom();
        int insetTopOld = this.insetTop;
        int insetBottomOld = this.insetBottom;
        this.insetBottom = bottom;
        this.insetTop = top;
        if (!this.backgroundReady) {
            updateBackground();
        }
        this.button.setPaddingRelative(start, (topPadding + top) - insetTopOld, end, (bottomPadding + bottom) - insetBottomOld);
    }

    /**
     * Rebuilds every layer from the current fields and installs the result as the button's
     * background, which replaces the previous drawables. Call it after changing the shape, tint,
     * inset or ripple settings.
     */
    public final void updateBackground() {
        MaterialShapeDrawable shape = new MaterialShapeDrawable(this.shapeModel);
        shape.initializeElevationOverlay(this.button.getContext());
        DrawableCompat.setTintList(shape, this.backgroundTint);
        PorterDuff.Mode tintMode = this.tintMode;
        if (tintMode != null) {
            DrawableCompat.setTintMode(shape, tintMode);
        }
        float width = (float) this.strokeWidth;
        ColorStateList color = this.strokeColor;
        // setStroke compares the colour by reference. The state change runs only when a different
        // ColorStateList object is assigned.
        shape.setStroke(width, color);
        // The surface layer sits below the main shape. Its tint is 0, which is transparent, so
        // only its stroke is drawn.
        MaterialShapeDrawable surfaceShape = new MaterialShapeDrawable(this.shapeModel);
        surfaceShape.setTint(0);
        float surfaceWidth = (float) this.strokeWidth;
        // Colour 0 is transparent, so while checkedStrokeEnabled is false the surface stroke is
        // invisible.
        int surfaceColor = this.checkedStrokeEnabled ? MaterialColors.getColor(this.button, 2130903305) : 0;
        ColorStateList surfaceColors = ColorStateList.valueOf(surfaceColor);
        surfaceShape.setStroke(surfaceWidth, surfaceColors);
        MaterialShapeDrawable maskShape = new MaterialShapeDrawable(this.shapeModel);
        this.rippleMask = maskShape;
        // The mask is filled with white, so the ripple covers the whole shape.
        DrawableCompat.setTint(maskShape, Color.WHITE);
        ColorStateList rippleColorStateList = RippleUtils.sanitizeRippleDrawableColor(this.rippleColor);
        Drawable[] layers = {surfaceShape, shape};
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        int left = this.insetLeft;
        int top = this.insetTop;
        int right = this.insetRight;
        int bottom = this.insetBottom;
        // Only the two shape layers are inset. The mask passed next is given to the RippleDrawable
        // without this wrapper.
        InsetDrawable insetDrawable = new InsetDrawable(layerDrawable, left, top, right, bottom);
        this.rippleDrawable = new RippleDrawable(rippleColorStateList, insetDrawable, this.rippleMask);
        this.button.setBackground(this.rippleDrawable);
        // This must follow setBackground, because getMaterialShape reads the new
        // rippleDrawable.
        MaterialShapeDrawable currentShape = getMaterialShape(false);
        if (currentShape != null) {
            currentShape.setElevation(this.elevation);
            // Copies the button's current drawable state, so the new shape shows the right state
            // colours at once instead of waiting for the next state change.
            currentShape.setState(this.button.getDrawableState());
        }
    }

    /**
     * Updates strokes and colours in place without rebuilding the drawables. The surface is updated
     * only when the main shape exists.
     */
    public final void updateShapeColors() {
        MaterialShapeDrawable shape = getMaterialShape(false);
        MaterialShapeDrawable surfaceShape = getMaterialShape(true);
        if (shape != null) {
            float width = (float) this.strokeWidth;
            ColorStateList color = this.strokeColor;
            shape.setStroke(width, color);
            if (surfaceShape != null) {
                float surfaceWidth = (float) this.strokeWidth;
                // This is the same colour rule as in updateBackground, and the two must stay in
                // step.
                int surfaceColor = this.checkedStrokeEnabled ? MaterialColors.getColor(this.button, 2130903305) : 0;
                ColorStateList surfaceColors = ColorStateList.valueOf(surfaceColor);
                surfaceShape.setStroke(surfaceWidth, surfaceColors);
            }
        }
    }
}
