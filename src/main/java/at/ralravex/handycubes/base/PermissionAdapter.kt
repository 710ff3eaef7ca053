/*
 * Turns a list of PermissionObject into checkable rows. Each row's CheckedTextView mirrors its
 * item's checked flag, and a click on the row flips both the view and the flag. The caller can
 * therefore read the choices back from the same list it passed in.
 */
package at.ralravex.handycubes.base

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckedTextView
import at.ralravex.handycubes.R

class PermissionAdapter(private val ctx: Context, val list: ArrayList<PermissionObject>) : ArrayAdapter<PermissionObject>(ctx, 0, list) {

    @SuppressLint("PrivateResource")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var v: View? = convertView
        // A recycled row is reused when one is given, and a new check_list_item is inflated only
        // otherwise.
        if (v == null) {

            v = LayoutInflater.from(ctx).inflate(R.layout.check_list_item, parent, false)
        }
        // lookup view for data population
        val name = v!!.findViewById<View>(R.id.text) as CheckedTextView
        name.text = list.get(position).label
        name.isChecked = list.get(position).checked
        if(list.get(position).checked) {
            name.setCheckMarkDrawable(R.drawable.checked_blue)
        } else {
            name.setCheckMarkDrawable(null)
        }

        // The listener is replaced on every bind, so a recycled row always toggles the item at its
        // current position.
        v.setOnClickListener {
            if(name.isChecked) {
                name.setCheckMarkDrawable(null)
                name.isChecked = false
                list.get(position).checked = false
            } else {
                name.setCheckMarkDrawable(R.drawable.checked_blue)
                name.isChecked = true
                list.get(position).checked = true
            }
        }
        return v
    }

}
