/*
 * Lists Document items in a RecyclerView as removable rows showing label, size and type icon, and
 * keeps a header TextView's count in step with the list. The header's existing text picks the
 * caption: text containing "Anhänge" keeps that caption, and any other text becomes "Gehört zu".
 * Tapping a row's close icon removes the document from the shared list, recounts the header and
 * rebinds all rows.
 */
package at.ralravex.handycubes.base

import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import at.ralravex.handycubes.R

class RCOadapter(val data: MutableList<Document>, val textView: TextView): RecyclerView.Adapter<RCOadapter.ViewHolder>() {

    init {
        if(textView.text.contains("Anhänge")) {
            textView.text = "Anhänge (${data.size})"
        } else {
            textView.text = "Gehört zu (${data.size})"
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var v = LayoutInflater.from(parent.context).inflate(R.layout.file_filetype_item, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var document = data.get(position)
        Log.e("size", document.filename)
        holder.item_filename.text = document.label
        // Sizes above 999 are divided by 1000 and shown with two decimals and an MB suffix, using
        // the default locale's separator; for example, 1500 becomes "1.50MB". Smaller sizes are
        // shown as the raw number with kB.
        if(document.filesize > 999) {
            holder.item_filezise.text = String.format("%.2f", (document.filesize.toFloat()/1000.0)) + "MB"
        } else {
            holder.item_filezise.text = "${document.filesize}kB"
        }
        // A size of zero overrides the text set above with the document's type label.
        if(document.filesize == 0L) {
            holder.item_filezise.text = document.typeLabel
        }

        holder.item_more.setImageResource(R.drawable.close_red)
        holder.item_filetype_image.setImageResource(Document.getImageByExtension(document.extension))
        holder.item_more.setOnClickListener {
            document.ID
            // The captured document object is removed rather than the bound position, so a stale
            // position cannot remove the wrong row.
            data.remove(document)
            if(textView.text.contains("Anhänge")) {
                textView.text = "Anhänge (${data.size})"
            } else {
                textView.text = "Gehört zu (${data.size})"
            }
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        Log.e("size", "${data.size}")
        return data.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val item_filename = itemView.findViewById(R.id.item_filename) as TextView
        val item_filezise = itemView.findViewById(R.id.item_filezise) as TextView
        val item_filetype_image = itemView.findViewById(R.id.item_filetype_image) as ImageView
        val item_more = itemView.findViewById(R.id.item_more) as ImageView
    }
}
