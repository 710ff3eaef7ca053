/*
 * Shows a list of Folder objects as RecyclerView rows, leaving out the first folder, with each row
 * holding the folder label and a grid of its documents' thumbnails, three per table row. Tapping
 * the label opens a dialog that renames the folder. Tapping a thumbnail opens a dialog with a
 * larger image and a text field that renames that document. All edits are written straight into
 * the Folder and Document objects of the shared list, and the visible text views are updated by
 * hand rather than through adapter change notifications.
 */
package at.ralravex.handycubes.statusReport

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import at.ralravex.handycubes.R
import at.ralravex.handycubes.base.Document
import at.ralravex.handycubes.base.Folder
import at.ralravex.handycubes.utils.getThumb
import at.ralravex.handycubes.utils.getVideoThumb
import com.squareup.picasso.Picasso
import java.io.File

/**
 * The list belongs to the caller, and label edits made in the dialogs change its Folder and
 * Document objects in place.
 */
class StatusReportAdapter(val ctx : Context,val list : MutableList<Folder>) : RecyclerView.Adapter<StatusReportAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StatusReportAdapter.ViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.diary_dokumentation_new_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: StatusReportAdapter.ViewHolder, position: Int) {
        // the first folder of the list is not shown
        val p = position+1
        // This offset pairs with getItemCount: with 4 folders there are 3 rows, and positions 0 to
        // 2 bind folders 1 to 3.
        holder.text.text = list.get(p).label

        holder.text.setOnClickListener {

            val alert = AlertDialog.Builder(ctx)
            val editText = EditText(ctx)
            editText.setSingleLine(true)
            editText.backgroundTintList = ColorStateList.valueOf(Color.rgb(0,157,220))

            alert.setTitle("Ordner Name")
            editText.setText(holder.text.text)
            editText.setSelection(holder.text.text.length)
            alert.setView(editText)
            alert.setIcon(R.drawable.editpen)

            // Only OK commits the name, to both the title view and the folder. Dismissing the
            // dialog any other way leaves the label unchanged.
            alert.setPositiveButton("OK"){ dialogInterface, _ ->
                dialogInterface.dismiss()
                holder.text.text = editText.text.toString()
                list.get(p).label = editText.text.toString()
            }
            val dialog = alert.create()
            // The keyboard opens together with the dialog, so the name can be edited at once.
            dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dialog.show()
            // AlertDialog creates its buttons only when shown, so the colour can only be set after
            // show().
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.rgb(0,157,220))
        }

        var count = 0
        var row : TableRow? = null
        // Recycled holders keep the tables of earlier bindings, so without this the thumbnails
        // would pile up.
        holder.table.removeAllViews()

        for (item in list.get(p).items) {
            // A new row starts at counts 0, 3, 6 and so on. For example, 7 documents give rows of
            // 3, 3 and 1.
            if (count%3 == 0){
                row = TableRow(ctx)
                holder.table.addView(row)
            }

            val layout = LayoutInflater.from(ctx).inflate(R.layout.diary_dokumentation_new,row,false)
            val view = layout.findViewById<ImageView>(R.id.photoitem)

            // Each item must be a Document with a non-null file, or the cast or the !! throws.
            view.setImageURI(Uri.fromFile(File(getThumb(ctx,(item as Document).file!!))))

            val view1 = layout.findViewById<TextView>(R.id.textitem)
            view1.text = item.label

            layout.setOnClickListener {
                val alert = AlertDialog.Builder(ctx)

                alert.setTitle(item.label)

                alert.setView(R.layout.mediapackagepageritem)
                alert.setPositiveButton("OK"){ dialogInterface, _ ->
                    dialogInterface.dismiss()
                }
                val dialog = alert.create()
                dialog.show()
                // For a document whose extension contains "mp4", a thumbnail generated from the
                // video is loaded. Any other document is loaded by Picasso straight from its file.
                if (item.extension.contains("mp4")) {
                    Picasso.get().load(File(getVideoThumb(ctx,item.file!!))).placeholder(R.drawable.blank).error(R.drawable.blank).into(dialog.findViewById<ImageView>(R.id.image_dialog))
                } else
                {
                    Picasso.get().load(item.file!!).placeholder(R.drawable.blank).error(R.drawable.blank).into(dialog.findViewById<ImageView>(R.id.image_dialog))
                }

                // Tapping the image commits the typed text to the thumbnail caption and hides the
                // keyboard.
                dialog.findViewById<ImageView>(R.id.image_dialog).setOnClickListener {
                    layout.findViewById<TextView>(R.id.textitem).text = dialog.findViewById<EditText>(R.id.text_dialog).text.toString()
                    item.label = dialog.findViewById<EditText>(R.id.text_dialog).text.toString()
                    val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(it.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

                }
                // Enter does the same as tapping the image. Returning false lets the EditText
                // still process the key.
                dialog.findViewById<EditText>(R.id.text_dialog).setOnKeyListener(object : View.OnKeyListener{override fun onKey(v: View, keyCode: Int, event: KeyEvent?): Boolean {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        layout.findViewById<TextView>(R.id.textitem).text = dialog.findViewById<EditText>(R.id.text_dialog).text.toString()
                        item.label = dialog.findViewById<EditText>(R.id.text_dialog).text.toString()
                        val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                    }
                    return false
                }

                })
                dialog.findViewById<EditText>(R.id.text_dialog).addTextChangedListener(object :
                    TextWatcher  {override fun afterTextChanged(s: Editable?) {
                }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    // Every keystroke already updates the document label. The image-tap and Enter
                    // handlers are what also refresh the caption under the thumbnail.
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                        item.label = dialog.findViewById<EditText>(R.id.text_dialog).text.toString()


                    }
                }
                )
                // The shared dialog layout has left and right controls, which are hidden because
                // this dialog shows a single document.
                dialog.findViewById<ImageView>(R.id.dialog_left).visibility = View.INVISIBLE
                dialog.findViewById<ImageView>(R.id.dialog_right).visibility = View.INVISIBLE
            }
            // The row is never null here, because count starts at 0 and the first pass always
            // creates one.
            row!!.addView(layout)
            count += 1
        }
    }

    /**
     * Caches the row's thumbnail table and its title view, which onBindViewHolder refills on each
     * bind.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val table: TableLayout = itemView.findViewById(R.id.tablelayout_items)
        val text: TextView = itemView.findViewById(R.id.textbeschreibung3)

    }



    override fun getItemCount(): Int {
        // Leaves out the first folder, so the list must hold at least one folder.
        return list.size-1


    }


}
