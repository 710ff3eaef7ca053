// Stand-in for RecyclerTreeView's adapter, written from this app's calls: a RecyclerView adapter
// over a tree that shows the roots and the children of expanded nodes, and expands or collapses a
// node when its row is tapped.
package tellh.com.recyclertreeview_lib

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

class TreeViewAdapter(
    roots: List<TreeNode<*>>?,
    private val binders: List<TreeViewBinder<*>>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface OnTreeNodeListener {
        /** Called first on a row tap; true consumes the tap, false lets the node toggle. */
        fun onClick(node: TreeNode<*>, holder: RecyclerView.ViewHolder): Boolean

        /** Not called by the adapter: the app's listener calls it from onClick to turn the arrow. */
        fun onToggle(isExpand: Boolean, holder: RecyclerView.ViewHolder)
    }

    /** The rows on screen, in order: each shown node followed by its shown descendants. */
    private val shown: MutableList<TreeNode<*>> = ArrayList()
    private var listener: OnTreeNodeListener? = null

    init {
        roots?.forEach { addWithShownDescendants(it, shown) }
    }

    fun setOnTreeNodeListener(listener: OnTreeNodeListener) {
        this.listener = listener
    }

    override fun getItemCount() = shown.size

    override fun getItemViewType(position: Int) = shown[position].content.getLayoutId()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return binderFor(viewType).provideViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val node = shown[position]
        @Suppress("UNCHECKED_CAST")
        val binder = binderFor(holder.itemViewType) as TreeViewBinder<RecyclerView.ViewHolder>
        binder.bindView(holder, position, node)
        holder.itemView.setOnClickListener {
            val pos = holder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) onRowClick(shown[pos], pos, holder)
        }
    }

    private fun onRowClick(node: TreeNode<*>, position: Int, holder: RecyclerView.ViewHolder) {
        if (listener?.onClick(node, holder) == true || node.isLeaf) return
        val below = ArrayList<TreeNode<*>>()
        node.getChildList().forEach { addWithShownDescendants(it, below) }
        if (node.isExpand) {
            shown.subList(position + 1, position + 1 + below.size).clear()
            notifyItemRangeRemoved(position + 1, below.size)
        } else {
            shown.addAll(position + 1, below)
            notifyItemRangeInserted(position + 1, below.size)
        }
        node.toggle()
        // The rows after the change moved: bind them again so binders see their new positions.
        val firstMoved = if (node.isExpand) position + 1 + below.size else position + 1
        notifyItemRangeChanged(firstMoved, shown.size - firstMoved)
    }

    private fun binderFor(layoutId: Int) = binders.firstOrNull { it.getLayoutId() == layoutId }
        ?: throw IllegalStateException("No TreeViewBinder for layout $layoutId")

    private fun addWithShownDescendants(node: TreeNode<*>, into: MutableList<TreeNode<*>>) {
        into.add(node)
        if (node.isExpand) node.getChildList().forEach { addWithShownDescendants(it, into) }
    }
}
