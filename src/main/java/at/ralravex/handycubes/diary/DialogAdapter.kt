/*
 * RecyclerView adapter that shows RemoteLog entries, one dialog_errorlog_item row each. ViewHolder
 * looks up the three text views once, when the row is created. onBindViewHolder then copies
 * errorKey, text and message into those views.
 */
package at.ralravex.handycubes.diary

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import at.ralravex.handycubes.R
import at.ralravex.handycubes.base.RemoteLog

class DialogAdapter(val items: List<RemoteLog>) : RecyclerView.Adapter<DialogAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The cast throws if the layout lacks this id or the view is not a TextView.
         */
        val key = itemView.findViewById(R.id.errorkey) as TextView
        val message = itemView.findViewById(R.id.errormessage) as TextView
        val text = itemView.findViewById(R.id.errortext) as TextView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // attachToRoot is false because RecyclerView attaches the row itself.
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.dialog_errorlog_item, parent, false)
            return ViewHolder(itemView)
        }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.key.text = items[position].errorKey
        holder.text.text = items[position].text
        holder.message.text =  items[position].message
    }


    /**
     * The count comes straight from the list given to the constructor.
     */
    override fun getItemCount(): Int {
        return items.size
    }

}
