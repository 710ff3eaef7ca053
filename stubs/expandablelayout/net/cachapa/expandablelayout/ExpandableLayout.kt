// Stand-in for ExpandableLayout (net.cachapa.expandablelayout), written from this app's calls:
// a FrameLayout that shows (expanded) or hides (collapsed) its children. It starts collapsed.
package net.cachapa.expandablelayout

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class ExpandableLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    init {
        visibility = View.GONE
    }

    val isExpanded: Boolean
        get() = visibility == View.VISIBLE

    fun expand() {
        visibility = View.VISIBLE
    }

    fun collapse() {
        visibility = View.GONE
    }

    fun toggle() {
        if (isExpanded) collapse() else expand()
    }
}
