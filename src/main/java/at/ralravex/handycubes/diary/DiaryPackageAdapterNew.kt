/*
 * Shows a list of media packages as cards, each with an editable description and a three-column
 * grid of media thumbnails. A dialog rewrites the description; tapping a thumbnail opens a detail
 * dialog with a larger image and an editable label. Edits are written straight into the shared
 * `MediaPackage` and `MediaItem` objects held in `list`, so whoever owns that list sees the
 * changes. The bound views are updated at the same moment.
 */
package at.ralravex.handycubes.diary

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.support.v7.widget.RecyclerView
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
import com.squareup.picasso.Picasso
import java.io.File

class DiaryPackageAdapterNew (val ctx: Context, val list: MutableList<MediaPackage>) :
    RecyclerView.Adapter<DiaryPackageAdapterNew.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return  ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.diary_dokumentation_new_item, parent, false)
        )
    }
    // the first package of the list is not shown
    override fun getItemCount() = list.size-1

    override fun onBindViewHolder(holder:ViewHolder, position: Int) {
        // Maps the adapter position to a list index, e.g. position 0 binds list[1]; the listeners
        // below capture this `p` from bind time.
        var p=position+1

        holder.Text.text=list[p].description

        // Tapping the description opens a one-line rename dialog; OK writes the new text to both
        // the card and `list[p].description`.
        holder.Text.setOnClickListener(object : View.OnClickListener {
            override fun onClick(clicked: View) {
                var alert = AlertDialog.Builder(ctx)
                var editText = EditText(ctx)
                editText.isSingleLine=true
                editText.backgroundTintList = ColorStateList.valueOf(Color.rgb(0,157,220))
                alert.setTitle("Paket Name")
                editText.setText(holder.Text.text)
                // Puts the cursor after the current text, so typing appends.
                editText.setSelection(holder.Text.text.length)
                alert.setView(editText)
                alert.setIcon(R.drawable.editpen)
                alert.setPositiveButton("OK", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        dialog.dismiss()
                        holder.Text.text = editText.text.toString()
                        list[p].description=editText.text.toString()
                    }
                })
                val dialog = alert.create()
                // Set on the created dialog before `show()` so the keyboard opens together with
                // it.
                dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                dialog.show()
                // Done after `show()`, because the dialog's buttons exist only once it is shown;
                // the color matches the edit field's tint.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.rgb(0,157,220))

            }
        })

        var row: TableRow? = null
        var count=0
        // a recycled holder still carries the rows of its previous package
        holder.Table.removeAllViews()
        // Lays items out three per row: a new `TableRow` starts whenever count is a multiple of 3,
        // so 7 items give rows of 3, 3 and 1.
        for(mediaitem in list[p].items){
            if(count%3==0){
                row= TableRow(ctx)
                holder.Table.addView(row)
            }

            // The row is passed only for layout params; the view is attached later by
            // `row!!.addView`.
            var layout: View = LayoutInflater.from(ctx).inflate(R.layout.diary_dokumentation_new, row, false)
            layout.findViewById<ImageView>(R.id.photoitem)
                .setImageURI(Uri.fromFile(File(mediaitem.thumb)))
            val view = layout.findViewById(R.id.textitem) as TextView
            view.setText(mediaitem.label)
            // Tapping a thumbnail opens a detail dialog for this one media item.
            layout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(clicked: View) {
                    var alert = AlertDialog.Builder(ctx)
                    alert.setTitle(mediaitem.label)
                    // The dialog content is inflated from a resource, so its views can only be
                    // found through `dialog.findViewById` after `show()`.
                    alert.setView(R.layout.mediapackagepageritem)
                    alert.setPositiveButton("OK", object : DialogInterface.OnClickListener {
                        // Refreshes the grid label from `mediaitem.label`, which the image-tap or
                        // Enter handlers may have changed.
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            val view = layout.findViewById(R.id.textitem) as TextView
                            view.setText(mediaitem.label)
                            dialog.dismiss()
                        }
                    })
                    val dialog = alert.create()
                    dialog.show()
                    // Videos show their thumbnail; other types load the full file. The `blank`
                    // drawable covers both loading and failure.
                    if(mediaitem.mimeType == MediaItem.Type.video){
                        Picasso.get().load(File(mediaitem.thumb.toString())).placeholder(R.drawable.blank).error(R.drawable.blank).into(dialog.findViewById(R.id.image_dialog) as ImageView)
                    }else{
                        Picasso.get().load(File(mediaitem.file)).placeholder(R.drawable.blank).error(R.drawable.blank).into(dialog.findViewById(R.id.image_dialog) as ImageView)
                    }
                    (dialog.findViewById(R.id.image_dialog) as ImageView).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            (layout.findViewById(R.id.textitem) as TextView).text = (dialog.findViewById(R.id.text_dialog) as EditText).text.toString()
                            mediaitem.label = (dialog.findViewById(R.id.text_dialog) as EditText).text.toString()
                            var imm: InputMethodManager =
                                ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            imm.hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                        }
                    })
                    (dialog.findViewById(R.id.text_dialog) as EditText).setOnKeyListener(object : View.OnKeyListener {
                        // Enter commits the label just as the image tap does. Returning false
                        // still lets the `EditText` handle the key itself.
                        override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                                (layout.findViewById(R.id.textitem) as TextView).text = (dialog.findViewById(R.id.text_dialog) as EditText).text.toString()
                                mediaitem.label = (dialog.findViewById(R.id.text_dialog) as EditText).text.toString()
                                var imm: InputMethodManager =
                                    ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                                imm.hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                            }
                            return false
                        }
                    })
                    (dialog.findViewById(R.id.dialog_left) as ImageView).visibility = View.INVISIBLE
                    (dialog.findViewById(R.id.dialog_right) as ImageView).visibility = View.INVISIBLE
                }

            })

            // `row` is non-null here: count starts at 0, so the first item always creates a row.
            row!!.addView(layout)

            count++
        }



    }

    /**
     * Looks up the table and description views once per holder, so binds reuse them.
     */
    class ViewHolder(view:View): RecyclerView.ViewHolder(view) {
        val Table = view.findViewById<TableLayout>(R.id.tablelayout_items)
        val Text = view.findViewById<TextView>(R.id.textbeschreibung3)
    }

}
