/*
 * Fills a parent row of the expandable list with the group name and either the expand indicator or
 * a ring badge with the summed child counts; init clears the count and indents the label once per
 * holder.
 */
package at.ralravex.handycubes.diary

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import at.ralravex.handycubes.R

import com.bignerdranch.expandablerecyclerview.ParentViewHolder

class ParentItemViewHolder(val ctx: Context, itemView: View) : ParentViewHolder<ParentItem, ChildItem>(itemView) {

    var mLabelTextView: TextView = itemView.findViewById(R.id.gewerkelabel)
    var mCountTextView: TextView = itemView.findViewById(R.id.gewerkecount)
    var expandedLogo: ImageView = itemView.findViewById(R.id.expandedview)

    init {
        mCountTextView.text = ""
        mLabelTextView.setPadding(40, 0, 0, 0);
    }

    fun bind(parentItem: ParentItem) {

        mLabelTextView.text = parentItem.name
        // Counts 2, 0 and 3 sum to 5, which becomes the badge; a zero sum keeps the indicator.
        var count = 0
        for(element in parentItem.childList) {
            count += element.count
        }

        // Reset on every bind so a reused holder drops an earlier row's badge.
        mCountTextView.visibility = View.INVISIBLE
        expandedLogo.visibility = View.VISIBLE
        mCountTextView.text = "";

        // Show the summed child count in place of the expand indicator
        if(count > 0) {
            expandedLogo.visibility = View.INVISIBLE
            mCountTextView.visibility = View.VISIBLE

            mCountTextView.setBackgroundResource(R.drawable.ring_blue)
            mCountTextView.gravity = Gravity.CENTER
            mCountTextView.bringToFront()
            mCountTextView.text = count.toString()
        }
    }
}
