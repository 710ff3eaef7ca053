/*
 * Shows inbox email rows in a RecyclerView whose rows are swipe layouts, and turns taps and swipes
 * into server calls and activity starts. Binding draws each EmailListItem: sender, subject,
 * preview, a time or a date, link and attachment icons, and bold or plain styling by read state. A
 * tap marks the email read, fetches it and opens Read. A long press toggles read status, and the
 * swipe buttons remove, reply, reply-all or build a CubesMessageObject for CubesMessageBuild.
 * Handlers share the mutable list and the isClickable gate, and their network work runs on
 * userThread workers or a coroutine.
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
import android.widget.Filter
import android.widget.Filterable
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

/**
 * ctx starts activities, loads colours and is passed to every Khttp call. list can be replaced by
 * filter or shrunk by the remove button.
 */
class AdapterInbox(val ctx: Context, var list: MutableList<EmailListItem>, val view: View) :
    RecyclerView.Adapter<AdapterInbox.ViewHolder>(), Filterable {

    /**
     * The row tap and the cubes-message button both check this flag first and set it to false.
     * After either one fires, neither starts again until something sets it back to true.
     */
    var isClickable = true

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                TODO("not implemented")
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                TODO("not implemented")
            }


        }
    }



    /**
     * Replaces list with only the items received today, or with [unread] only the unread ones. The
     * dropped items are gone from this adapter, so calling this again cannot restore them. An empty
     * list stays empty.
     */
    fun filter(unread: Boolean = false) {
        // Example: items received today, yesterday and today give a list of two when unread is
        // false. With unread true, only items whose unRead flag is set survive, whatever their
        // date.
        list = list.filter {
            if (unread) it.unRead else isUnixFromToday(it.receivedUnix)
            }.toMutableList()
        notifyDataSetChanged()
    }

    /**
     * Each view is looked up once per inflated row, so binding never calls findViewById. item is
     * the inner clickable area and gets its own click and long-click listeners, separate from
     * itemView.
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

    /**
     * Swipe setup runs once per created holder, not on every bind. Dragging from the left edge
     * pulls out bottom_wrapper and dragging from the right pulls out bottom_wrapper_2.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.email_recycler, parent, false)
        val item = view.findViewById<View>(R.id.swipelayout) as SwipeLayout
        item.setShowMode(SwipeLayout.ShowMode.PullOut)
        item.addDrag(SwipeLayout.DragEdge.Left, item.findViewById(R.id.bottom_wrapper))
        item.addDrag(SwipeLayout.DragEdge.Right, item.findViewById(R.id.bottom_wrapper_2))
        return ViewHolder(view)
    }

    /**
     * Rows are recycled, so every visual property set here must be set in both branches or a
     * reused row shows stale state. Listeners are attached again on each bind and capture this
     * item and position p.
     */
    override fun onBindViewHolder(holder: ViewHolder, p: Int) {
        val item = list[p]
        holder.title.setText(item.from)
        holder.subject.setText(item.subject)
        holder.body.setText(item.bodyText)

        // An email from today shows only its time, and an older one shows its date.
        if (isUnixFromToday(item.receivedUnix)) {
            holder.time.setText(getEmailTimeFromUnix(item.receivedUnix))
        } else {
            holder.time.setText(getEmailDateFromUnix(item.receivedUnix))
        }
        // INVISIBLE rather than GONE keeps the icon's space, so rows with and without links line
        // up.
        if (item.reverseConnectionsCount > 0) {
            holder.connection.setVisibility(View.VISIBLE)
        } else {
            holder.connection.setVisibility(View.INVISIBLE)
        }

        if (item.attachmentCount > 0) {
            holder.attach.setVisibility(View.VISIBLE)
        } else {
            holder.attach.setVisibility(View.INVISIBLE)
        }

        // Unread rows get raised elevation, the closed-message icon, bold black title and subject,
        // and a blue bold time.
        if (item.unRead) {
            holder.itemView.setElevation(20f)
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


        // Long-pressing the whole row only turns it gray. Returning true consumes the event.
        holder.itemView.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                holder.itemView.setBackgroundColor(Color.GRAY)
                return true
            }
        })

        // A tap first shows a gray pressed background, then marks the item read and opens it.
        holder.item.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (isClickable) {
                    isClickable = false
                    holder.item.setBackgroundColor(
                        ctx.resources.getColor(
                            R.color.solititemgray,
                            ctx.theme
                        )
                    )
                    // Only unread items call the server. unRead becomes false only when
                    // setReadStatus returns true on the worker.
                    if (item.unRead) {
                        userThread(true, name = "setReadStatus") {
                            if (Khttp.setReadStatus(ctx, false, item.ID)) {
                                item.unRead = false
                            }
                        }

                    }
                    // This asks for a rebind of position p at once, without waiting for the
                    // setReadStatus worker.
                    notifyItemChanged(p)
                    val email = EmailObject()
                    // The full email is fetched on a worker before Read starts. It is stored under
                    // "EmailRead" only when data came back, but Read is started with the ID either
                    // way.
                    userThread(true) {
                        val jsonData = Khttp.getDataObject(ctx, getDataObjectforEmail(item.ID))
                        if (jsonData != null) {
                            email.parseEmailFromJson(ctx, jsonData)
                            InstanceHolder.addObjectForKey(email, "EmailRead")
                        }
                        val intent = Intent(ctx, Read::class.java)
                        intent.putExtra("ID", item.ID)
                        ContextCompat.startActivity(ctx, intent, null)
                    }
                }
            }
        })
        // This listener is on the inner item view, so it is separate from the itemView long press
        // above.
        holder.item.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                // the read status is toggled below, so name the state it is toggled to
                val str = if (item.unRead) "gelesen" else "ungelesen"


                toast(ctx, "Als " + str + " markiert!")
                // The toast names the new state before the server answers. The local flag flips
                // only if setReadStatus, run on a worker, returns true.
                userThread(true, name = "setReadStatus") {
                    if (Khttp.setReadStatus(ctx, !item.unRead, item.ID)) {
                        item.unRead = !item.unRead
                        ctx.runOnUiThread { notifyItemChanged(p) }
                    }
                }
                return true
            }

        })


        // The row is removed from the local list before the server call starts. The remove on the
        // server runs on a worker named after Session.user. A full data-set refresh then rebinds
        // every row with its new position.
        holder.inboxRemoveSwipe.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                list.removeAt(p)
                userThread(true, name = Session.user) {
                    Khttp.removefromInbox(ctx, item.ID)
                }
                notifyDataSetChanged()
            }
        })
        // The icon changes right away on the UI thread, and EmailObject.onReply runs on a worker
        // with the email ID.
        holder.replyBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                holder.replyBtn.setImageResource(R.drawable.reply_black)
                userThread(true) { EmailObject.onReply(ctx, item.ID) }
            }

        })
        // This works like reply, but it calls onReplyAll and switches to the gray reply-all icon.
        holder.replyAllBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                holder.replyAllBtn.setImageResource(R.drawable.replyall_gray)
                userThread(true) { EmailObject.onReplyAll(ctx, item.ID) }
            }

        })

        // Builds a cubes message from this email and its reverse-connected objects, then opens
        // CubesMessageBuild.
        holder.cubesMsgBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (isClickable) {
                    isClickable = false
                    // The whole build runs in a coroutine. Any exception inside it, including a
                    // JSON or cast failure, is caught and sent to RemoteLog, and no activity
                    // opens.
                    GlobalScope.async {
                        try {
                            val temp = CubesMessageObject()
                            temp.label = item.subject
                            // The email itself becomes the single connected Document, labelled
                            // with its subject.
                            temp.connectedObjects.add(Document().apply {
                                ID = item.ID
                                type = "RalraVex.Data.EMail.EMailMessage"
                                typeLabel = "E-Mail-Nachrichten"
                                extension = "email"
                                label = item.subject
                            })
                            // The request names the item by ID and asks for
                            // ReverseConnectedObjects with its ID, Type, TypeLabel and Label.
                            var bo = DataObject()
                            bo.id = item.ID
                            bo.properties.add(DataObject.Property("ReverseConnectedObjects").apply {
                                properties.add(DataObject.Property("ID"))
                                properties.add(DataObject.Property("Type"))
                                properties.add(DataObject.Property("TypeLabel"))
                                properties.add(DataObject.Property("Label"))
                            })
                            var json = Khttp.getDataObject(ctx, bo)

                            if (json != null) {
                                // Each returned object contributes every entry of its
                                // ReverseConnectedObjects array. Example: one object whose array
                                // holds two entries adds two Documents. A null response leaves the
                                // list empty.
                                for (i in 0 until json.length()) {
                                    json.getJSONObject(i).let {
                                        // If the value is not a JSONArray, the cast throws and the
                                        // catch block below handles it.
                                        var json2 = it.get("ReverseConnectedObjects") as JSONArray
                                        for (i in 0 until json2.length()) {
                                            json2.getJSONObject(i).let {
                                                temp.reverseConnectedObjects.add(Document().apply {
                                                    ID = it.getLong("ID")
                                                    typeLabel = it.getString("TypeLabel")
                                                    type = it.getString("Type")
                                                    label = it.getString("Label")
                                                })
                                            }
                                        }
                                    }
                                }
                            }
                            temp.toJson()
                            // The object reaches CubesMessageBuild only through InstanceHolder
                            // under this key. The intent itself carries no extras.
                            InstanceHolder.addObjectForKey(temp, "CubesMessageObject")
                            val intent = Intent(ctx, CubesMessageBuild::class.java)
                            ContextCompat.startActivity(ctx, intent, null)
                        } catch (e: Exception) {
                            RemoteLog.error(ctx,"AdapterInbox.cubesMsgBtn.setOnClickListener","cant create cubesmessageobject", e)
                        }
                    }
                }
            }
        })
    }


    /**
     * The count follows whatever list currently holds, so it reflects filtering and removals.
     */
    override fun getItemCount() = list.size


}
