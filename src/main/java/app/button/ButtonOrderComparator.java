/*
 * Supplies a sort order for the buttons of a toggle group. Checked state is compared first, then
 * pressed state, and the group's child index breaks ties, so two children at different indexes
 * never compare equal.
 */
package app.button;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.Comparator;

/**
 * Orders the group's buttons by checked state (false before true), then by pressed state (unpressed
 * first), then by child index.
 */
public final class ButtonOrderComparator implements Comparator<MaterialButton> {

    public final MaterialButtonToggleGroup toggleGroup;

    public ButtonOrderComparator(MaterialButtonToggleGroup materialButtonToggleGroup) {
        this.toggleGroup = materialButtonToggleGroup;
    }

    @Override
    public final int compare(MaterialButton materialButton, MaterialButton otherButton) {
        // Boolean.compareTo puts false before true, so an unchecked button sorts ahead of a
        // checked one: unchecked against checked gives a negative result.
        int result = Boolean.valueOf(materialButton.isChecked()).compareTo(Boolean.valueOf(otherButton.isChecked()));
        if (result == 0) {
            result = Boolean.valueOf(materialButton.isPressed()).compareTo(Boolean.valueOf(otherButton.isPressed()));
            if (result == 0) {
                MaterialButtonToggleGroup materialButtonToggleGroup = this.toggleGroup;
                // indexOfChild returns -1 for a view that is not in the group, so such a button
                // sorts before every child.
                result = Integer.valueOf(materialButtonToggleGroup.indexOfChild(materialButton)).compareTo(Integer.valueOf(materialButtonToggleGroup.indexOfChild(otherButton)));
            }
        }
        return result;
    }
}
