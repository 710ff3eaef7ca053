/*
 * Holds the items of the inbox RecyclerView and fills them from the EmailObject table. refresh
 * clears the list, then starts a background thread that calls loadFirstPage. loadFirstPage starts
 * another thread that runs loadRefIDs. The rows are added on the UI thread, and then the adapter
 * is notified.
 */
package at.ralravex.handycubes.email

import android.app.Activity
import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import at.ralravex.handycubes.BaseObject
import at.ralravex.handycubes.R
import at.ralravex.handycubes.getDatabase
import at.ralravex.handycubes.utils.userThread
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select

open class DraftList(val ctx: Context, private val activity : Activity) : ArrayList<EmailListItem>() {

    var Page : Int = 0
    /**
     * True only while loadRefIDs runs inside the thread started by loadFirstPage.
     */
    var isLoading = false
    var PageSize = 20
    var MaximumResultRows = 500

    override val size: Int
        get() {
            return super.size
        }

    override fun removeAt(index: Int): EmailListItem {
        return super.removeAt(index)
    }

    fun refresh() {
        // empties the list before reloading it, on the caller's (UI) thread, which then tells the
        // adapter
        this.removeAll(this)
        // Paging starts over at page 0 on every refresh.
        this.Page = 0
        userThread(true, name = "loadFirstPage") {
            this.loadFirstPage()
            // loadFirstPage returns as soon as it has started its own thread, so the spinner and
            // loading view can be reset before any rows are added.
            ctx.runOnUiThread {
                val v = activity.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
                v.isRefreshing = false
                val loadingview : ConstraintLayout = activity.findViewById(R.id.loading)
                loadingview.visibility = View.INVISIBLE
            }
        }
    }

    fun loadFirstPage(){
        var success = false
        userThread(true) {
            this.isLoading = true
            if (this.loadRefIDs(ctx)) {
                success = true
            }
            this.isLoading = false
            // success comes only from loadRefIDs, which always returns true, so this notify runs
            // even when the query failed and nothing was added.
            if (success) {
                ctx.runOnUiThread {
                    val v = activity.findViewById<RecyclerView>(R.id.inbox_recycler)
                    // The addAll was posted earlier from this same thread, so it runs first and
                    // the adapter sees the new rows.
                    v.adapter?.notifyDataSetChanged()
                    val loadingview : ConstraintLayout = activity.findViewById(R.id.loading)
                    loadingview.visibility = View.INVISIBLE
                }
            }
        }
    }

    fun loadNextPage() {}

    fun loadRefIDs(ctx:Context) : Boolean {
        var eo : List<EmailObject> = emptyList()
        var copy : MutableList<EmailObject> = mutableListOf()
        try {
            eo  = ctx.getDatabase().use {
                select("EmailObject")
                        .parseList(classParser<EmailObject>())
            }
        } catch(e : Exception) {
            // A failed query is only printed, eo stays empty, and the method still returns true.
            println(e)
        }
        // Every row of EmailObject is appended in one pass, with no page size applied, on the UI
        // thread where the adapter reads the list.
        val found = ArrayList<EmailListItem>()
        eo.forEach {
            found.add(
                    EmailListItem().also{item ->
                        item.ID = BaseObject.getID(ctx, it.refID)
                        item.subject = BaseObject.getLabel(ctx, it.refID)
                        item.bodyText = it.bodyText
                        item.unRead = false
                    })
        }
        ctx.runOnUiThread { addAll(found) }
        return true
    }
}
