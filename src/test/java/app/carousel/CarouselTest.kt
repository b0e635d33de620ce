/*
 * Robolectric tests of the carousel helpers against a real CarouselLayoutManager on a 100 × 50
 * RecyclerView with padding left 1, top 2, right 3, bottom 4. The adapter has no items and throws
 * if a view holder is ever created, so every check runs on the empty layout. Each test reads
 * edges, scroll amounts, posted runnables or paint values off that one setup.
 */
package app.carousel

import android.graphics.Canvas
import android.view.ContextThemeWrapper
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper
import com.google.android.material.R
import com.google.android.material.carousel.CarouselLayoutManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CarouselTest {
    private val ctx = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Material3_Light)
    private val lm = CarouselLayoutManager()
    private val rv = RecyclerView(ctx).apply {
        layoutManager = lm
        adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = 0
            override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder = throw AssertionError()
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
        }
        setPadding(1, 2, 3, 4)
        // Measured and laid out at once so the layout manager's width, height and padding are real
        // when the helpers read them.
        measure(makeMeasureSpec(100, EXACTLY), makeMeasureSpec(50, EXACTLY))
        layout(0, 0, 100, 50)
    }

    /**
     * Starting through lm attaches the scroller to a layout manager. LinearSmoothScroller's dx
     * calculation returns 0 without one, which would hide the difference between the modes.
     */
    private fun started(s: CarouselSmoothScroller) = s.also { it.targetPosition = 0; lm.startSmoothScroll(it) }

    @Test fun offsetHelperGivesEachEdgeForBothModes() {
        val edges = { h: CarouselOffsetHelper -> listOf(h.parentLeft, h.parentTop, h.parentRight, h.parentBottom, h.parentStart) }
        // Mode 0 applies only the horizontal padding (right 100 − 3 = 97), mode 1 only the
        // vertical (bottom 50 − 4 = 46); parentStart is 0 in both.
        assertEquals(listOf(1, 0, 97, 50, 0), edges(CarouselOffsetHelper(lm, 0)))
        assertEquals(listOf(0, 2, 100, 46, 0), edges(CarouselOffsetHelper(lm, 1)))
    }

    @Test fun smoothScrollerMode1CapsTimeAndTakesSnapDistancesMode0LeavesPlacement() {
        var seen: RecyclerView.LayoutManager? = null
        val snap = object : SnapHelper() {
            override fun calculateDistanceToFinalSnap(m: RecyclerView.LayoutManager, v: View) = intArrayOf(300, 40).also { seen = m }
            override fun findSnapView(m: RecyclerView.LayoutManager?): View? = null
            override fun findTargetSnapPosition(m: RecyclerView.LayoutManager?, vx: Int, vy: Int) = 0
        }
        val far = View(ctx).apply { layoutParams = RecyclerView.LayoutParams(10, 10); layout(200, 0, 210, 10) }
        val s1 = started(CarouselSmoothScroller(snap, ctx, 1))
        assertEquals(100, s1.calculateTimeForScrolling(100000))
        assertNotEquals(0, s1.calculateDxToMakeVisible(far, LinearSmoothScroller.SNAP_TO_START))
        val action = RecyclerView.SmoothScroller.Action(0, 0)
        // The target lies 200 px to the right; the dx and dy come straight from the snap helper,
        // which sees lm as its layout manager.
        s1.onTargetFound(far, RecyclerView.State(), action)
        assertSame(lm, seen)
        assertEquals(listOf(300, 40, 298), listOf(action.dx, action.dy, action.duration))
        assertTrue(action.interpolator is DecelerateInterpolator)
        val s0 = started(CarouselSmoothScroller(lm, ctx, 0))
        assertEquals(0, s0.calculateDxToMakeVisible(far, LinearSmoothScroller.SNAP_TO_START))
    }

    @Test fun layoutChangePostsAKeylineRefreshOnlyWhenBoundsChange() {
        val posted = mutableListOf<Runnable>()
        val v = object : View(ctx) { override fun post(action: Runnable) = posted.add(action) }
        val l = CarouselLayoutChangeListener(lm)
        l.onLayoutChange(v, 0, 0, 100, 50, 0, 0, 100, 50)
        assertTrue(posted.isEmpty())
        for (i in 0..3) {
            // Moves one new edge by one pixel per pass while the old bounds stay put, so each pass
            // is a change.
            val b = intArrayOf(0, 0, 100, 50).also { it[i]++ }
            l.onLayoutChange(v, b[0], b[1], b[2], b[3], 0, 0, 100, 50)
        }
        assertEquals(4, posted.size)
        assertFalse(rv.isLayoutRequested)
        // Running the posted refresh is what requests a new layout of the RecyclerView.
        posted[0].run()
        assertTrue(rv.isLayoutRequested)
    }

    @Test fun decorationTakesStrokeWidthFromKeylineDimen() {
        val d = CarouselItemDecoration()
        d.onDrawOver(Canvas(), rv)
        assertEquals(rv.resources.getDimension(R.dimen.m3_carousel_debug_keyline_width), d.paint.strokeWidth)
        assertNotEquals(5f, d.paint.strokeWidth)
    }
}
