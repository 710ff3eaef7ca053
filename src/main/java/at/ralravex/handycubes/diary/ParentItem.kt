/*
 * A named group of child items for the expandable list that starts collapsed; activity is lateinit
 * and must be assigned before it is read.
 */
package at.ralravex.handycubes.diary

import com.bignerdranch.expandablerecyclerview.model.Parent

class ParentItem(val name: String, private val childItems: List<ChildItem>) : Parent<ChildItem> {

    lateinit var activity: ConstructionDiaryReportActivity

    override fun getChildList(): List<ChildItem> {
        return childItems
    }

    override fun isInitiallyExpanded(): Boolean {
        return false
    }

}
