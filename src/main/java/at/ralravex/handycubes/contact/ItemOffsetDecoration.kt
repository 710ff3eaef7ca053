package at.ralravex.handycubes.contact

import android.content.Context
import android.graphics.Rect
import android.support.annotation.DimenRes
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Gives every item the same offset on all four sides, read from the dimension resource offsetId.
 */
class ItemOffsetDecoration(ctx: Context, @DimenRes offsetId: Int) : RecyclerView.ItemDecoration() {
    private val offset = ctx.resources.getDimensionPixelSize(offsetId)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(offset, offset, offset, offset)
    }
}
