/*
 * Builds a paged list of objects linked to a source object by running a server search and turning
 * the search's JSON rows into ConnectedObject items. refresh empties the list and loads again,
 * loadFirstPage fetches without setting a page number, and loadNextPage asks for the page after
 * Page. loadNextPage moves Page forward only when parseData succeeds. parseData creates the items
 * and queues each add on the UI thread, and the loaders then queue the adapter refresh after those
 * adds.
 */
package at.ralravex.handycubes.base

import android.app.Activity
import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import at.ralravex.handycubes.Khttp
import at.ralravex.handycubes.R
import at.ralravex.handycubes.utils.userThread
import org.jetbrains.anko.runOnUiThread
import org.json.JSONArray
import org.json.JSONObject

/**
 * List of ConnectedObject filled page by page from the ConnectionQuery search. Loads run on
 * background threads through userThread; the rows and view updates are sent back to the UI thread.
 */
class ConnectedObjectList(val ctx: Context, private val activity: Activity):ArrayList<ConnectedObject>() {

    /**
     * Number of the last page loaded: loadNextPage requests Page + 1, and refresh sets it back to
     * 0.
     */
    public var Page: Int = 0
    public var SourceID:Long = 0
    /**
     * True from the start of a search until its result has been parsed, on both load paths.
     */
    public var isLoading = false
    public var TypeName = ""
    /**
     * Sent on every load, together with MaximumResultRows, as the Pagesize and MaximumResultRows
     * search parameters.
     */
    public var PageSize = 20
    public var MaximumResultRows = 500

    override val size: Int
        get() = super.size

    fun refresh(){

        // The list is cleared on the caller's (UI) thread, which then tells the adapter; loadFirstPage
        // starts its own thread. The refresh spinner is hidden without waiting for the new rows.
        this.removeAll(this)
        // Back to 0 so the next loadNextPage asks for page 1 again.
        Page = 0
        userThread(true, name = "loadFirstPage") {
            loadFirstPage()

            ctx.runOnUiThread {
                val view = activity.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
                view.isRefreshing = false
            }
        }
    }

    fun loadFirstPage(wait: Boolean = false){

        // Set inside the thread lambda. Without wait the outer method returns before the search completes.
        var success = false

        userThread(true, name = "loadFirstPage", wait = wait) {
            this.isLoading = true

            var s = Search()
            s.queryFullName = "RalraVex.Data.Base.ConnectionQuery"
            s.parameters.add(Search.Parameter( "SourceID", this.SourceID))
            s.parameters.add(Search.Parameter( "TargetObjectNamespace", this.TypeName))
            s.parameters.add(Search.Parameter( "Pagesize", this.PageSize))
            s.parameters.add(Search.Parameter( "MaximumResultRows", this.MaximumResultRows))
            // parseData reads these column names back as row keys, so both loaders and parseData
            // must use the same six names.
            s.columns.add(Search.Column( "TargetObject.ID"))
            s.columns.add(Search.Column( "TargetObject.Label"))
            s.columns.add(Search.Column( "TargetObject.DataObjectType"))
            s.columns.add(Search.Column( "TargetObject.TypeLabel"))
            s.columns.add(Search.Column( "TargetObject.SizeKB"))
            s.columns.add(Search.Column( "TargetObject.Extension"))

            val data = Khttp.search(ctx, s)
            if (data != null) {
                if (this.parseData(data)) {
                    success = true
                }
            }

            this.isLoading = false

            // The adapter is told only when the result parsed. Anko's runOnUiThread queues this
            // after the row adds that parseData posted from the same thread, so the rows are in
            // the list when it runs.
            if (success) {
                ctx.runOnUiThread {
                    val view = activity.findViewById<RecyclerView>(R.id.inbox_recycler)
                    val a = view.adapter
                    if (a != null) {
                        a.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    fun loadNextPage(){

        var success = false

        userThread(true, name = "loadNextPage") {

            this.isLoading = true

            var s = Search()
            s.queryFullName = "RalraVex.Data.Base.ConnectionQuery"
            // Asks for the page after the last one loaded. With Page 2 the request is for page 3,
            // and Page becomes 3 only if parseData succeeds, so a failed load asks for page 3
            // again next time.
            s.page = Page + 1
            s.parameters.add(Search.Parameter( "SourceID", SourceID))
            s.parameters.add(Search.Parameter( "TargetObjectNamespace", TypeName))
            s.parameters.add(Search.Parameter( "Pagesize", PageSize))
            s.parameters.add(Search.Parameter( "MaximumResultRows", MaximumResultRows))
            s.columns.add(Search.Column( "TargetObject.ID"))
            s.columns.add(Search.Column( "TargetObject.Label"))
            s.columns.add(Search.Column( "TargetObject.DataObjectType"))
            s.columns.add(Search.Column( "TargetObject.TypeLabel"))
            s.columns.add(Search.Column( "TargetObject.SizeKB"))
            s.columns.add(Search.Column( "TargetObject.Extension"))

            val data = Khttp.search(ctx, s)
            if (data != null) {
                if (this.parseData(data)) {
                    Page = Page + 1
                    success = true
                }
            }

            this.isLoading = false

            // The bottom progress view is hidden after every attempt, whether or not it succeeded.
            ctx.runOnUiThread {
                val view = activity.findViewById<ConstraintLayout>(R.id.inbox_recycler_progress)
                view.visibility = View.INVISIBLE
            }

            if (success) {
                ctx.runOnUiThread {
                    // Posted through the RecyclerView so that notifyDataSetChanged runs in a later
                    // UI message than this one.
                    activity.findViewById<RecyclerView>(R.id.inbox_recycler).post(java.lang.Runnable {
                        val view = activity.findViewById<RecyclerView>(R.id.inbox_recycler)
                        val a = view.adapter
                        if (a != null) {
                            a.notifyDataSetChanged()
                        }
                    })
                }
            }
        }
    }

    fun parseData(data: JSONArray): Boolean {

        try{

            // An empty array makes get(0) throw, and a first element without a boolean LastPage
            // makes getBoolean throw. Both cases end in the catch and return false.
            val first = JSONObject(data.get(0).toString())
            val lastPage = first.getBoolean("LastPage")

            var payload: JSONArray? = null

            var length = data.length()
            var y = 0
            // An element without a Rows key is skipped (opt gives null). Only the last element's
            // Rows are used.
            while (y < length) {
                var ds_part = data.getJSONObject(y)
                if(ds_part.opt("Rows")!=null){
                    payload = ds_part.get("Rows") as JSONArray
                }
                ++y
            }

            // If no element had Rows, nothing is added but true is still returned, so loadNextPage
            // still advances Page.
            if(payload !=null) {

                var length = payload.length()
                var y = 0
                while (y < length) {
                    var row = payload.getJSONObject(y)

                    var temp = ConnectedObject()

                    temp.ID = row.getLong("TargetObject.ID")
                    temp.label = row.getString("TargetObject.Label")
                    temp.typeLabel = row.getString("TargetObject.TypeLabel")
                    temp.type = row.getString("TargetObject.DataObjectType")

                    // getString reads a JSON null back as the text "null", so a null SizeKB
                    // becomes 0 and a null Extension becomes an empty string.
                    temp.size = if (row.getString("TargetObject.SizeKB") == "null") 0 else row.getLong("TargetObject.SizeKB")
                    temp.extension = if (row.getString("TargetObject.Extension") == "null") "" else  row.getString("TargetObject.Extension")

                    // Appends after existing items, on the UI thread that the adapter reads the list
                    // on. Earlier pages are kept.
                    ctx.runOnUiThread { this@ConnectedObjectList.add( temp) }

                    ++y
                }
            }

            return  true
        }catch (e: Exception){
            // Logs the error and reports failure, so the callers neither notify the adapter nor
            // advance Page.
            RemoteLog.error(ctx, "ConnectedObjectList", "error in method parseData()", e)
            return false;
        }
    }
}
