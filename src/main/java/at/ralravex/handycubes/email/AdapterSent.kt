/*
 * Shows a list of e-mail items as swipeable rows, styles each row by its read state and wires the
 * row's actions to server calls. Data flows from list into onBindViewHolder, where each row's
 * listeners capture that row's item and bind position. Server work runs in userThread blocks or a
 * GlobalScope coroutine through Khttp, and results reach other screens through InstanceHolder keys
 * ("EmailRead", "CubesMessageObject") stored before Read or CubesMessageBuild is started. The
 * shared isClickable flag gates opening a mail and building a cubes message; each of these actions
 * clears it before starting its work.
 */
package at.ralravex.handycubes.email

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.support.v4.content.ContextCompat.startActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import at.ralravex.handycubes.Khttp
import at.ralravex.handycubes.R
import at.ralravex.handycubes.base.DataObject
import at.ralravex.handycubes.base.Document
import at.ralravex.handycubes.base.RemoteLog
import at.ralravex.handycubes.base.Session
import at.ralravex.handycubes.utils.getEmailDateFromUnix
import at.ralravex.handycubes.utils.getEmailTimeFromUnix
import at.ralravex.handycubes.utils.isUnixFromToday
import at.ralravex.handycubes.utils.toast
import at.ralravex.handycubes.utils.userThread

import com.daimajia.swipe.SwipeLayout

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

import org.jetbrains.anko.runOnUiThread
import org.json.JSONArray
import org.json.JSONObject

class AdapterSent (val ctx: Context, var list: MutableList<EmailListItem>, val view: View) : RecyclerView.Adapter<AdapterSent.ViewHolder>() {
    /**
     * Shared across all rows: once the row tap or the cubes-message button sets it to false, both
     * actions are ignored on every row until something sets it back to true.
     */
    var isClickable= true

    /** Replaces list with only the items received today, or with [unread] only the unread ones. */
    fun filter(unread: Boolean = false) {
        // Filters the current list, not an earlier full copy, so calls narrow cumulatively:
        // filter() then filter(true) leaves only today's unread items, and removed items cannot
        // come back through this method.
        list = list.filter { if (unread) it.unRead else isUnixFromToday(it.receivedUnix) }.toMutableList()
        notifyDataSetChanged()
    }

    /**
     * Looks up the row's child views once per inflated row, so binding only sets values on them.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val time: TextView = itemView.findViewById(R.id.email_uhrzeit)
        val title: TextView = itemView.findViewById(R.id.email_absender)
        val attach: ImageView = itemView.findViewById(R.id.imageViewAttach)
        val subject: TextView = itemView.findViewById(R.id.email_betreff)
        val picture1: ImageView = itemView.findViewById(R.id.email_picture1)
        val connection: ImageView = itemView.findViewById(R.id.email_picture2)
        val body: TextView = itemView.findViewById(R.id.email_preview_text)
        val item: View = itemView.findViewById(R.id.email_recycler_item)
        val inboxRemoveSwipe: ImageView = itemView.findViewById(R.id.folder_empty_swipe)
        val replyBtn: ImageView = itemView.findViewById(R.id.email_inbox_reply)
        val replyAllBtn: ImageView = itemView.findViewById(R.id.email_inbox_replyall)
        val cubesMsgBtn: ImageView = itemView.findViewById(R.id.email_inbox_cubesmessage)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.email_recycler, parent, false)
        // The row is a SwipeLayout that pulls the bottom_wrapper view out from the left edge when
        // the row is swiped.
        val item = view.findViewById<View>(R.id.swipelayout) as SwipeLayout
            item.setShowMode(SwipeLayout.ShowMode.PullOut)
        item.addDrag(
            SwipeLayout.DragEdge.Left,
            item.findViewById(R.id.bottom_wrapper)
        )
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, p: Int) {
        // Every listener below captures this item object and the bind position p, so it acts on
        // the item that was bound here.
        val item = list[p]

        holder.title.text = item.from
        holder.subject.text = item.subject
        holder.body.text = item.bodyText

        // Mails received today show a time and older ones show a date, both derived from the same
        // receivedUnix value.
        if (isUnixFromToday(item.receivedUnix)) {
            holder.time.text = getEmailTimeFromUnix(item.receivedUnix)
        } else {
            holder.time.text = getEmailDateFromUnix(item.receivedUnix)
        }

        // INVISIBLE rather than GONE keeps the icon's space in the layout, so rows line up whether
        // or not the icon shows.
        if (item.reverseConnectionsCount > 0) {
            holder.connection.visibility = View.VISIBLE
        } else {
            holder.connection.visibility = View.INVISIBLE
        }

        if (item.attachmentCount > 0) {
            holder.attach.visibility = View.VISIBLE
        } else {
            holder.attach.visibility = View.INVISIBLE
        }

        // Rows are recycled, so each branch sets the typeface and colors explicitly instead of
        // relying on what a previous item left on the views.
        if (item.unRead) {
            holder.itemView.elevation = 20.0F
            holder.picture1.setImageResource(R.drawable.ic_message_close_black)
            holder.title.setTypeface(null, Typeface.BOLD)
            holder.title.setTextColor(Color.BLACK)
            holder.subject.setTypeface(null, Typeface.BOLD)
            holder.subject.setTextColor(Color.BLACK)
            holder.time.setTypeface(null, Typeface.BOLD)
            holder.time.setTextColor(Color.rgb(0,157,220))
            holder.connection.setImageResource(R.drawable.link_blue)
        } else {
            holder.title.setTextColor(Color.BLACK)
            holder.title.setTypeface(null, Typeface.NORMAL)
            holder.subject.setTextColor(Color.rgb(80,80,80))
            holder.subject.setTypeface(null, Typeface.NORMAL)
            holder.picture1.setImageResource(R.drawable.ic_message_open_gray1)
            holder.time.setTextColor(Color.rgb(0,157,220))
            holder.time.setTextColor(Color.rgb(80,80,80))
            holder.time.setTypeface(null, Typeface.NORMAL)
        }

        // Grays the whole row and returns true, which consumes the long click.
        holder.itemView.setOnLongClickListener{
            holder.itemView.setBackgroundColor(Color.GRAY)
            true
        }

        // A tap marks the mail as read on the server, then fetches the full mail and opens the
        // Read screen.
        holder.item.setOnClickListener {
            if (isClickable) {
                isClickable = false
                holder.item.setBackgroundColor(ctx.resources.getColor(R.color.solititemgray,ctx.theme))

                if (item.unRead) {
                    // The second argument to setReadStatus is the unread state to set, as the
                    // toggle below also shows. The local flag changes only when the server call
                    // returns true.
                    val app: (Boolean) -> Unit = {bo: Boolean -> if (bo) item.unRead = false }
                    userThread(true, false, null, "setReadStatus", 0) { app(Khttp.setReadStatus(ctx, false, item.ID)) }
                }

                // Redraws the row at once on the calling thread, before the worker has changed the
                // flag, so the row can still look unread until it is bound again.
                this.notifyItemChanged(p)

                val email: EmailObject = EmailObject()
                // The full mail is fetched on a worker and stored under "EmailRead". If the fetch
                // returns null, nothing is stored and the Read screen still starts with only the ID
                // extra.
                userThread(true, false, null, Session.user, 0) {
                    val dat = Khttp.getDataObject(ctx, getDataObjectforEmail(item.ID))
                    if (dat != null) {
                        email.parseEmailFromJson(ctx, dat)
                        InstanceHolder.addObjectForKey(email,"EmailRead")
                    }
                    val intent = Intent(ctx, Read::class.java)
                    intent.putExtra("ID", item.ID)
                    startActivity(ctx, intent, null)
                }
            }
        }

        holder.item.setOnLongClickListener {
            // The toast names the state being switched to. It is chosen and shown before the
            // server call, so it appears even if that call fails.
            val txt = if (item.unRead) "gelesen" else "ungelesen"
            toast(ctx,"Als $txt markiert!")
            // Toggles the read flag on the server, on a worker. The local flag and the row change
            // only if that call returns true.
            userThread(true, false, null, "setReadStatus", 0) {
                // Example: for an unread item this sends false; if the call returns true, unRead
                // becomes false and the row is redrawn on the UI thread.
                if (Khttp.setReadStatus(ctx, !item.unRead, item.ID)) { item.unRead = !item.unRead
                    ctx.runOnUiThread { notifyItemChanged(p) }
                }
            }
            true
        }

        // Removes the entry at the position captured when the row was bound. notifyDataSetChanged
        // rebinds every row, which refreshes the positions the other listeners capture.
        holder.inboxRemoveSwipe.setOnClickListener {
            // remove from view and edit Inbox
            list.removeAt(p)
            val exec: () -> Unit = {
                Khttp.removefromInbox(ctx, item.ID)
            }
            // The list entry goes at once, the server inbox entry inside the worker.
            userThread(true, false, null, Session.user, 0) { exec() }
            this.notifyDataSetChanged()
        }

        // reply & replyall btn
        holder.replyBtn.setOnClickListener {
            // The icon changes right away, before the worker runs onReply.
            holder.replyBtn.setImageResource(R.drawable.reply_black)
            userThread(true, false, null, Session.user, 0) { EmailObject.onReply(ctx,item.ID) }
        }
        holder.replyAllBtn.setOnClickListener {
            holder.replyAllBtn.setImageResource(R.drawable.replyall_gray)
            userThread(true, false, null, Session.user, 0) { EmailObject.onReplyAll(ctx,item.ID) }
        }

        holder.cubesMsgBtn.setOnClickListener {
            if (isClickable) {
                isClickable = false
                // The Deferred is never awaited, so failures surface only through the try/catch
                // inside the block.
                GlobalScope.async {
                    try {
                        val c: CubesMessageObject = CubesMessageObject()
                        c.label = item.subject
                        //add the email to the connectedobjects of the message
                        // The email itself is attached as a connected document, using fixed type,
                        // label and extension strings.
                        val document = Document()
                        // The e-mail's own ID becomes a connected document of the new message.
                        document.ID = item.ID
                        document.type = "RalraVex.Data.EMail.EMailMessage"
                        document.typeLabel = "E-Mail-Nachrichten"
                        document.extension = "email"
                        document.label = item.subject
                        c.connectedObjects.add(document)

                        // get the reverseconnectedobjects of the email
                        val dto = DataObject()
                        dto.id = item.ID
                        // Requests just the ID, Type, TypeLabel and Label sub-properties of
                        // ReverseConnectedObjects for this one e-mail.
                        val rco = DataObject.Property("ReverseConnectedObjects")
                        rco.properties.add(DataObject.Property("ID"))
                        rco.properties.add(DataObject.Property("Type"))
                        rco.properties.add(DataObject.Property("TypeLabel"))
                        rco.properties.add(DataObject.Property("Label"))
                        dto.properties.add(rco)
                        val data = Khttp.getDataObject(ctx, dto)

                        if (data != null) {
                            // The response is a JSONArray, and each element's
                            // ReverseConnectedObjects array is turned into Documents. A missing
                            // key makes getLong or getString throw, and the catch below then stops
                            // the whole build.
                            for (i in 0 until data.length()) {
                                val dat: JSONObject = data.getJSONObject(i)
                                val jarr = dat.get("ReverseConnectedObjects") as JSONArray
                                for (j in 0 until jarr.length()) {
                                    val jex = jarr.getJSONObject(j)
                                    val bo = Document()
                                    bo.ID = jex.getLong("ID")
                                    bo.typeLabel = jex.getString("TypeLabel")
                                    bo.type = jex.getString("Type")
                                    bo.label = jex.getString("Label")
                                    c.reverseConnectedObjects.add(bo)
                                }
                            }
                        }

                        c.toJson()
                        // The object must be stored under this key before CubesMessageBuild is
                        // started, since the intent carries no extras.
                        InstanceHolder.addObjectForKey(c,"CubesMessageObject")
                        val intent = Intent(ctx, CubesMessageBuild::class.java)

                        startActivity(ctx, intent, null)
                    } catch (e: Exception) {
                        // Any exception from the fetch, the parsing or the start is logged
                        // remotely, and no screen is started.
                        RemoteLog.error(ctx, "AdapterInbox.cubesMsgBtn.setOnClickListener", "cant create cubesmessageobject", e)
                    }
                }
            }
        }

    }
}
