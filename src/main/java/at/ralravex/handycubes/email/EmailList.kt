/*
 * Pages the email inbox from the server into a list that also backs the inbox RecyclerView.
 * refresh clears the rows and resets page, then calls loadFirstPage. loadNextPage asks for page +
 * 1 and moves page forward only when parsing succeeds. parseData turns each JSON reply into
 * EmailListItem rows and appends them on the UI thread. The loaders then notify the adapter and
 * hide the loading views. getDataObjectforEmail separately builds the property tree for a single
 * email.
 */
package at.ralravex.handycubes.email

import android.app.Activity
import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import at.ralravex.handycubes.Khttp
import at.ralravex.handycubes.R
import at.ralravex.handycubes.base.DataObject
import at.ralravex.handycubes.base.DataObject.Property
import at.ralravex.handycubes.base.RemoteLog
import at.ralravex.handycubes.utils.getUnixFromEmail
import at.ralravex.handycubes.utils.userThread
import org.jetbrains.anko.runOnUiThread
import org.json.JSONArray
import org.json.JSONObject

/**
 * The list is its own data store: worker threads load pages, and the rows and screen updates are
 * sent back through runOnUiThread.
 */
open class EmailList(val ctx : Context, private val activity: Activity) : ArrayList<EmailListItem>()  {
    /**
     * Index of the last page loaded; it is 0 after refresh and after the first page.
     */
    var page: Int = 0
    /**
     * Written only inside the worker blocks of the two loaders, true while a fetch and parse are
     * running.
     */
    var isLoading: Boolean = false
    var pageSize : Int = 20
    /**
     * Sent with every inbox request alongside pageSize.
     */
    var maximumResultRows : Int = 500
    /**
     * These overrides only forward to ArrayList and change no behaviour.
     */
    override fun contains(element: EmailListItem): Boolean {
        return super.contains(element)
    }

    override fun indexOf(element: EmailListItem): Int {
        return super.indexOf(element)
    }

    override fun lastIndexOf(element: EmailListItem): Int {
        return super.lastIndexOf(element)
    }

    override fun remove(element: EmailListItem): Boolean {
        return super.remove(element)
    }

    override fun removeAt(index: Int): EmailListItem {
        return super.removeAt(index)
    }

    override val size: Int
        get() = super.size

    fun refresh() {
        // Empties the list on the caller's (UI) thread, which then tells the adapter, and restarts
        // at page 0, so the first page is fetched from scratch rather than appended to old rows.
        removeAll(this)
        page = 0
        // The swipe indicator and loading view are hidden once loadFirstPage returns, whether or
        // not a page was parsed.
        userThread(true, false, null,"loadFirstPage", 0) {
            loadFirstPage()
            ctx.runOnUiThread {
                activity.findViewById<SwipeRefreshLayout>(R.id.swiperefresh).isRefreshing = false
                activity.findViewById<ConstraintLayout>(R.id.loading).visibility = ConstraintLayout.INVISIBLE
            }
        }
    }

    fun loadFirstPage() {
        // Written inside the worker block and read after the fetch in that same block.
        var success = false
        userThread(true, false, null,"loadFirstPage", 0) {
            isLoading = true
            // Page 0 with pageSize rows; maximumResultRows is also sent with the request.
            var data = Khttp.inbox(ctx, 0, pageSize, maximumResultRows)
            // A null reply or a failed parse leaves success false, so the adapter is not notified
            // and the loading view stays visible.
            if (data != null && parseData(data)) {
                success = true
            }
            isLoading = false
            if (success) {
                ctx.runOnUiThread {
                    activity.findViewById<RecyclerView>(R.id.inbox_recycler).adapter?.notifyDataSetChanged()
                    activity.findViewById<ConstraintLayout>(R.id.loading).visibility = ConstraintLayout.INVISIBLE
                }
            }
        }
    }
    fun loadNextPage() {
        var success = false
        userThread(true, false, null,"loadNextPage", 0) {
            isLoading = true
            // Example: with page 0 loaded this asks for page 1, and page becomes 1 only if
            // parseData returns true.
            var data = Khttp.inbox(ctx, page + 1, pageSize, maximumResultRows)
            if (data != null && parseData(data)) {
                page++
                success = true
            }
            isLoading = false
            // The bottom progress view is hidden on both success and failure.
            ctx.runOnUiThread {
                activity.findViewById<ConstraintLayout>(R.id.inbox_recycler_progress).visibility =
                ConstraintLayout.INVISIBLE
            }
            if (success) {
                ctx.runOnUiThread {
                    // parseData queued its addAll on the UI thread before this runs, and post
                    // defers the notify further, so the adapter is told after the new rows are in.
                    activity.findViewById<RecyclerView>(R.id.inbox_recycler)
                        .post {
                            activity.findViewById<RecyclerView>(R.id.inbox_recycler).adapter?.notifyDataSetChanged()
                        }
                }
            }
        }
    }

    /**
     * The first element must hold LastPage, and the last element with Rows supplies the items. A
     * missing key or wrong type throws, is logged, and returns false, and no row is added. The rows
     * are added on the UI thread, where the adapter reads them.
     */
    fun parseData(data : org.json.JSONArray) : Boolean {
        val found = ArrayList<EmailListItem>()
        try {
            var theRows : org.json.JSONArray? = null
            val isLastPage = JSONObject(data.get(0).toString()).getBoolean("LastPage")
            for (i in 0 until data.length()) {
                val entry = data.getJSONObject(i)
                if (entry.has("Rows")) {
                    theRows = entry.get("Rows") as JSONArray
                }
            }
            // With no entry holding Rows nothing is added, yet true is returned, so loadNextPage
            // still advances page.
            if (theRows != null) {
                for (i in 0 until theRows.length()) {
                    val row = theRows.getJSONObject(i)
                    val temp = EmailListItem()
                    temp.ID = row.getLong("ID")
                    temp.subject = row.getString("Subject")
                    temp.sentTime = row.getString("SentTime")
                    // The key is the literal flattened name From.~DisplayName in each row object.
                    temp.from = row.getString("From.~DisplayName")
                    temp.attachmentCount = row.getInt("AttachmentCount")
                    temp.unRead = row.getBoolean("UnRead")
                    temp.reverseConnectionsCount = row.getInt("ReverseConnectionsCount")
                    temp.receivedTime = row.getString("ReceivedTime")
                    // receivedUnix is what EmailListFilterToday tests, so it must be derived from
                    // receivedTime here.
                    temp.receivedUnix = getUnixFromEmail(temp.receivedTime)
                    temp.bodyText = row.getString("BodyText")
                    // Rows collect in a local list first, so an exception partway through adds
                    // none of them.
                    found.add(temp)
                }
            }
            // The add is only queued, so true is returned before the rows actually appear in the
            // list.
            ctx.runOnUiThread { addAll(found) }
            return true
        }
        catch (ex:Exception) {
            RemoteLog.error(ctx, "Email.EmailListItem", "error in method parseData()", ex)
            return false
        }
    }
}

/**
 * Builds a DataObject for the email with this id, listing the top-level property names. From,
 * ReplyTo, Recipients, Attachments and ReverseConnectedObjects each also carry the nested names
 * beneath them.
 */
fun  getDataObjectforEmail(id:Long):DataObject{
    val dataobject = DataObject()
    dataobject.id=id
    dataobject.properties.add(Property("Label"))
    dataobject.properties.add(Property("BodyText"))
    dataobject.properties.add(Property("BodyHtml"))
    dataobject.properties.add(Property("BodyHtmlWithEmbeddedImages"))
    dataobject.properties.add(Property("Description"))
    dataobject.properties.add(Property("SentTime"))
    dataobject.properties.add(Property("ReceivedTime"))
    val from = Property("From")
    from.properties.add(Property("Email"))
    from.properties.add(Property("Name"))
    dataobject.properties.add(from)
    var replyto = Property("ReplyTo")
    replyto.properties.add(Property("Email"))
    replyto.properties.add(Property("Name"))
    dataobject.properties.add(replyto)
    var recipients = Property("Recipients")
    recipients.properties.add(Property("Email"))
    recipients.properties.add(Property("Name"))
    recipients.properties.add(Property("AddressType"))
    dataobject.properties.add(recipients)
    var attachments = Property("Attachments")
    // Attachment fields are dotted paths into the attached Document.
    attachments.properties.add(Property("Document.ID"))
    attachments.properties.add(Property("Document.Label"))
    attachments.properties.add(Property("Document.Extension"))
    attachments.properties.add(Property("Document.SizeKB"))
    dataobject.properties.add(attachments)
    var reverseconnections = Property("ReverseConnectedObjects")
    reverseconnections.properties.add(Property("ID"))
    reverseconnections.properties.add(Property("Type"))
    reverseconnections.properties.add(Property("TypeLabel"))
    reverseconnections.properties.add(Property("Label"))
    reverseconnections.properties.add(Property("Extension"))
    dataobject.properties.add(reverseconnections)
    return dataobject
}
