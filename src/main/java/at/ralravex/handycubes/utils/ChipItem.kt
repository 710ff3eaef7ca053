package at.ralravex.handycubes.utils

import android.content.Context
import android.support.design.chip.Chip
import android.support.v4.content.ContextCompat
import at.ralravex.handycubes.R

/**
 * One item per chip: createChip makes a chip from this item's values.
 */
class ChipItem {
    // region public vars
    var text: String = ""
    var icon: String = ""
    var isClickable: Boolean = false
    var isClosable: Boolean = false
    var tag: Any? = null

    // endregion public vars

    // region public methods
    fun createChip(ctx: Context): Chip {
        val chip = Chip(ctx)
        chip.text = this.text
        chip.isClickable = this.isClickable
        // The tag holds this ChipItem object itself, not the tag property.
        chip.tag = this
        // The close icon is only added for closable items.
        if (this.isClosable) {
            chip.isCloseIconVisible = true
            chip.closeIcon = ContextCompat.getDrawable(ctx, R.drawable.close_icon_gray)
        }
        return chip
    }
    // endregion public methods
}
