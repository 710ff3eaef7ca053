/*
 * On click, closes the given dialog, then in a background coroutine shows a loading overlay,
 * searches remote log entries for the "handyCubes" error key and opens a new dialog listing them
 * in a recycler. The overlay is hidden only when that result dialog is dismissed. Result rows are
 * mapped column by column into RemoteLog objects, and every view change is posted with
 * runOnUiThread.
 */
package at.ralravex.handycubes.base

import android.app.AlertDialog
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import at.ralravex.handycubes.Khttp
import at.ralravex.handycubes.R

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

import org.json.JSONArray

class CustomerLogListener(val menu: BaseStartListener, val dialog: AlertDialog) : View.OnClickListener
{
    override fun onClick(v: View) {

        dialog.dismiss()

        // async on GlobalScope runs this block on a background dispatcher, so the search below
        // stays off the UI thread; the returned Deferred is not kept.
        GlobalScope.async()
        {
            menu.base.runOnUiThread()
            {
                menu.base.findViewById<ConstraintLayout>(R.id.loading).visibility= View.VISIBLE
            }
            val search : Search= Search()
            search.queryFullName = "RalraVex.Data.Base.CustomerLogQuery"
            // Asks for 25 entries per page, at most 100 rows, newest client time stamp first.
            search.parameters.add(Search.Parameter("Pagesize",25))
            search.parameters.add(Search.Parameter("ErrorKey","handyCubes"))
            search.parameters.add(Search.Parameter("OrderBy","ClientTimeStamp desc"))
            search.parameters.add(Search.Parameter("MaximumResultRows",100))

            // The row loop below reads each of these seven names with getString, which throws if a
            // row lacks one.
            search.columns.add(Search.Column("ClientTimeStamp"));
            search.columns.add(Search.Column("ErrorKey"));
            search.columns.add(Search.Column("Message"));
            search.columns.add(Search.Column("Text"));
            search.columns.add(Search.Column("MachineName"));
            search.columns.add(Search.Column("User"));
            search.columns.add(Search.Column("Version"));

            val data = Khttp.search(menu.base,search)

            val logs : ArrayList<RemoteLog> = ArrayList<RemoteLog>()

            var rows : JSONArray? = null

            // With a null result nothing is parsed and the dialog still opens with an empty list.
            if (data!= null)
            {
                // the last result entry carrying "Rows" wins; opt gives null for one without it
                for (i in 0 until data.length())
                {
                    val the_json_obj = data.getJSONObject(i)
                    if (the_json_obj.opt("Rows") != null)
                    {
                        rows = the_json_obj.get("Rows") as JSONArray
                    }

                }

                // No entry with "Rows" leaves logs empty as well.
                if (rows != null)
                for (i in 0 until rows.length())
                {
                    val row = rows.getJSONObject(i);
                    val temp = RemoteLog()

                    temp.clientTimeStampString = row.getString("ClientTimeStamp");
                    temp.errorKey = row.getString("ErrorKey");
                    temp.message = row.getString("Message");
                    temp.text = row.getString("Text");
                    temp.machineName=row.getString("MachineName");
                    temp.user=row.getString("User");
                    temp.version=row.getString("Version");

                    logs.add(temp)
                }
            }

            // Only building happens here; create and show must run on the UI thread. The dismiss
            // listener is set before, so the dialog created there has it.
            val alert = AlertDialog.Builder(menu.base)
            alert.setView(R.layout.remotelog_dialog)


            // Hiding the overlay on dismiss keeps it up the whole time the list is shown, even
            // when the list is empty.
            alert.setOnDismissListener()
            {
                menu.base.runOnUiThread()
                {
                    menu.base.findViewById<ConstraintLayout>(R.id.loading).visibility= View.INVISIBLE
                }

            }

            menu.base.runOnUiThread()
            {
                val dialog = alert.create()
                dialog.show()

                // Looked up only after show, since the content view set with setView is inflated
                // when the dialog is shown.
                val remoteLogRecycler = dialog.findViewById<RecyclerView>(R.id.remotelogRecycler)

                remoteLogRecycler.layoutManager = LinearLayoutManager(menu.base)

                // The adapter receives the list in the order requested, newest first.
                remoteLogRecycler.adapter = RemoteLogAdapter(logs)
            }

        }
    }



}
