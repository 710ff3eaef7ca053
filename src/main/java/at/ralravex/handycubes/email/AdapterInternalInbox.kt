/*
 * Shows inbox messages as swipeable RecyclerView rows, styled by read state, and turns each row's
 * gestures into server updates or new screens. A long press toggles a message's read flag and
 * sends it. A tap marks the message read, loads the full message and opens CubesMessageRead. The
 * reply, reply-all and forward buttons each build a draft CubesMessageObject that quotes the
 * original and open CubesMessageBuild. Both screens get their message through InstanceHolder under
 * the key "CubesMessageObject", which is always filled before the activity starts. All rows share
 * the isClickable flag, which gates the tap and the three button actions.
 */
package at.ralravex.handycubes.email

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import at.ralravex.handycubes.CubeUser
import at.ralravex.handycubes.Khttp
import at.ralravex.handycubes.R
import at.ralravex.handycubes.base.Document
import at.ralravex.handycubes.base.RemoteLog
import at.ralravex.handycubes.base.Session
import at.ralravex.handycubes.utils.getEmailDateFromUnix
import at.ralravex.handycubes.utils.getEmailTimeFromUnix
import at.ralravex.handycubes.utils.getStringDateFromUnix
import at.ralravex.handycubes.utils.isUnixFromToday
import at.ralravex.handycubes.utils.toast

import com.daimajia.swipe.SwipeLayout

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import org.jetbrains.anko.runOnUiThread

/*
This is the custom adapter for the internal inbox. 
*/

class AdapterInternalInbox(val ctx: Context, var list:MutableList<CubesMessageListItem>, val view: View) : RecyclerView.Adapter<AdapterInternalInbox.ViewHolder>() {

    /**
     * Shared by every row. The first tap, reply, reply-all or forward action sets it to false, and
     * after that all four handlers do nothing until something sets it back to true.
     */
    var isClickable = true

    /** Replaces list with only the messages created today, or with [unread] only the unread ones. */
    fun filter(unread: Boolean = false) {
        // Filters the current list, not a saved copy, so calls stack and removed items cannot come
        // back. For example, filter() and then filter(true) leaves only today's unread messages.
        // With unread set, the date is ignored; without it, the read state is ignored.
        list = list.filter { if (unread) !it.read else isUnixFromToday(it.dateCreated) }.toMutableList()
        // The whole list was replaced, so positions and size can change everywhere, and a full
        // refresh is needed.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdapterInternalInbox.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.cubesmessage_recycler, parent, false)

        // Configures swiping once per inflated row: in PullOut mode, dragging from the left edge
        // slides bottom_wrapper into view beside the row.
        val item = view.findViewById<View>(R.id.swipelayout) as com.daimajia.swipe.SwipeLayout

        item.setShowMode(com.daimajia.swipe.SwipeLayout.ShowMode.PullOut)
        item.addDrag(
            com.daimajia.swipe.SwipeLayout.DragEdge.Left,
            item.findViewById<View>(R.id.bottom_wrapper)
        )

        return ViewHolder(
            view
        )
    }

    override fun onBindViewHolder(holder: AdapterInternalInbox.ViewHolder, p: Int) {
        val item = list[p]
        holder.title.setText(item.userCreated)
        holder.subject.setText(item.label)
        holder.body.setText(item.description)
        // Messages from today show only a time. Older ones show a date.
        if (isUnixFromToday(item.dateCreated)) {
            holder.time.setText(getEmailTimeFromUnix(item.dateCreated))
        } else {
            holder.time.setText(getEmailDateFromUnix(item.dateCreated))
        }

        if (item.connectionsCount > 0) {
            holder.attach.visibility = View.VISIBLE
        } else {
            holder.attach.visibility = View.INVISIBLE
        }

        // Hidden on every bind. The unread branch below sets its image, but it stays invisible.
        holder.connection.visibility = View.INVISIBLE

        // Holders are recycled, so each branch sets the typeface, colour and icon again. This
        // keeps a row from keeping another message's styling.
        if (!item.read) {
            holder.itemView.elevation = 20f
            holder.picture1.setImageResource(R.drawable.ic_message_close_black)
            holder.title.setTypeface(null, Typeface.BOLD)
            holder.title.setTextColor(Color.BLACK)
            holder.subject.setTypeface(null, Typeface.BOLD)
            holder.subject.setTextColor(Color.BLACK)
            holder.time.setTypeface(null, Typeface.BOLD)
            holder.time.setTextColor(Color.rgb(0, 157, 220))
            holder.connection.setImageResource(R.drawable.link_blue)
        } else {
            holder.title.setTextColor(Color.BLACK)
            holder.title.setTypeface(null, Typeface.NORMAL)
            holder.subject.setTextColor(Color.rgb(80, 80, 80))
            holder.subject.setTypeface(null, Typeface.NORMAL)
            holder.picture1.setImageResource(R.drawable.ic_message_open_gray1)
            holder.time.setTextColor(Color.rgb(0, 157, 220))
            holder.time.setTextColor(Color.rgb(80, 80, 80))
            holder.time.setTypeface(null, Typeface.NORMAL)
        }

        // Long pressing the outer row only turns it gray. Returning true consumes the event.
        holder.itemView.setOnLongClickListener {
            holder.itemView.setBackgroundColor(Color.GRAY)
            return@setOnLongClickListener true
        }

        // Flips the local read flag first, then reports it: an unread item becomes read, shows
        // "gelesen" and is sent with assignmentStatus 1, while the reverse sends 0. The position p
        // is the one captured when this row was bound.
        holder.item.setOnLongClickListener {
            item.read = !item.read

            val text = if(item.read){
                "gelesen"
            }else{
                "ungelesen"
            }

            toast(ctx, "Als $text markiert!")
            val readStatus = CubesMessageObjectReadStatus()
            readStatus.ID=item.ID
            readStatus.assignmentStatus=if(item.read){1}else{0}
            Khttp.sendObject(ctx, readStatus.toJson())

            // Rebinds this row so its styling matches the new read state.
            notifyItemChanged(p)

            return@setOnLongClickListener true
        }

        // Disables further actions, tints the row, then does the network work off the main thread
        // in GlobalScope.
        holder.item.setOnClickListener {
            if(isClickable) {
                isClickable = false
                holder.item.setBackgroundColor(ctx.resources.getColor(R.color.solititemgray, ctx.theme))

                GlobalScope.async {

                    try {
                        // The item is marked read even if sending fails. A failure is only logged,
                        // and the message still opens.
                        item.read = true
                        val readStatus = CubesMessageObjectReadStatus()
                        readStatus.ID = item.ID
                        readStatus.assignmentStatus = 1
                        Khttp.sendObject(ctx, readStatus.toJson())
                        // Adapter notifications must run on the UI thread, but this code runs on a
                        // background coroutine.
                        ctx.runOnUiThread {
                            notifyItemChanged(p)
                        }
                    } catch (e: Exception) {
                        RemoteLog.error(ctx, "Email.CubesMessageRead.OnCreate","couldn't set readStatus",e)
                    }

                    // Loads the full message by ID and stores it before starting the activity, so
                    // CubesMessageRead finds it under this key.
                    InstanceHolder.addObjectForKey(
                        CubesMessageObject.getCubesMessageObjectByID(ctx, item.ID),"CubesMessageObject"
                    )
                    val intent = Intent(ctx, CubesMessageRead::class.java)
                    ContextCompat.startActivity(ctx, intent, null)
                }
            }
        }

        // Reply. If loading the original fails, the empty default object stays in use, so the
        // sender name and quoted body come from its default values.
        holder.replyBtn.setOnClickListener{
            if(isClickable) {
                isClickable = false
                GlobalScope.launch {
                    var original: CubesMessageObject = CubesMessageObject()
                    try {
                        original = CubesMessageObject.getCubesMessageObjectByID(ctx, item.ID)
                        // Removes the current user from the original's assigned users before its
                        // fields are copied.
                        original.assignedUserIDs.remove(CubeUser.getIdByUserName(ctx, Session.user))
                    } catch (e: Exception) {}

                    // Builds the quoted header. dateCreated is divided by 1000 before formatting,
                    // for example 1600000000000 becomes 1600000000. The today check above uses the
                    // raw value.
                    val reply = "\n\n-------- Ursprüngliche Nachricht --------" +
                            "\nVon: ${CubeUser.getUserNameByID(ctx, original.userCreated)} - ${getStringDateFromUnix(item.dateCreated / 1000)}" +
                            "\nBetreff: ${item.label}" +
                            "\n\n${original.description}"

                    InstanceHolder.addObjectForKey(
                        CubesMessageObject().apply {
                            // Sets the "AW:" subject prefix and links the draft to its parent
                            // through parentMessageID.
                            label = "AW: ${item.label}"
                            parentMessageID = item.ID
                            connectedObjects = original.connectedObjects
                            reverseConnectedObjects = original.reverseConnectedObjects
                            // Adds the original's document to the reverse connections so the draft
                            // points back to the message it answers.
                            reverseConnectedObjects.add(Document.getDocumentById(original.ID))
                            description = reply
                            // The only recipient is the original sender.
                            assignedUserIDs.add(item.userCreatedID)
                        },"CubesMessageObject")

                    val intent = Intent(ctx, CubesMessageBuild::class.java)
                    ContextCompat.startActivity(ctx, intent, null)
                }
            }
        }

        // Reply-all. It builds the same quoted text as reply but works out the recipients
        // differently.
        holder.replyAllBtn.setOnClickListener{
            if(isClickable) {
                isClickable = false
                GlobalScope.launch {
                    var original: CubesMessageObject = CubesMessageObject()
                    try {
                        original = CubesMessageObject.getCubesMessageObjectByID(ctx, item.ID)
                    } catch (e: Exception) {}

                    val replyall = "\n\n-------- Ursprüngliche Nachricht --------" +
                            "\nVon: ${CubeUser.getUserNameByID(ctx, original.userCreated)} - ${getStringDateFromUnix(item.dateCreated / 1000)}" +
                            "\nBetreff: ${item.label}" +
                            "\n\n${original.description}"

                    InstanceHolder.addObjectForKey(
                        CubesMessageObject().apply {
                            label = "AW: ${item.label}"
                            connectedObjects = original.connectedObjects
                            reverseConnectedObjects = original.reverseConnectedObjects
                            reverseConnectedObjects.add(Document.getDocumentById(original.ID))
                            description = replyall
                            parentMessageID = item.ID
                            // The recipients are the sender plus everyone assigned, minus the
                            // current user, with duplicates removed and first-seen order kept. For
                            // example, sender 5, assigned [7,5,9] and current user 7 give [5,9].
                            assignedUserIDs = (listOf(original.userCreated) + original.assignedUserIDs).filter { it != Session.userId }.distinct().toMutableList()
                        },"CubesMessageObject")

                    val intent = Intent(ctx, CubesMessageBuild::class.java)
                    ContextCompat.startActivity(ctx, intent, null)
                }
            }
        }

        // Forward. It uses the "WG:" prefix and assigns no recipients, so they are chosen in
        // CubesMessageBuild.
        holder.forwardBtn.setOnClickListener{
            if(isClickable) {
                isClickable = false
                GlobalScope.launch {
                    var original: CubesMessageObject = CubesMessageObject()
                    try {
                        original = CubesMessageObject.getCubesMessageObjectByID(ctx, item.ID)
                    } catch (e: Exception) {}

                    val forward = "\n\n-------- Ursprüngliche Nachricht --------" +
                            "\nVon: ${CubeUser.getUserNameByID(ctx, original.userCreated)} - ${getStringDateFromUnix(item.dateCreated / 1000)}" +
                            "\nBetreff: ${item.label}" +
                            "\n\n${original.description}"

                    InstanceHolder.addObjectForKey(
                        CubesMessageObject().apply {
                            label = "WG: ${item.label}"
                            connectedObjects = original.connectedObjects
                            reverseConnectedObjects = original.reverseConnectedObjects
                            reverseConnectedObjects.add(Document.getDocumentById(original.ID))
                            description = forward
                            parentMessageID = item.ID
                            // The draft keeps the original's creation date, divided by 1000 like
                            // the quoted date above.
                            dateCreated = item.dateCreated / 1000
                        },"CubesMessageObject")

                    val intent = Intent(ctx, CubesMessageBuild::class.java)
                    ContextCompat.startActivity(ctx, intent, null)
                }
            }
        }

    }

    /**
     * Counts the list as it is now, after any filter calls.
     */
    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Looks up each child view once per inflated row, so binding does not repeat findViewById
     * calls.
     */
    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val time: TextView = itemView.findViewById(R.id.email_uhrzeit)
        val title: TextView = itemView.findViewById(R.id.email_absender)
        val attach: ImageView = itemView.findViewById(R.id.imageViewAttach)
        val subject: TextView = itemView.findViewById(R.id.email_betreff)
        val picture1: ImageView = itemView.findViewById(R.id.email_picture1)
        val connection: ImageView = itemView.findViewById(R.id.email_picture2)
        val body: TextView = itemView.findViewById(R.id.email_preview_text)
        val item: View = itemView.findViewById(R.id.email_recycler_item)
        val replyBtn: ImageView = itemView.findViewById(R.id.email_inbox_reply)
        val replyAllBtn: ImageView = itemView.findViewById(R.id.email_inbox_replyall)
        val forwardBtn: ImageView = itemView.findViewById(R.id.email_inbox_forward)
    }
}
