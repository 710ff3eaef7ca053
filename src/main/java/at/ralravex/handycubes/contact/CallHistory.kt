/*
 * Shows the signed-in user's most recent phone calls in a list. onCreate places the screen's
 * layout into a container found in the window, then sets up the toolbar and the list. It then runs
 * getdata in a background coroutine. getdata sends one Search through Khttp and turns each
 * returned row into a PhoneCallObjectAdapter. The resulting list is handed to CallHistoryAdapter
 * on the UI thread. The toolbar's home button opens the navigation drawer instead of going back.
 */
package at.ralravex.handycubes.contact

import android.content.Context
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.NavigationView
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.ViewGroup
import at.ralravex.handycubes.Khttp
import at.ralravex.handycubes.R
import at.ralravex.handycubes.base.Base
import at.ralravex.handycubes.base.RemoteLog
import at.ralravex.handycubes.base.Search
import at.ralravex.handycubes.base.Session
import at.ralravex.handycubes.utils.getUnixFromPhoneCallDate
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray

class CallHistory : Base(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)



        val inflater = LayoutInflater.from(this)
        val rootView = window.decorView.rootView

        // The cast throws if no view with id inflateableView is in the window, so that container
        // has to exist once super.onCreate has returned.
        val v =  rootView.findViewById<ConstraintLayout>(R.id.inflateableView)
        inflater.inflate(R.layout.activity_call_history, v as ViewGroup)

        setSupportActionBar(findViewById<Toolbar>(R.id.call_history_toolbar))
        supportActionBar!!.title = "letzte Anrufe"
        supportActionBar!!.setDisplayHomeAsUpEnabled(true);
        supportActionBar!!.setHomeButtonEnabled(true);
        // The up indicator is swapped for a menu icon because the home button opens the drawer, as
        // handled in onOptionsItemSelected.
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.menu_white)

        findViewById<RecyclerView>(R.id.call_history_recycler).layoutManager = LinearLayoutManager(this) // set LayoutManager to RecyclerView
        val dividerItemDecoration = DividerItemDecoration(
                this,
                DividerItemDecoration.VERTICAL
        )
        findViewById<RecyclerView>(R.id.call_history_recycler).addItemDecoration(dividerItemDecoration)
        // The list is loaded once here, off the main thread, and handed to the adapter, so it does
        // not refresh while the activity stays alive.
        GlobalScope.launch {
            val array = getdata(this@CallHistory)
            // Views may only be changed on the main thread, so the adapter is set through
            // runOnUiThread after the background query returns.
            runOnUiThread { findViewById<RecyclerView>(R.id.call_history_recycler).adapter = CallHistoryAdapter(array, this@CallHistory) }
        }

    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home ->{
                // The drawer is opened only when it is closed; a tap while it is already open does
                // nothing.
                if(!findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(findViewById<NavigationView>(R.id.nav_view))){
                    findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(findViewById<NavigationView>(R.id.nav_view), true)
                }


                return true
            }
        }
        // Every item, whether handled or not, is reported as consumed.
        return true
    }
    /**
     * Blocks while the search runs, so it must not be called on the main thread. It returns an
     * empty list when the search gives null or no Rows. On a parse error it returns the calls that
     * were parsed before the error.
     */
    fun getdata(ctx: Context):List<PhoneCallObjectAdapter>{
        var ret = ArrayList<PhoneCallObjectAdapter>()

        var search: Search = Search()
        search.queryFullName = "RalraVex.Data.Crm.PhoneCallQuery"
        // Both limits are 50, so at most 50 calls for the current Session.userId come back, newest
        // first because of the OrderBy parameter.
        search.pageSize = 50
        search.maximumResultRows = 50

        search.parameters.add(Search.Parameter("CubeUser", Session.userId))
        search.parameters.add(Search.Parameter("OrderBy", "StartTime desc"))

        search.columns.add(Search.Column("CallType"))
        search.columns.add(Search.Column("Caller.Label"))
        search.columns.add(Search.Column("Receiver.Label"))

        // Only EndTime is given the System.Int64 type, but both times are still read as strings
        // and converted by getUnixFromPhoneCallDate.
        search.columns.add(Search.Column("EndTime", "System.Int64"))
        search.columns.add(Search.Column("StartTime"))
        search.columns.add(Search.Column("PhoneNumber"))
        val res =  Khttp.search(ctx, search)
        var rows : JSONArray? = null
        try {
            if(res != null) {
                for (i in 0 until res.length()) {
                    val resp = res.getJSONObject(i)
                    // An object without "Rows" is skipped. If several objects carry "Rows", the
                    // last one wins.
                    if(resp.opt("Rows") != null){
                        rows = resp.get("Rows") as JSONArray
                    }
                }

                if(rows != null) {
                    for (i in 0 until rows.length()) {
                        var row = rows.getJSONObject(i)
                        var call = PhoneCallObjectAdapter()
                        // getString throws if a column is missing from the row, which ends the
                        // loop in the catch below. A JSON null comes back as the text "null",
                        // which the adapter later replaces.
                        call.callType = row.getString("CallType")
                        call.caller = row.getString("Caller.Label")
                        call.receiver = row.getString("Receiver.Label")
                        call.endTime = getUnixFromPhoneCallDate(row.getString("EndTime"))
                        call.startTime = getUnixFromPhoneCallDate(row.getString("StartTime"))
                        call.phoneNumber = row.getString("PhoneNumber")

                        ret.add(call)
                    }
                }

            }
        }catch (e : Exception){
            // The error is logged and swallowed, so the caller only sees a shorter or empty list.
            RemoteLog.error(ctx, "CAllHistory.getdata", "error in while parsing result", e)
        }
        return ret
    }
}
