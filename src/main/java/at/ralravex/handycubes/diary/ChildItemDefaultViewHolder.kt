/*
 * Shows a child row with a name and a count of workers, and lets the user change that count in two
 * ways: tapping the name steps it up by one, and tapping the count opens a number picker. Each
 * change is written to both childItem.count and childItem.workers.numberOfWorkers. Afterwards the
 * adapter refreshes all rows and the Diary activity updates its icons.
 */
package at.ralravex.handycubes.diary

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.NumberPicker
import android.widget.TextView

import at.ralravex.handycubes.R

class ChildItemDefaultViewHolder (itemView: View, val context: Context, val adapter: ConstructionDiaryActivitiesAdapter, val activity: Diary) : ChildItemViewHolder(itemView) {

    var mNameTextView: TextView = itemView.findViewById<View>(R.id.textMedia) as TextView
    var mCountTextView: TextView= itemView.findViewById<View>(R.id.gewerkeenumcount) as TextView

    /**
     * Fills the row from childItem and attaches both click listeners again, so they always act on
     * the item currently bound to this holder.
     */
    override  fun bind(childItem: ChildItem, list: List<ParentItem>, parentPosition: Int) {
        mNameTextView.text = childItem.name
        mCountTextView.text = childItem.count.toString()

        mNameTextView.setOnClickListener {
                    // The current value is read back from the TextView, not from childItem. Only
                    // exactly 9 wraps to 0. A value above 9 set through the picker, such as 12,
                    // steps on to 13.
                    if (mCountTextView.text.toString().toInt()== 9) {
                        mCountTextView.text = "0"
                        childItem.count = 0
                        childItem.workers.numberOfWorkers = 0
                        adapter.notifyDataSetChanged()
                        activity.checkIconStatus()
                    } else {
                        // For example, a shown count of 4 becomes 5 in the view, in count and in
                        // numberOfWorkers.
                        val i = mCountTextView.text.toString().toInt() + 1
                        mCountTextView.text = i.toString()
                        childItem.count = i
                        childItem.workers.numberOfWorkers = i
                        adapter.notifyDataSetChanged()
                        activity.checkIconStatus()

                    }
                }

                // Runs on every bind, not only after a change, so the activity's icon state
                // follows whatever rows are on screen.
                activity.checkIconStatus()
                mCountTextView.setOnClickListener {
                    val picker = NumberPicker(context)
                    // The picker allows 0 to 50 and always opens at 0, not at the current count.
                    picker.setMaxValue(50)
                    picker.setMinValue(0)
                    picker.value = 0
                    // Blocking descendant focus stops the picker's inner text field from taking
                    // focus, so values are chosen by scrolling, not by typing.
                    picker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
                            val builder = AlertDialog.Builder(
                                context
                            )
                            val dialog = builder.setView(picker).setPositiveButton("OK") { dialog, _ ->
                                mCountTextView.text = picker.value.toString()
                                childItem.count = picker.value
                                childItem.workers.numberOfWorkers = childItem.count
                                adapter.notifyDataSetChanged()
                                activity.checkIconStatus()
                                dialog.dismiss()
                            }.create()
                            dialog.show()
                            // getButton can only be called after show(), because the dialog
                            // creates its buttons when it is first shown.
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                .setTextColor(Color.rgb(83,151,219))

                }

            }}
