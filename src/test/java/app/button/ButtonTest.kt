/*
 * Robolectric tests of the button package under a Material3 theme, which MaterialButton needs to
 * resolve its attributes. They cover the order ButtonOrderComparator gives buttons in a toggle
 * group, the round trip of nested CheckedState through a Parcel, and how MaterialButtonHelper
 * layers, restyles and insets a button's background.
 */
package app.button

import android.content.res.ColorStateList
import android.graphics.Rect
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Parcel
import android.os.Parcelable
import android.view.ContextThemeWrapper
import app.state.SavedState
import com.google.android.material.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.shape.ShapeAppearanceModel
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ButtonTest {
    private val ctx = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Material3_Light)

    @Test fun comparatorPutsUncheckedThenUnpressedThenByIndex() {
        val group = MaterialButtonToggleGroup(ctx)
        val b = List(4) { MaterialButton(ctx).also(group::addView) }
        b[0].isChecked = true
        b[1].isPressed = true
        // Input is reversed so index order must come from the comparator. b2 and b3 are neither
        // checked nor pressed and keep index order, pressed b1 follows, and checked b0 comes last.
        assertEquals(listOf(b[2], b[3], b[1], b[0]), b.reversed().sortedWith(ButtonOrderComparator(group)))
    }

    @Test fun savedStatesComeBackWholeFromAParcel() {
        val p = Parcel.obtain()
        p.writeParcelable(CheckedState(CheckedState(SavedState.EMPTY_STATE).apply { checked = true }), 0)
        p.writeParcelable(SavedState.EMPTY_STATE, 0)
        p.setDataPosition(0)
        val back = p.readParcelable<CheckedState>(javaClass.classLoader)!!
        val parent = back.superState as CheckedState
        assertTrue(parent.checked && !back.checked)
        assertSame(SavedState.EMPTY_STATE, parent.superState)
        // EMPTY_STATE is a single instance: it comes back as the same object, both nested and on
        // its own.
        assertSame(SavedState.EMPTY_STATE, p.readParcelable<SavedState>(javaClass.classLoader))
        p.setDataPosition(0)
        // Rewound to the start, the CheckedState bytes fed to SavedState's own creator are refused
        // with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { SavedState.CREATOR.createFromParcel(p) }
        assertThrows(IllegalArgumentException::class.java) { CheckedState(null as Parcelable?) }
    }

    @Test fun helperBuildsUpdatesAndInsetsTheBackground() {
        val button = MaterialButton(ctx)
        val h = MaterialButtonHelper(button, ShapeAppearanceModel())
        h.insetTop = 6
        h.cornerRadius = 3
        h.strokeWidth = 2
        h.updateBackground()
        // The expected nesting: a ripple over an inset around two stacked material shapes, with
        // getBackgroundShape as the ripple's second layer.
        val ripple = button.background as RippleDrawable
        val inset = ripple.getDrawable(0) as InsetDrawable
        val layers = inset.drawable as LayerDrawable
        assertSame(layers.getDrawable(0), h.getMaterialShape(true))
        assertSame(layers.getDrawable(1), h.getMaterialShape(false))
        assertSame(ripple.getDrawable(1), h.getBackgroundShape())
        assertEquals(6, Rect().also { inset.getPadding(it) }.top)
        assertEquals(listOf(2f, 2f), listOf(h.getMaterialShape(false)!!.strokeWidth, h.getMaterialShape(true)!!.strokeWidth))

        val model = ShapeAppearanceModel.builder().setAllCornerSizes(9f).build()
        h.setShapeAppearanceModel(model)
        for (s in listOf(h.getMaterialShape(true)!!, h.getMaterialShape(false)!!, h.getBackgroundShape()!!)) {
            assertSame(model, s.shapeAppearanceModel)
        }

        val shape = h.getMaterialShape(false)!!
        h.strokeWidth = 7
        h.strokeColor = ColorStateList.valueOf(0xff00ff00.toInt())
        h.updateShapeColors()
        // updateShapeColors changes the existing shapes in place, so the shape taken before is
        // still the one in use.
        assertSame(shape, h.getMaterialShape(false))
        assertSame(h.strokeColor, shape.strokeColor)
        assertEquals(7f, shape.strokeWidth)
        assertEquals(7f, h.getMaterialShape(true)!!.strokeWidth)

        button.setPaddingRelative(0, 20, 0, 20)
        h.setVerticalInsets(10, 3)
        // Padding moves by the change in each inset: top 20 + (10 − 6) = 24, bottom 20 + (3 − 0) =
        // 23.
        assertEquals(listOf(24, 23), listOf(button.paddingTop, button.paddingBottom))
    }
}
