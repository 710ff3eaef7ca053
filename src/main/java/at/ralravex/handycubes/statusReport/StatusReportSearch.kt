/*
 * Lets the user look up records of a chosen kind by label and lists the matches. A spinner sets
 * the kind sent with each query. Every typed change or submit of the search field builds a query
 * and runs it through Khttp.search in a coroutine. Back on the UI thread, parseSearch fills
 * searchList from the answer and a fresh StatusReportSearchAdapter is put on the list. The loading
 * overlay is shown before each request and hidden when its answer returns, and a floating button
 * opens StatusReportQR.
 */
package at.ralravex.handycubes.statusReport

import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.SearchView
import android.widget.Spinner
import at.ralravex.handycubes.Khttp
import at.ralravex.handycubes.R
import at.ralravex.handycubes.base.Base
import at.ralravex.handycubes.base.RemoteLog
import at.ralravex.handycubes.base.Search
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray

class StatusReportSearch : Base() {

    /**
     * One match, holding the row's ID and Label values.
     */
    class SearchQueryResult(val id : Long, val label: String)

    /**
     * Replaced, not cleared, before each request and set by parseSearch; each adapter gets the
     * list object that is current when it is built.
     */
    var searchList : MutableList<SearchQueryResult> = mutableListOf()
    /**
     * The same instance is handed to every adapter this screen creates.
     */
    val statusReportEntry = StatusReportEntry()
    /**
     * Starts equal to the first spinner entry, so a search before any selection uses the first
     * kind.
     */
    var dataObjectType : String = "RalraVex.Data.Construction.ConstructionItem"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // insert the layout into the base layout
        val inflater = LayoutInflater.from(this)
        inflater.inflate(R.layout.activity_status_report_search, window.decorView.rootView.findViewById<ConstraintLayout>(R.id.inflateableView) as ViewGroup)

        // The two arrays are parallel: the spinner shows listOfItems and the selected position
        // indexes listOfTypes, so both need the same order and length, e.g. position 1 "Projekte"
        // sends "RalraVex.Data.Pms.Project".
        val listOfTypes = arrayOf("RalraVex.Data.Construction.ConstructionItem", "RalraVex.Data.Pms.Project", "RalraVex.Data.Crm.Customer", "RalraVex.Data.Wawi.ArticleOrder", "RalraVex.Data.Crm.Opportunity")
        val listOfItems = arrayOf("Module", "Projekte", "Kunden", "Aufträge", "Verkaufschance (Lead)")
        val arrayAdapter = ArrayAdapter(this, R.layout.spinner_item, listOfItems)
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        findViewById<Spinner>(R.id.spinner).adapter = arrayAdapter
        findViewById<Spinner>(R.id.spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                dataObjectType = listOfTypes[position]
            }

            // Nothing selected leaves the last chosen type in place.
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        findViewById<RecyclerView>(R.id.textView5).layoutManager = LinearLayoutManager(this)
        // Starts with the empty searchList, so the list is blank until a search succeeds.
        findViewById<RecyclerView>(R.id.textView5).adapter = StatusReportSearchAdapter(this, searchList, statusReportEntry)

        findViewById<SearchView>(R.id.searchView).queryHint = "Suche..."

        findViewById<SearchView>(R.id.searchView).setOnQueryTextListener( object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {

                // Empty text, as after clearing the field, sends no request and leaves the earlier
                // results on screen.
                if (newText.length > 0){

                    findViewById<ConstraintLayout>(R.id.loading).visibility = View.VISIBLE

                    searchList = mutableListOf()

                    val query = Search()
                    // The typed text goes as the Label parameter and the selected type as
                    // DataObjectType; the requested ID and Label columns are the keys parseSearch
                    // reads back.
                    query.queryFullName = "RalraVex.Data.Base.BaseObjectQuery"
                    query.parameters.add(Search.Parameter("Label", newText))
                    query.parameters.add(Search.Parameter("DataObjectType", dataObjectType))
                    query.columns.add(Search.Column("ID"))
                    query.columns.add(Search.Column("Label"))

                    GlobalScope.launch {
                        val jsonArr = Khttp.search(this@StatusReportSearch, query)

                        // GlobalScope.launch runs off the main thread, so the answer is parsed into
                        // searchList and shown on the UI thread, and only while the field still
                        // holds this text: an earlier search that answers late shows nothing.
                        runOnUiThread {
                            // The conditions short-circuit, so parseSearch runs only for a
                            // non-null answer to the current text; on a stale or failed answer
                            // only the loading overlay is hidden and the list shown stays as it
                            // was.
                            if (jsonArr != null && newText == findViewById<SearchView>(R.id.searchView).query.toString() && parseSearch(jsonArr)) {

                                findViewById<ConstraintLayout>(R.id.loading).visibility = View.INVISIBLE

                                findViewById<RecyclerView>(R.id.textView5).adapter = StatusReportSearchAdapter(
                                    this@StatusReportSearch,
                                    searchList,
                                    statusReportEntry
                                )
                            } else {
                                findViewById<ConstraintLayout>(R.id.loading).visibility = View.INVISIBLE

                            }
                        }
                    }
                }

                // Returning false leaves the SearchView's default handling in place.
                return false
            }

            // Builds the same query as onQueryTextChange from the submitted text and applies the
            // same check before showing the answer.
            override fun onQueryTextSubmit(query: String): Boolean {

                findViewById<ConstraintLayout>(R.id.loading).visibility = View.VISIBLE

                searchList = mutableListOf()

                val search = Search()
                search.queryFullName = "RalraVex.Data.Base.BaseObjectQuery"
                search.parameters.add(Search.Parameter("Label", query))
                search.parameters.add(Search.Parameter("DataObjectType", dataObjectType))
                search.columns.add(Search.Column("ID"))
                search.columns.add(Search.Column("Label"))

                GlobalScope.launch {
                    val jsonArr = Khttp.search(this@StatusReportSearch, search)

                    runOnUiThread {
                        if (jsonArr != null && query == findViewById<SearchView>(R.id.searchView).query.toString() && parseSearch(jsonArr)) {

                            findViewById<ConstraintLayout>(R.id.loading).visibility = View.INVISIBLE

                            findViewById<RecyclerView>(R.id.textView5).adapter = StatusReportSearchAdapter(
                            this@StatusReportSearch,
                            searchList,
                            statusReportEntry
                            )
                        } else {
                            findViewById<ConstraintLayout>(R.id.loading).visibility = View.INVISIBLE

                        }
                    }
                }

                // Returning false lets the SearchView also handle the submit in its default way.
                return false
            }

        })

        // Opens the search field expanded instead of as an icon, ready for typing.
        findViewById<SearchView>(R.id.searchView).isIconified = false

        findViewById<FloatingActionButton>(R.id.floatingActionButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                startActivity(Intent(this@StatusReportSearch, StatusReportQR::class.java))

            }
        })

    }

    /**
     * Replaces searchList by the rows of the last element carrying "Rows", e.g.
     * [{"Rows":[{"ID":5,"Label":"A"}]}] gives one result (5, "A"). It returns true even when no
     * rows are found, and false on any exception, leaving searchList as it was.
     */
    fun parseSearch(data: JSONArray): Boolean{
        try {
            val found = mutableListOf<SearchQueryResult>()
            var rows: JSONArray? = null
            // For an empty array the range 0..-1 is empty, so rows stays null, searchList becomes
            // empty and the method still returns true.
            for (i in 0 .. data.length() - 1){
                val current = data.getJSONObject(i)
                if (current.get("Rows") != null) {
                    // The cast throws if "Rows" is not an array, which the catch turns into false.
                    rows = current.get("Rows") as JSONArray
                }
            }

            if (rows != null) {
                for (j in 0..rows.length() - 1) {
                    val content = rows.getJSONObject(j)

                    // getLong and getString throw on a missing or unconvertible ID or Label, so
                    // one bad row discards the whole answer.
                    found.add(SearchQueryResult(content.getLong("ID"), content.getString("Label")))
                }

            }
            // searchList is replaced only after every row is parsed, so a failure midway never
            // leaves a partial list.
            searchList = found

            return true

        } catch (ex: Exception){
            // The failure is reported through RemoteLog; false makes the caller only hide the
            // loading overlay.
            RemoteLog.error(this@StatusReportSearch, "StatusReportSearch.parseSearch", "error in method parseData()", ex)
            return false
        }
    }

    // back navigation is disabled on this screen
    override fun onBackPressed() {
    }
}
