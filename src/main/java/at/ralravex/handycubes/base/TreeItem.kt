package at.ralravex.handycubes.base

import at.ralravex.handycubes.R
import tellh.com.recyclertreeview_lib.LayoutItemType

class TreeItem constructor(dirName: ChecklistEntry) : LayoutItemType {
    var dirName: ChecklistEntry = dirName

    /**
     * Every tree node uses the same item_dir layout.
     */
    override fun getLayoutId(): Int {
        return R.layout.item_dir
    }
}
