/*
 * Keeps a paged list of message rows fetched by a remote search and feeds it to a RecyclerView
 * adapter. The constructor sets up the given Search with its paging limits and a column set,
 * chosen by whether the query name marks a cubes-message query. loadFirstPage and loadNextPage run
 * Khttp.search on a userThread and pass the JSON to parseData, which picks the matching row
 * mapping and queues each new ListItem onto the UI thread. The loaders then notify the adapter and
 * hide a progress view. refresh clears the list and resets s.page before reloading, and isLoading
 * is set while a fetch runs.
 */
package at.ralravex.handycubes.email2

import android.app.Activity
import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import at.ralravex.handycubes.Khttp
import at.ralravex.handycubes.R
import at.ralravex.handycubes.base.RemoteLog
import at.ralravex.handycubes.base.Search
import at.ralravex.handycubes.utils.getUnixFromEmail
import at.ralravex.handycubes.utils.userThread
import org.jetbrains.anko.runOnUiThread
import org.json.JSONArray
import org.json.JSONObject

/**
 * The list itself holds the loaded ListItems; parsing only adds to it through runOnUiThread, while
 * refresh clears it on the calling thread.
 */
class MessageList(val ctx: Context, private val activity: Activity, search: Search) : ArrayList<ListItem>() {
        /**
         * Replaced in init by the caller's Search, so the paging and column changes below apply to
         * that same object.
         */
        var s = Search()
        /**
         * Set by both loaders around their fetch and parse, on the background thread.
         */
        var isLoading = false
        var isCubesMessage = false

        init {
            this.s = search
            // For example, a query name ending in "CubesMessageQuery" selects the cubes column set
            // and parseDataCM.
            if (this.s.queryFullName.contains("CubesMessageQuery")) this.isCubesMessage = true
            // With page starting at 0 and size 20, the first load asks for page 0, and each
            // loadNextPage asks for the following page.
            this.s.maximumResultRows = 500
            this.s.pageSize = 20
            this.s.page = 0

            // Columns are appended to any the search already has, and their names must match the
            // keys the parse methods read.
            if (isCubesMessage) {
                this.s.columns.add(Search.Column("ID"))
                this.s.columns.add(Search.Column("Label"))
                this.s.columns.add(Search.Column("Description"))
                this.s.columns.add(Search.Column("UserCreated.Label"))
                this.s.columns.add(Search.Column("UserCreated.ID"))
                this.s.columns.add(Search.Column("DateCreated"))
                this.s.columns.add(Search.Column("AssignmentStatus","System.Int32"))
                this.s.columns.add(Search.Column("ConnectionsCount"))
            } else {
                this.s.columns.add(Search.Column("ID", "System.Int64"))
                this.s.columns.add(Search.Column("Subject", "System.String"))
                this.s.columns.add(Search.Column("SentTime", "System.DateTime"))
                this.s.columns.add(Search.Column("From.~DisplayName", "System.Int64"))
                this.s.columns.add(Search.Column("AttachmentCount", "System.Int32"))
                this.s.columns.add(Search.Column("UnRead", "System.Boolean"))
                this.s.columns.add(Search.Column("ReverseConnectionsCount", "System.Int32"))
                this.s.columns.add(Search.Column("ReceivedTime", "System.DateTime"))
                this.s.columns.add(Search.Column("SentTime", "System.DateTime"))
                this.s.columns.add(Search.Column("BodyText", "System.String"))
            }
        }


        /** Empties the list on the caller's (UI) thread, which then tells the adapter, and loads the first page again. */
        fun refresh() {
            // Resetting page to 0 makes the reload start from the first page again.
            this.clear()
            s.page = 0
            // Clears the swipe-refresh spinner on the UI thread once loadFirstPage has returned.
            userThread(true, name = "loadFirstPage") {
                loadFirstPage()
                ctx.runOnUiThread({
                    val swipeRefresh: SwipeRefreshLayout = activity.findViewById(R.id.swiperefresh)
                    swipeRefresh.isRefreshing = false
                })
            }
        }


        fun loadNextPage() {
            userThread(true, name = "loadNextPage") {
                var success = false
                isLoading = true
                // The page number is advanced before fetching and stays advanced even when the
                // fetch or parse fails.
                s.page = s.page + 1
                val data = Khttp.search(ctx, s)
                // A null response leaves success false, so the list and adapter stay untouched.
                if (data != null) success = parseData(data)
                isLoading = false
                // The bottom progress view is hidden whether or not the page loaded.
                ctx.runOnUiThread({ activity.findViewById<ConstraintLayout>(R.id.inbox_recycler_progress).visibility = View.INVISIBLE })
                if (success) {
                    ctx.runOnUiThread {
                        // View.post defers the notification to a later pass of the UI queue, after
                        // the additions parseData already queued there.
                        activity.findViewById<RecyclerView>(R.id.inbox_recycler).post {
                            activity.findViewById<RecyclerView>(R.id.inbox_recycler).adapter?.notifyDataSetChanged()
                        }
                    }
                }
            }
        }



        fun loadFirstPage() {
            userThread(true, name = "loadFirstPage") {
                var success = false
                isLoading = true
                // Uses the current s.page, which is 0 after construction or refresh.
                val data = Khttp.search(ctx, s)
                if (data != null) success = parseData(data)
                isLoading = false
                ctx.runOnUiThread {
                    if (success) activity.findViewById<RecyclerView>(R.id.inbox_recycler).adapter?.notifyDataSetChanged()
                    // The loading view is hidden whether or not the page loaded.
                    activity.findViewById<ConstraintLayout>(R.id.loading).visibility = View.INVISIBLE
                }
            }
        }



        /**
         * Returns false on any exception and true otherwise, including when no Rows array was
         * found.
         */
        fun parseData(data: JSONArray): Boolean {
            if (isCubesMessage) return parseDataCM(data) else
            {
                try {
                    // fails the parse when the response has no LastPage flag
                    JSONObject(data.get(0).toString()).getBoolean("LastPage")
                    var rows: JSONArray? = null
                    // JSONObject.get throws when a key is absent, so every element must carry
                    // Rows, and if several do, the last one's array is used.
                    for (i in 0 until data.length()) { val o = data.getJSONObject(i); if (o.get("Rows") != null) { rows = o.get("Rows") as JSONArray } }
                    if (rows != null) for (i in 0 until rows.length()) {
                        val o = rows.getJSONObject(i)
                        val temp = ListItem()
                        temp.ID = o.getLong("ID")
                        temp.Subject = o.getString("Subject")
                        temp.SentTime = o.getString("SentTime")
                        temp.From = o.getString("From.~DisplayName")
                        temp.AttachmentCount = o.getInt("AttachmentCount")
                        temp.UnRead = o.getBoolean("UnRead")
                        temp.ReverseConnectionsCount = o.getInt("ReverseConnectionsCount")
                        temp.ReceivedTime = o.getString("ReceivedTime")
                        temp.SentTime = o.getString("SentTime")
                        // getString yields "null" for a JSON null, so a missing ReceivedTime falls
                        // back to SentTime, and when both are null ReceivedUnix is 0.
                        temp.ReceivedUnix = if (temp.ReceivedTime != "null") getUnixFromEmail(temp.ReceivedTime) else if (temp.SentTime != "null") getUnixFromEmail(temp.SentTime) else 0
                        temp.BodyText = o.getString("BodyText")
                        // Added on the UI thread, where the adapter reads the list.
                        ctx.runOnUiThread { this@MessageList.add(temp) }
                    }
                } catch (e: Exception) { RemoteLog.error(ctx, "Email.MessageList", "error in method parseData()", e); return false }
            }
            return true
        }


        /**
         * Maps cubes-message columns onto ListItem fields: Label to Subject, Description to
         * BodyText, UserCreated.Label to From, ConnectionsCount to AttachmentCount.
         */
        fun parseDataCM(data: JSONArray): Boolean {
            try {
                // fails the parse when the response has no LastPage flag
                JSONObject(data.get(0).toString()).getBoolean("LastPage")
                var rows: JSONArray? = null
                for (i in 0 until data.length()) { val o = data.getJSONObject(i); if (o.get("Rows") != null) { rows = o.get("Rows") as JSONArray } }
                if (rows != null) for (i in 0 until rows.length()) {
                    val o = rows.getJSONObject(i)
                    val temp = ListItem()
                    temp.ID = o.getLong("ID")
                    temp.Subject = o.getString("Label")
                    temp.BodyText = o.getString("Description")
                    temp.From = o.getString("UserCreated.Label")
                    // Unlike parseData, there is no "null" fallback here, so a null DateCreated
                    // reaches getUnixFromEmail as the text "null".
                    temp.ReceivedUnix = getUnixFromEmail(o.getString("DateCreated"))
                    // Case-insensitive match, so a status of "Ungelesen" sets UnRead to true.
                    temp.UnRead = o.getString("AssignmentStatus").contains("ungelesen",true)
                    temp.AttachmentCount = o.getInt("ConnectionsCount")
                    ctx.runOnUiThread { this@MessageList.add(temp) }
                }
            } catch (e: Exception) { RemoteLog.error(ctx, "MessageList", "error in method parseData()", e); return false }
            return true
        }





    }
