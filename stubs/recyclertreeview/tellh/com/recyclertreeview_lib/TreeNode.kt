// Stand-in for RecyclerTreeView (tellh.com.recyclertreeview_lib), written from this app's calls:
// a tree node holding a LayoutItemType, its children and whether they are shown.
package tellh.com.recyclertreeview_lib

/** A row's content; the layout id selects the row layout and the TreeViewBinder. */
interface LayoutItemType {
    fun getLayoutId(): Int
}

class TreeNode<T : LayoutItemType>(@get:JvmName("content") val content: T) {
    private var parent: TreeNode<*>? = null
    private val childList: MutableList<TreeNode<*>> = ArrayList()

    /** True when the children are shown. */
    var isExpand = false
        private set

    val isLeaf: Boolean
        get() = childList.isEmpty()

    fun getContent(): T = content

    /** The node this one was added to; null for a root. */
    fun getParent(): TreeNode<*>? = parent

    fun getChildList(): MutableList<TreeNode<*>> = childList

    fun addChild(node: TreeNode<*>) {
        node.parent = this
        childList.add(node)
    }

    fun toggle() {
        isExpand = !isExpand
    }
}
