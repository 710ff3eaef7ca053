/*
 * Binds a list of RemoteLog entries into a RecyclerView, one remotelog_item row per entry. Each
 * row holds seven field views, and each field view has a desc label and a textviewtext value.
 * onCreateViewHolder inflates the row, the ViewHolder finds the seven field views once, and
 * onBindViewHolder fills in label and value on every bind. Rows are striped by a flag that every
 * bind flips.
 */
package at.ralravex.handycubes.base

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import at.ralravex.handycubes.R

class RemoteLogAdapter(val list: List<RemoteLog>) : RecyclerView.Adapter<RemoteLogAdapter.ViewHolder>() {
    /**
     * Shared by all rows: when true, the next bound row is painted solitblue, and when false it is
     * painted white. Each bind inverts the flag, so the stripe follows the order of bind calls.
     */
    var color: Boolean = true
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) :RemoteLogAdapter.ViewHolder
    = ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.remotelog_item, parent, false))

    /**
     * Holds the seven field views; their desc and textviewtext children are looked up again on
     * each bind.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ClientTimeStamp: View = itemView.findViewById<View>(R.id.ClientTimeStamp)
        val Text: View = itemView.findViewById<View>(R.id.Text)
        val Message: View = itemView.findViewById<View>(R.id.Message)
        val ErrorKey: View = itemView.findViewById<View>(R.id.ErrorKey)
        val User: View = itemView.findViewById<View>(R.id.User)
        val Version: View = itemView.findViewById<View>(R.id.Version)
        val MachineName: View = itemView.findViewById<View>(R.id.MachineName)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.ClientTimeStamp.findViewById<TextView>(R.id.desc).text = "ClientTimeStamp"
        holder.Text.findViewById<TextView>(R.id.desc).text = "Text"
        holder.Message.findViewById<TextView>(R.id.desc).text = "Message"
        holder.ErrorKey.findViewById<TextView>(R.id.desc).text = "ErrorKey"
        holder.User.findViewById<TextView>(R.id.desc).text = "User"
        holder.Version.findViewById<TextView>(R.id.desc).text = "Version"
        holder.MachineName.findViewById<TextView>(R.id.desc).text = "MachineName"

        // alternate the row background
        if (color){
            color = !color
            holder.itemView.setBackgroundColor(Session.ctx.resources.getColor(R.color.solitblue, Session.ctx.theme))
        }
        else{
            color = !color
            holder.itemView.setBackgroundColor(Color.WHITE)
        }

        // position lies within 0 until list.size, as reported by getItemCount.
        val item = list[position]

        holder.ClientTimeStamp.findViewById<TextView>(R.id.textviewtext).text = item.clientTimeStampString
        holder.Text.findViewById<TextView>(R.id.textviewtext).text = item.text
        holder.Message.findViewById<TextView>(R.id.textviewtext).text = item.message
        holder.ErrorKey.findViewById<TextView>(R.id.textviewtext).text = item.errorKey
        holder.User.findViewById<TextView>(R.id.textviewtext).text = item.user
        holder.Version.findViewById<TextView>(R.id.textviewtext).text = item.version
        holder.MachineName.findViewById<TextView>(R.id.textviewtext).text = item.machineName
    }
}
