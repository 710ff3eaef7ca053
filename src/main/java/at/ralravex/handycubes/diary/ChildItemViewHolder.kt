/*
 * Common base for the diary's child rows. It has a no-op bind that subclasses override to fill and
 * wire their own views.
 */
package at.ralravex.handycubes.diary

import android.view.View

import com.bignerdranch.expandablerecyclerview.ChildViewHolder

open class ChildItemViewHolder (itemView: View) : ChildViewHolder<ConstructionDiaryReportWorkers>(itemView) {

    open fun bind(childItem: ChildItem, list: List<ParentItem>, parentPosition: Int) {
        // Empty
    }


}
