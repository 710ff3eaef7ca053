/*
 * Searches contacts through a remote address query and lists the hits in a RecyclerView. onCreate
 * inflates the search layout into the container from Base, hides the spinner and the floating
 * button, and wires the SearchView. Each text change of three or more characters, and each submit,
 * builds a Search request, sends it with Khttp.search on a GlobalScope coroutine and hands the
 * JSON to parseSearch. parseSearch replaces searchList, and a UI-thread block then hides the
 * loading view and attaches a new adapter. The back button is overridden with an empty body, so it
 * does nothing here.
 */
package at.ralravex.handycubes.contact

import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView
import android.widget.Spinner
import at.ralravex.handycubes.Khttp
import at.ralravex.handycubes.R
import at.ralravex.handycubes.base.Base
import at.ralravex.handycubes.base.RemoteLog
import at.ralravex.handycubes.base.Search
import at.ralravex.handycubes.statusReport.StatusReportQR
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class ActivityContactSearch : Base() {
    /**
     * parseSearch replaces this reference instead of changing the list, so an adapter built
     * earlier keeps the older list object; that is why a new adapter is attached after each
     * search.
     */
    var searchList = mutableListOf<SearchQueryResult>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // inflate
        val inflater = LayoutInflater.from(this);
        // If the window has no view with this id, findViewById returns null and the cast to
        // ViewGroup throws.
        val childLayout = window.decorView.rootView.findViewById<ConstraintLayout>(R.id.inflateableView)
        inflater.inflate(R.layout.activity_status_report_search, childLayout as ViewGroup)

        // disable 2 view elements
        findViewById<Spinner>(R.id.spinner).visibility = View.INVISIBLE
        findViewById<FloatingActionButton>(R.id.floatingActionButton).visibility =
            View.INVISIBLE

        // initiate adapter new and empty
        findViewById<RecyclerView>(R.id.textView5).layoutManager =
            LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.textView5).adapter =
            ContactSearchAdapter(this, searchList)

        findViewById<SearchView>(R.id.searchView).queryHint = "Kontakt Suche..."
        findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(object :
            SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // The search runs only for three or more characters: "Ma" starts nothing, "Mai"
                // does. Each such keystroke starts its own request, and earlier requests are not
                // cancelled.
                if (newText.isNotEmpty() && newText.length > 2) {
                    // show loading view
                    findViewById<ConstraintLayout>(R.id.loading).visibility = View.VISIBLE

                    // queryFullName names the server query, the Label parameter carries the typed
                    // text, and the three columns are the fields parseSearch reads from each row.
                    val search = Search()

                    // set api full name
                    search.queryFullName = "RalraVex.Data.Crm.AddressQuery"

                    // set parameter
                    search.parameters.add(Search.Parameter("Label", newText))

                    // set columns
                    search.columns.add(Search.Column("ID"))
                    search.columns.add(Search.Column("Label"))
                    search.columns.add(Search.Column("AddressText"))


                    // GlobalScope is not bound to the activity, so the request can finish after
                    // the activity is gone. Views may only be touched on the main thread, hence
                    // runOnUiThread below.
                    GlobalScope.launch {
                        val result = parseSearch(Khttp.search(this@ActivityContactSearch, search))
                        // On failure searchList is unchanged, so the results already shown stay on
                        // screen.
                        if (result) {
                            // update recycleview
                            runOnUiThread {
                                findViewById<ConstraintLayout>(R.id.loading).visibility =
                                    View.INVISIBLE
                                // update recycleview
                                findViewById<RecyclerView>(R.id.textView5).adapter =
                                    ContactSearchAdapter(
                                        this@ActivityContactSearch,
                                        searchList
                                    )
                            }
                        } else {
                            // parsing failed

                            runOnUiThread {
                                findViewById<ConstraintLayout>(R.id.loading).visibility =
                                    View.INVISIBLE
                            }
                        }
                    }
                }

                // Returning false lets the SearchView carry out its default handling as well.
                return false
            }

            // Same request as onQueryTextChange, but without the three-character minimum.
            override fun onQueryTextSubmit(query: String): Boolean {
                // show loading view
                findViewById<ConstraintLayout>(R.id.loading).visibility = View.VISIBLE

                val search = Search()

                // set api full name
                search.queryFullName = "RalraVex.Data.Crm.AddressQuery"
                // set parameter
                search.parameters.add(Search.Parameter("Label", query))
                // set columns
                search.columns.add(Search.Column("ID"))
                search.columns.add(Search.Column("Label"))
                search.columns.add(Search.Column("AddressText"))


                GlobalScope.launch {
                    val result = parseSearch(Khttp.search(this@ActivityContactSearch, search))
                    if (result) {
                        // update recycleview
                        runOnUiThread {
                            findViewById<ConstraintLayout>(R.id.loading).visibility = View.INVISIBLE
                            // update recycleview
                            findViewById<RecyclerView>(R.id.textView5).adapter =
                                ContactSearchAdapter(
                                    this@ActivityContactSearch,
                                    searchList
                                )
                        }
                    } else {
                        // parsing failed
                        runOnUiThread {
                            findViewById<ConstraintLayout>(R.id.loading).visibility = View.INVISIBLE
                        }
                    }
                }

                return false
            }
        })

        // Opens the search field expanded instead of as an icon.
        findViewById<SearchView>(R.id.searchView).isIconified = false

        findViewById<FloatingActionButton>(R.id.floatingActionButton)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val intent = Intent(this@ActivityContactSearch, StatusReportQR::class.java)
                    startActivity(intent)
                }
            })
    }


    /**
     * parses search from API
     * @param data output of api search request
     * @return [Boolean] success or failed
     */
    fun parseSearch(data: JSONArray?): Boolean {
        val found = mutableListOf<SearchQueryResult>() // one list per answer: overlapping searches don't mix
        // parse output
        if (data != null) {
            try {
                // search for search results
                var results: JSONArray? = null
                // When more than one entry has "Rows", the last one wins. For
                // [{"Rows":[a]},{"Rows":[b]}], only b is parsed. opt returns null for a missing
                // key. A "Rows" value that is not an array makes the cast throw, so the method
                // returns false.
                for (i in 0 until data.length()) {
                    val entry: JSONObject = data.getJSONObject(i)

                    if (entry.opt("Rows") != null) {
                        results = entry.get("Rows") as JSONArray
                    }
                }

                // With no "Rows" entry, found stays empty and the method still returns true, which
                // clears the list on screen.
                if (results != null) {
                    // process the results
                    for (i in 0 until results.length()) {
                        // Each row needs "ID", "Label" and "AddressText"; a missing or mistyped
                        // field throws and searchList stays as it was.
                        val element: JSONObject = results.getJSONObject(i)
                        // get needed data
                        val ID = element.getLong("ID")
                        val Label = element.getString("Label")
                        val AddressText = element.getString("AddressText")

                        // add element to results
                        found.add(SearchQueryResult(ID, Label, AddressText))
                    }
                }

            } catch (ex: Exception) {
                // This return comes before the assignment to searchList, so any exception leaves
                // the earlier results in place.
                RemoteLog.error(
                    this, "StatusReportSearch.parseSearch", "error in method parseData()", ex
                )
                return false

            }
        }
        // A null data also reaches here, giving an empty list and true. The assignment runs on the
        // coroutine's thread, and the adapter that reads it is created afterwards on the UI
        // thread.
        searchList = found
        return true
    }

    /**
     * The empty body keeps the back button from closing this activity.
     */
    override fun onBackPressed() {
    }

    /**
     * One result row. ID is read with getLong, and label and addressText with getString.
     */
    class SearchQueryResult(
        val ID: Long,
        val label: String,
        val addressText: String
    )
}
