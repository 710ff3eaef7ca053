/*
 * Binds a list of ConstructionDiaryReportVisitor objects for the Diary screen, drawing every item
 * but the last as a checkable row and the last as an editable free-text note row. getItemViewType
 * picks the layout by position, onCreateViewHolder inflates the matching holder, and
 * onBindViewHolder wires clicks that write straight back into the shared visitor objects. Each
 * toggle or note edit changes the item's checked or label field and then calls
 * activity.checkIconStatus() so the Diary can refresh from the same list.
 */
package at.ralravex.handycubes.diary

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView

import at.ralravex.handycubes.R

/**
 * Looks the label view up in the row on each access; the click handler uses it to swap the check
 * icon of the row it was bound to.
 */
private val View.besucherlabel: TextView get() = findViewById(R.id.besucherlabel)

    /**
     * Adapter, used to bind visitors. The last item is the Note-Item.
     */
    class DiaryVisitorAdapter(val ctx: Context, val activity: Diary, val items: List<ConstructionDiaryReportVisitor>) : RecyclerView.Adapter<DiaryVisitorAdapter.ViewHolder>() {

        private val DefaultView = 2
        private val NoteView = 3

        override fun getItemViewType(position: Int): Int {
            // Only the last position is the note row: with 5 visitors, positions 0 to 3 get
            // DefaultView and 4 gets NoteView, and a one-item list shows only the note row.
            return if (position == items.lastIndex) NoteView else DefaultView
        }


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return if (viewType == DefaultView) {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.diarybesucheritem, parent, false)

                DiaryVisitorDefaultViewHolder(view)
            } else {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.diarygewerkeitemexpandednote, parent, false)

                DiaryVisitorNoteViewHolder(view)
            }
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val visitor = items[position]


            /* Bind DefaultView */
            if (holder is DiaryVisitorDefaultViewHolder) {

                holder.label.text = visitor.label

                // The icon is set from the model on every bind because a recycled row still shows
                // the drawable of the item it held before.
                if (visitor.checked) {
                    holder.itemView.besucherlabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checked_buttonblue, 0, 0, 0)
                } else {
                    holder.itemView.besucherlabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.unchecked_buttonblue, 0, 0, 0)
                }

                activity.checkIconStatus()

                // The listener captures this bind's visitor and is replaced on the next bind, so a
                // recycled row never toggles its previous item. Each tap changes the drawable and
                // the checked flag together and reports the change to the Diary.
                holder.itemView.setOnClickListener {
                    if (visitor.checked) {
                        holder.itemView.besucherlabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.unchecked_buttonblue, 0, 0, 0)
                        visitor.checked = false
                        activity.checkIconStatus()
                    } else {
                        holder.itemView.besucherlabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checked_buttonblue, 0, 0, 0)
                        visitor.checked = true
                        activity.checkIconStatus()
                    }
                }

            }

            /* Bind NoteView */
            if (holder is DiaryVisitorNoteViewHolder) {
                holder.mTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.editpen_buttonblue, 0, 0, 0)
                // An empty label is replaced by the placeholder in both the view and the model, so
                // after the first bind the note item no longer has an empty label.
                if (visitor.label.isEmpty()) {
                    holder.mTextView.text = "Sonstige..."
                    visitor.label = "Sonstige..."
                } else
                    holder.mTextView.text = visitor.label

                activity.checkIconStatus()

                holder.itemView.setOnClickListener {
                    val alert = AlertDialog.Builder(ctx)

                    alert.setTitle("Sonstiges")

                    val editText = EditText(ctx)

                    // Comparing against the placeholder decides whether the dialog starts empty
                    // with a hint or prefilled with the current note, with the cursor at its end.
                    if (holder.mTextView.text == "Sonstige...")
                        editText.hint = "Sonstige"
                    else {
                        editText.setText(holder.mTextView.text)
                        editText.setSelection(holder.mTextView.text.length)
                    }
                    editText.setSingleLine(false)
                    editText.backgroundTintList = ColorStateList.valueOf(Color.rgb(0, 157, 220))
                    alert.setView(editText)
                    alert.setIcon(R.drawable.editpen)
                    alert.setPositiveButton("OK", { dialog, whichButton ->
                        dialog.dismiss()

                        val notiz = editText.text.toString()

                        // Clearing the text restores the placeholder, keeping the non-empty label
                        // from the bind step.
                        if (notiz.isEmpty()) {
                            holder.mTextView.text = "Sonstige..."
                            visitor.label = "Sonstige..."
                        } else {
                            holder.mTextView.text = notiz
                            visitor.label = notiz
                        }

                        activity.checkIconStatus()
                    })


                    val dialog = alert.create()
                    val window = dialog.window
                    // Keeps the soft keyboard open when the dialog appears, so the note can be
                    // typed at once.
                    window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                    dialog.show()
                    // Runs after show(), once the dialog has created its positive button.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.rgb(0, 157, 220))
                }

            }

        }


        override fun getItemCount(): Int {
            return items.size
        }


        // Common base type that lets one adapter hold both row holders; onBindViewHolder tells
        // them apart with is checks.
        open class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

        internal class DiaryVisitorDefaultViewHolder(itemView: View) : ViewHolder(itemView) {
            val label: TextView = itemView.findViewById<TextView>(R.id.besucherlabel)
        }

        internal class DiaryVisitorNoteViewHolder(itemView: View) : ViewHolder(itemView) {
            val mTextView: TextView = itemView.findViewById<TextView>(R.id.textMedia)
        }

    }
