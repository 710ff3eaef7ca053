package at.ralravex.handycubes.email2

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import at.ralravex.handycubes.R
import at.ralravex.handycubes.base.ActivityManager
import at.ralravex.handycubes.base.StartParameters
import at.ralravex.handycubes.utils.getEmailDateFromUnix
import at.ralravex.handycubes.utils.getEmailTimeFromUnix
import at.ralravex.handycubes.utils.isUnixFromToday


/**
 * Rows of a MessageList (e-mails or Cubes messages). A tap opens the message through
 * ActivityManager, which picks the reading screen by the search's result type.
 */
class MessageAdapter(val ctx: Context, var list: MessageList, val view: View) :
    RecyclerView.Adapter<MessageAdapter.ViewHolder>() {

    /** The rows shown: the whole list, or what [filter] kept of it. */
    private var rows: List<ListItem> = list

    /** Keeps only the rows received today, or with [unread] only the unread ones. */
    fun filter(unread: Boolean = false) {
        rows = rows.filter { if (unread) it.UnRead else isUnixFromToday(it.ReceivedUnix) }
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val time: TextView = itemView.findViewById(R.id.email_uhrzeit)
        val title: TextView = itemView.findViewById(R.id.email_absender)
        val attach: ImageView = itemView.findViewById(R.id.imageViewAttach)
        val subject: TextView = itemView.findViewById(R.id.email_betreff)
        val picture1: ImageView = itemView.findViewById(R.id.email_picture1)
        val connection: ImageView = itemView.findViewById(R.id.email_picture2)
        val body: TextView = itemView.findViewById(R.id.email_preview_text)
        val item: View = itemView.findViewById(R.id.email_recycler_item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            if (list.isCubesMessage) R.layout.cubesmessage_recycler else R.layout.email_recycler,
            parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, p: Int) {
        val item = rows[p]
        holder.title.text = item.From
        holder.subject.text = item.Subject
        holder.body.text = item.BodyText

        // Messages from today show the time of day; older ones show the date.
        if (isUnixFromToday(item.ReceivedUnix)) {
            holder.time.text = getEmailTimeFromUnix(item.ReceivedUnix)
        } else {
            holder.time.text = getEmailDateFromUnix(item.ReceivedUnix)
        }
        holder.connection.visibility = if (item.ReverseConnectionsCount > 0) View.VISIBLE else View.INVISIBLE
        holder.attach.visibility = if (item.AttachmentCount > 0) View.VISIBLE else View.INVISIBLE

        // A recycled holder keeps the previous row's styling, so both branches set it.
        if (item.UnRead) {
            holder.picture1.setImageResource(R.drawable.ic_message_close_black)
            holder.title.setTypeface(null, Typeface.BOLD)
            holder.subject.setTypeface(null, Typeface.BOLD)
            holder.subject.setTextColor(Color.BLACK)
            holder.time.setTypeface(null, Typeface.BOLD)
            holder.time.setTextColor(Color.rgb(0, 157, 220))
        } else {
            holder.picture1.setImageResource(R.drawable.ic_message_open_gray1)
            holder.title.setTypeface(null, Typeface.NORMAL)
            holder.subject.setTypeface(null, Typeface.NORMAL)
            holder.subject.setTextColor(Color.rgb(80, 80, 80))
            holder.time.setTypeface(null, Typeface.NORMAL)
            holder.time.setTextColor(Color.rgb(80, 80, 80))
        }

        holder.item.setOnClickListener {
            ActivityManager.start(ctx, StartParameters().apply {
                id = item.ID
                type = list.s.resultType
            })
        }
    }

    override fun getItemCount() = rows.size
}
