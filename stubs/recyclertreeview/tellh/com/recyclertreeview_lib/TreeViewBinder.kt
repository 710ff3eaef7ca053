// Stand-in for RecyclerTreeView's row binder, written from this app's calls: makes the view holder
// for one row layout and fills it from a TreeNode.
package tellh.com.recyclertreeview_lib

import android.support.v7.widget.RecyclerView
import android.view.View

abstract class TreeViewBinder<VH : RecyclerView.ViewHolder> : LayoutItemType {
    abstract fun provideViewHolder(itemView: View): VH

    abstract fun bindView(holder: VH, position: Int, node: TreeNode<*>)

    open class ViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView)
}
