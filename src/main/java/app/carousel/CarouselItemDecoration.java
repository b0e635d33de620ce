/*
 * Draws one line per entry in items over the RecyclerView, after its children are drawn. Each pass
 * resets the stroke width from a dimension resource and works out the colour. It then builds a
 * CarouselOffsetHelper from the CarouselLayoutManager to get the padded bounds. The line runs
 * along the left edge for a horizontal carousel or along the top edge for a vertical one.
 */
package app.carousel;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.carousel.CarouselLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CarouselItemDecoration extends RecyclerView.ItemDecoration {
    public final Paint paint;
    public final List<CarouselItem> items;

    public CarouselItemDecoration() {
        Paint paint = new Paint();
        this.paint = paint;
        // The list is wrapped as unmodifiable, so adding to or removing from it through this field
        // throws UnsupportedOperationException.
        this.items = Collections.unmodifiableList(new ArrayList<>());
        paint.setStrokeWidth(5.0f);
        paint.setColor(Color.MAGENTA);
    }

    @Override // RecyclerView.ItemDecoration
    public final void onDrawOver(Canvas canvas, RecyclerView recyclerView) {
        Paint paint = this.paint;
        // This replaces the 5.0 width set in the constructor on every draw, so the constructor
        // value only lasts until the first onDrawOver.
        paint.setStrokeWidth(recyclerView.getResources().getDimension(2131099887));
        for (CarouselItem item : this.items) {
            item.getClass();
            // Blend from magenta towards blue
            float weight = 1.0F - 0.0F;
            float startAlpha = Color.alpha(Color.MAGENTA) * weight;
            // With a blend factor of 0 and a weight of 1, each channel keeps magenta's value:
            // alpha 255, red 255, green 0, blue 255.
            float alpha = Color.alpha(Color.BLUE) * 0.0F + startAlpha;
            float startRed = Color.red(Color.MAGENTA) * weight;
            float red = Color.red(Color.BLUE) * 0.0F + startRed;
            float startGreen = Color.green(Color.MAGENTA) * weight;
            float green = Color.green(Color.BLUE) * 0.0F + startGreen;
            float startBlue = Color.blue(Color.MAGENTA) * weight;
            paint.setColor(Color.argb((int) alpha, (int) red, (int) green, (int) (Color.blue(Color.BLUE) * 0.0F + startBlue)));
            float startY;
            float stopY;
            float stopX;
            float startX;
            // One branch draws along x=0 from getParentTop() to getParentBottom(). The other draws along
            // y=0 from getParentLeft() to getParentRight().
            // The helper's mode follows the manager's orientation: 1 for horizontal, 0 for vertical.
            CarouselOffsetHelper helper = new CarouselOffsetHelper((CarouselLayoutManager) recyclerView.getLayoutManager(), ((CarouselLayoutManager) recyclerView.getLayoutManager()).isHorizontal() ? 1 : 0);
            // The layout manager must be a CarouselLayoutManager, or these casts throw
            // ClassCastException. For example, a horizontal carousel 400 tall with 8 px of top and
            // bottom padding gets a line at x=0 from y=8 to y=392.
            if (((CarouselLayoutManager) recyclerView.getLayoutManager()).isHorizontal()) {
                startY = helper.getParentTop();
                stopY = helper.getParentBottom();
                stopX = 0.0F;
                item.getClass();
                startX = 0.0F;
            } else {
                startX = helper.getParentLeft();
                stopX = helper.getParentRight();
                stopY = 0.0F;
                item.getClass();
                startY = 0.0F;
            }
            canvas.drawLine(startX, startY, stopX, stopY, paint);
        }
    }
}
