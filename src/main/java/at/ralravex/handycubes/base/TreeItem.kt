/*
 * Wraps a ChecklistEntry as a tree-view node that always renders with the item_dir layout.
 */
package at.ralravex.handycubes.base

import at.ralravex.handycubes.R
import tellh.com.recyclertreeview_lib.LayoutItemType

class TreeItem constructor(entry: ChecklistEntry) : LayoutItemType {
    var entry: ChecklistEntry = entry

    override fun getLayoutId(): Int {
        return R.layout.item_dir
    }
}
