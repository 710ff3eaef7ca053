/*
 * Shows the equipment note of a diary entry and edits it in a dialog. An empty note is shown as
 * the placeholder "Geräte" with a pen icon. Any other note is shown as text with the equipment
 * icon. Confirming the dialog stores the text on the child item and also on the parent's
 * activity.equipment, then asks the Diary activity to update its icons.
 */
package at.ralravex.handycubes.diary

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView

import at.ralravex.handycubes.R

class ChildItemEquipmentViewHolder(itemView: View, val context: Context, val activity: Diary) : ChildItemViewHolder(itemView) {

    var mTextView: TextView = itemView.findViewById<View>(R.id.textMedia) as TextView

    override fun bind(childItem: ChildItem, list: List<ParentItem>, parentPosition: Int) {
        if (childItem.note == "") {
            mTextView.text = "Geräte"
            mTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.editpen, 0, 0, 0)
        } else {
            mTextView.text = childItem.note
            mTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.equipment_blue, 0, 0, 0)
        }
        activity.checkIconStatus()

        itemView.setOnClickListener {
            val alert = AlertDialog.Builder(context)
            alert.setTitle("Geräte")
            val editText = EditText(context)
            editText.hint = "beschreibung"
            // Placeholder detection compares the displayed text. A note typed as exactly "Geräte"
            // is therefore treated as empty, and the editor opens blank.
            if (mTextView.text == "Geräte") {
                editText.hint = "beschreibung"
            } else {
                editText.setText(mTextView.text)
                // Puts the cursor after the existing text so typing continues the note.
                editText.setSelection(mTextView.text.length)
            }
            editText.isSingleLine = false
            editText.backgroundTintList = ColorStateList.valueOf(Color.rgb(83,151,219));
            alert.setView(editText)
            alert.setIcon(R.drawable.editpen)
            alert.setPositiveButton("OK") { dialog, whichButton ->
                val notiz = editText.text.toString()
                // Clearing the text brings the placeholder back. The empty string is still saved,
                // so the next bind also shows the placeholder.
                if (notiz.length == 0) {
                    mTextView.text = "Geräte"
                    mTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.editpen, 0, 0, 0)
                } else {
                    mTextView.text = notiz
                    mTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.equipment_blue, 0, 0, 0)
                }
                childItem.note = notiz
                    // The note is copied to the parent row's activity at parentPosition, so the
                    // saved diary data gets the change and not only this child item.
                    list[parentPosition].activity.equipment = notiz
                activity.checkIconStatus()
                dialog.dismiss()
            }
            val dialog = alert.create()
            // The window exists once create() has run. Forcing the soft keyboard visible lets the
            // user type straight away.
            dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            dialog.show()
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(Color.rgb(83,151,219))
        }

    }
}
