/*
 * Loads the current user's sent emails page by page from a remote search and holds them as the
 * list a RecyclerView adapter reads. One Search object built in init is reused by every load, and
 * only its page number changes. Each load runs on a userThread: parseData turns the JSON reply
 * into items and adds them on the UI thread, and the adapter is then notified. The activity's
 * layout must contain the swiperefresh, inbox_recycler and inbox_recycler_progress views.
 */
package at.ralravex.handycubes.email

import android.app.Activity
import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import at.ralravex.handycubes.Khttp
import at.ralravex.handycubes.R
import at.ralravex.handycubes.base.RemoteLog
import at.ralravex.handycubes.base.Search
import at.ralravex.handycubes.base.Session
import at.ralravex.handycubes.utils.getUnixFromEmail
import at.ralravex.handycubes.utils.userThread
import org.jetbrains.anko.runOnUiThread
import org.json.JSONArray
import org.json.JSONObject

open class EmailSentList(val ctx: Context, private val activity: Activity) : ArrayList<EmailListItem>() {

    /**
     * True from the start of a search until its reply has been parsed; it is written on the load's
     * background thread.
     */
    var isLoading = false
    var s = Search()

    init {
        // now get the search oblect
        s.queryFullName = "RalraVex.Data.EMail.EMailMessageQuery"
        s.parameters.add(Search.Parameter("UserCreatedID", Session.userId))
        // Only messages whose status is one of these two values are requested.
        var statuslist: Array<Int> = arrayOf(EmailObject.eMessageStatus.Sent.i, EmailObject.eMessageStatus.SentOrReceived.i)
        s.parameters.add(Search.Parameter("MessageStatuse", statuslist))

        // Each column name is a key that parseData reads from every row, so changing one means
        // changing both places.
        s.columns.add(Search.Column("ID","System.Int64"))
        s.columns.add(Search.Column("Subject","System.String"))
        s.columns.add(Search.Column("SentTime","System.DateTime"))
        s.columns.add(Search.Column("From.~DisplayName","System.Int64"))
        s.columns.add(Search.Column("AttachmentCount","System.Int32"))
        s.columns.add(Search.Column("UnRead","System.Boolean"))
        s.columns.add(Search.Column("ReverseConnectionsCount","System.Int32"))
        s.columns.add(Search.Column("ReceivedTime","System.DateTime"))
        s.columns.add(Search.Column("BodyText","System.String"))

        // These are starting values: refresh resets page to 0, and loadNextPage increments it
        // before each request.
        s.page = 0
        s.pageSize = 10
        s.maximumResultRows = 500
    }

    // helper funktions
    override val size: Int
        get() {
            return super.size
        }

    /**
     * size and removeAt only delegate to ArrayList and add no behavior.
     */
    override fun removeAt(i:Int):EmailListItem{
        return super.removeAt(i)
    }

    // Loading Funktions
    fun refresh() {
        // Emptied on the caller's (UI) thread, which then tells the adapter.
        removeAll(this)
        // The Search object keeps its page across calls, so it is reset here before the first page
        // is fetched again.
        s.page = 0
        userThread(name = "loadFirstPage") {
            loadFirstPage()
            ctx.runOnUiThread {
                activity.findViewById<SwipeRefreshLayout>(R.id.swiperefresh).isRefreshing = false
            }
        }
    }

    fun loadFirstPage() {
        var success = false
        userThread(name = "loadFirstPage") {
            isLoading = true
            val data = Khttp.search(ctx, s)
            if (data != null) {
                if (parseData(data)) success = true
            }
            isLoading = false
            // alles erledigt
            if (success) {
                // This is queued after the addAll that parseData posted from this same thread, so
                // the adapter is notified once the new rows are in the list.
                ctx.runOnUiThread {
                    val adapter = activity.findViewById<RecyclerView>(R.id.inbox_recycler).adapter
                    adapter?.notifyDataSetChanged()
                }
            }
        }
    }

    fun loadNextPage() {
        var success = false
        userThread(name = "loadNextPage") {
            isLoading = true
            // The page is incremented before the request, so the first call after a refresh asks
            // for page 1.
            s.page++
            val data = Khttp.search(ctx, s)
            if (data != null) {
                if (parseData(data)) {
                    success = true
                }
            }
            isLoading = false

            // The progress view is hidden whether or not the page loaded.
            ctx.runOnUiThread {
                activity.findViewById<ConstraintLayout>(R.id.inbox_recycler_progress).visibility = ConstraintLayout.INVISIBLE

            }

            if (success) {
                ctx.runOnUiThread {
                    // The adapter refresh is queued on the RecyclerView, behind parseData's
                    // addAll.
                    activity.findViewById<RecyclerView>(R.id.inbox_recycler).post(Runnable {
                        val adapter = activity.findViewById<RecyclerView>(R.id.inbox_recycler).adapter
                        adapter?.notifyDataSetChanged()
                    })
                }
            }
        }
    }

    fun parseData(data: JSONArray):Boolean {
        val found = ArrayList<EmailListItem>()
        try {
            // The last element holding Rows is used. Any JSON error is logged and returns false,
            // and no row is added. The rows are added on the UI thread, where the adapter reads them.
            val hasMore: Boolean = !JSONObject(data.get(0).toString()).getBoolean("LastPage")
            var rows: JSONArray?=null
            for (i in 0 until data.length()){
                val entry = data.getJSONObject(i)
                if (entry.has("Rows"))  rows = entry.get("Rows") as JSONArray
            }
            // With no Rows element, found stays empty and the method still returns true, so the
            // caller notifies the adapter with no new items.
            if (rows != null) {
                for (i in 0 until rows.length()) {
                    var row = rows.getJSONObject(i)
                    var temp = EmailListItem()
                    temp.ID = row.getLong("ID")
                    temp.subject = row.getString("Subject")
                    temp.sentTime = row.getString("SentTime")
                    temp.from = row.getString("From.~DisplayName")
                    temp.attachmentCount = row.getInt("AttachmentCount")
                    temp.unRead = row.getBoolean("UnRead")
                    temp.reverseConnectionsCount = row.getInt("ReverseConnectionsCount")
                    temp.receivedTime = row.getString("ReceivedTime")
                    // Times that read as the string "null" count as missing. Example: a null
                    // ReceivedTime with a SentTime set gives SentTime's Unix value, and if both
                    // are null the result is 0.
                    temp.receivedUnix = if (temp.receivedTime != "null") getUnixFromEmail(temp.receivedTime) else if (temp.sentTime != "null") getUnixFromEmail(temp.sentTime) else 0
                    temp.bodyText = row.getString("BodyText")
                    found.add(temp)
                }
            }
            ctx.runOnUiThread { addAll(found) }
            return true
        } catch (e: Exception) {
            RemoteLog.error(ctx, "Email.EmailSentItem", "error in method parseData()", e)
            return false
        }
    }
}
