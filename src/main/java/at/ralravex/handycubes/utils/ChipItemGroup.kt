/*
 * An ArrayList of ChipItem whose fill replaces a ChipGroup's views with one chip per item, in list
 * order.
 */
package at.ralravex.handycubes.utils

import android.support.design.chip.ChipGroup

class ChipItemGroup : ArrayList<ChipItem>() {
    // region public methods
    override val size: Int
        get() = super.size

    fun fill(chipGroup: ChipGroup) {
        // Clearing first stops repeated fills from stacking duplicate chips.
        chipGroup.removeAllViews()
        for (chipItem in this) {
            val chip = chipItem.createChip(chipGroup.context)
            chipGroup.addView(chip)
        }
    }
    // endregion public methods
}
