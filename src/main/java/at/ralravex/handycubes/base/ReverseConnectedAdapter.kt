/*
 * Shows, as a checkable list, only those ReverseConnectedObject entries whose visibility bitmask
 * contains every bit of flag. getCount and getView both work on the filtered list taken at
 * construction. A tap flips the tapped object's checked state, copies it to every entry of the
 * full list that shares its ID, and asks otherAdapter, when present, to refresh.
 */
package at.ralravex.handycubes.base

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckedTextView

import at.ralravex.handycubes.R

class ReverseConnectedAdapter(private val ctx: Context, val list: ArrayList<ReverseConnectedObject>, private val flag: Int, val otherAdapter: ArrayAdapter<ReverseConnectedObject>?) : ArrayAdapter<ReverseConnectedObject>(ctx, 0, list){
    /**
     * Infix and binds tighter than ==, so with flag 2 a visibility of 3 passes (3 and 2 = 2) and a
     * visibility of 1 fails; flag 0 lets every entry through. The filter is computed only here.
     */
    var filter = list.filter { it.visibility and flag == flag}
    override fun getCount(): Int {
        return filter.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (convertView == null) {
            convertView = LayoutInflater.from(ctx).inflate(R.layout.check_list_item, parent, false)!!
            convertView.visibility = View.VISIBLE
        }

        // Only views marked visible are bound; a freshly inflated view is always marked visible
        // just above.
        if (convertView.visibility == View.VISIBLE) {
            val name = convertView.findViewById<View>(R.id.text) as CheckedTextView

            name.text = filter[position].label
            name.isChecked = filter[position].checked

            if (filter[position].checked) {
                name.setCheckMarkDrawable(R.drawable.checked_blue)
            } else {
                name.setCheckMarkDrawable(null)
            }
            convertView.setOnClickListener {
                if (name.isChecked) {
                    name.setCheckMarkDrawable(null)
                    name.isChecked = false
                    filter[position].checked = false
                } else {
                    name.setCheckMarkDrawable(R.drawable.checked_blue)
                    name.isChecked = true
                    filter[position].checked = true

                }

                // mirror the new state onto the matching entries of the full list
                for(item in list){
                    if (filter[position].ID == item.ID)
                    {
                        item.checked = filter[position].checked
                    }
                }
                otherAdapter?.notifyDataSetChanged()
            }
        }

        return convertView
    }
}
