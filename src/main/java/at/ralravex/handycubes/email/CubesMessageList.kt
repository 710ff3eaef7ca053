/*
 * Holds the current user's message list as an ArrayList and fills it page by page from a remote
 * search. The init block sets up a single Search query. refresh resets that query to page 0 and
 * calls loadFirstPage, while loadNextPage moves the page forward before it queries. Both load
 * methods pass the returned JSON to parseData, which builds CubesMessageListItem objects and adds
 * them on the UI thread. The load methods then notify the inbox RecyclerView's adapter. isLoading
 * is true from the start of each request until parsing ends, so callers can check it before they
 * start another load.
 */
package at.ralravex.handycubes.email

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
import at.ralravex.handycubes.base.Session
import at.ralravex.handycubes.utils.getUnixFromEmail
import at.ralravex.handycubes.utils.userThread
import org.jetbrains.anko.runOnUiThread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Both constructor values are kept so that background loads can post work to the UI thread and
 * look up views by ID in the activity.
 */
class CubesMessageList(ctx: Context, activity: Activity): ArrayList<CubesMessageListItem>() {

    val ctx: Context = ctx
    private val activity: Activity = activity
    /**
     * Set and cleared inside the load methods; nothing in this class reads it, so it only guards a
     * load where a caller checks it first.
     */
    var isLoading: Boolean = false
    var s: Search = Search()

    init {
        s.queryFullName = "RalraVex.Data.Base.CubesMessageQuery"
        s.resultType = "RalraVex.Data.Base.CubesMessage"
        // The user filter takes Session.userId as it is when the list is constructed.
        s.parameters.add(Search.Parameter("UserIDs", listOf(Session.userId)))
        s.page = 0
        // Page 0 is the first page of 10 rows; loadNextPage adds one to page before each request.
        s.pageSize = 10
        s.maximumResultRows = 500
        s.columns.add(Search.Column("ID"))
        s.columns.add(Search.Column("Label"))
        s.columns.add(Search.Column("Description"))
        s.columns.add(Search.Column("UserCreated.Label"))
        s.columns.add(Search.Column("UserCreated.ID"))
        s.columns.add(Search.Column("DateCreated"))
        s.columns.add(Search.Column("AssignmentStatus", "System.Int32"))
        s.columns.add(Search.Column("ConnectionsCount"))
    }

    /**
     * The list is emptied on the caller's (UI) thread, which then tells the adapter. The loading
     * indicator is posted before loadFirstPage starts its own thread, so the post that hides it
     * when that load ends comes after it.
     */
    fun refresh() {
        this.removeAll(this)
        // With page reset to 0, the next loadNextPage call asks for page 1.
        s.page = 0
        userThread(true, name = "loadFirstPage") {
            ctx.runOnUiThread {
                val swipeRefreshLayout = activity.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
                swipeRefreshLayout.isRefreshing = false
                val loading = activity.findViewById<ConstraintLayout>(R.id.loading)
                loading.visibility = View.VISIBLE
            }
            this.loadFirstPage()
        }
    }

    /**
     * Asks for the page currently set in s without changing it, parses the result into this list,
     * and notifies the inbox adapter only if parsing succeeded.
     */
    fun loadFirstPage() {
        // Written in the background block and read in the UI-thread block posted afterwards from
        // that same block, so that block sees the parse result.
        var success = false
        userThread(true, name = "loadFirstPage") {
            isLoading = true
            val data = Khttp.search(ctx, s)
            if (data != null) {
                success = parseData(data)
            }
            isLoading = false
            ctx.runOnUiThread {
                if (success) {
                    val rv = activity.findViewById<RecyclerView>(R.id.inbox_recycler)
                    rv.adapter?.notifyDataSetChanged()
                }
                // The loading indicator is hidden whether or not the page loaded.
                val loading = activity.findViewById<ConstraintLayout>(R.id.loading)
                loading.visibility = View.INVISIBLE
            }
        }
    }

    fun loadNextPage() {
        var success = false
        userThread(true, name = "loadNextPage") {
            isLoading = true
            // The first call after refresh asks for page 1, the second for page 2, and so on.
            s.page += 1
            val data = Khttp.search(ctx, s)
            if (data != null) {
                if (this.parseData(data)) {
                    success = true
                }
            }
            isLoading = false
            ctx.runOnUiThread {
                // Hides the inbox_recycler_progress view, not the loading view that loadFirstPage
                // hides, whether or not the page loaded.
                val loading = activity.findViewById<ConstraintLayout>(R.id.inbox_recycler_progress)
                loading.visibility = View.INVISIBLE
            }
            if (success) {
                ctx.runOnUiThread {
                    val rv = activity.findViewById<RecyclerView>(R.id.inbox_recycler)
                    // The adapter is notified from the UI thread after the adds that parseData
                    // queued earlier, and rv.post defers it once more to a later pass of the
                    // message queue.
                    rv.post {
                        activity.findViewById<RecyclerView>(R.id.inbox_recycler)
                                .adapter?.notifyDataSetChanged()
                    }

                }
            }
        }
    }

    /**
     * Expects the first array element to carry a LastPage flag and an element to hold a Rows
     * array. Returns true when all rows are read, and false after logging any exception, such as
     * an empty array, where get(0) throws.
     */
    fun parseData(data: JSONArray) : Boolean {
        try {
            val jo = JSONObject(data.get(0).toString())
            val lastPage = jo.getBoolean("LastPage")

            var rows: JSONArray? = null
            // If several elements carry Rows, the last one found is used.
            for (i in 0 until data.length()) {
                val o = data.getJSONObject(i)
                if (o.get("Rows") != null) {
                    rows = o.get("Rows") as JSONArray
                }
            }
            if (rows != null) {
                for (i in 0 until rows.length()) {
                    val j = rows.getJSONObject(i)
                    val temp = CubesMessageListItem()
                    temp.ID = j.getLong("ID")
                    temp.label = j.getString("Label")
                    temp.description = j.getString("Description")
                    temp.userCreated = j.getString("UserCreated.Label")
                    temp.userCreatedID = j.getLong("UserCreated.ID")
                    temp.dateCreated = getUnixFromEmail(j.getString("DateCreated"))
                    // An item counts as read unless its status text contains "ungelesen", ignoring
                    // case; "Ungelesen" gives read = false.
                    temp.read = !(j.getString("AssignmentStatus").contains("ungelesen", true))
                    temp.connectionsCount = j.getInt("ConnectionsCount")
                    // Items added before an exception stay in the list even though false is
                    // returned. They are added on the UI thread, where the adapter reads the list.
                    ctx.runOnUiThread { this@CubesMessageList.add(temp) }
                }
            }
            return true
        } catch (ex: Exception) {
            RemoteLog.error(ctx, "Email.CubesMessageList", "error in method parseData()", ex)
        }
        return false
    }

}
