/*
 * Shows the diary report's activities as parent rows, each with child rows for its worker groups
 * followed by a note entry and an equipment entry. onCreateView builds the parent list once from
 * Diary.constructionDiaryReport, sorts it by name and hands it to
 * ConstructionDiaryActivitiesAdapter. The search view then swaps in a new adapter over that same
 * list, filtered on submit and unfiltered on a text change.
 */
package at.ralravex.handycubes.diary

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.SearchView

import at.ralravex.handycubes.Address
import at.ralravex.handycubes.R

private val View.gewerke_recyclerview: RecyclerView get() = findViewById(R.id.gewerke_recyclerview)
private val View.searchGewerke: SearchView get() = findViewById(R.id.searchGewerke)

class Gewerke : Fragment() {
    lateinit var mContext: Context


    // onAttach runs before onCreateView, so mContext is set by the time it is used there.
    override fun onAttach(context: Context) {
        super.onAttach(context)

        this.mContext = context
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreate(savedInstanceState)

        val gewerke = inflater.inflate(R.layout.diary_gewerke, container, false)


        gewerke.gewerke_recyclerview.layoutManager = LinearLayoutManager(mContext)
        gewerke.gewerke_recyclerview.addItemDecoration(DividerItemDecoration(mContext, LinearLayoutManager.VERTICAL))



        /* Collect parent items with their child items */
        val parentItems = mutableListOf<ParentItem>()

        // For an activity with two worker groups this yields four children: the two groups, then
        // Note carrying the description, then Equipment carrying the equipment text.
        for (activity in Diary.constructionDiaryReport.activities) {
            val childItems = mutableListOf<ChildItem>()

            for (workers in activity.workers) {
                val childItem = ChildItem(workers.label)
                childItem.workers = workers
                childItem.count = workers.numberOfWorkers

                childItems.add(childItem)
            }

            /* Add note and equipment */
            val noteItem = ChildItem("Note");
            noteItem.type = ChildItem.eType.note
            noteItem.note = activity.description
            childItems.add(noteItem)

            val equipmentItem = ChildItem("Equipment")
            equipmentItem.type = ChildItem.eType.equipment
            equipmentItem.note = activity.equipment
            childItems.add(equipmentItem)


            // The name joins the activity label and the city of its address with a newline, so
            // sorting orders by label first and a search also matches the city.
            val parentItem = ParentItem(activity.label + '\n' + Address.getAddress(mContext, activity.addressID).cityLabel, childItems)
            parentItem.activity = activity
            parentItems.add(parentItem)
        }

        gewerke.gewerke_recyclerview.adapter = ConstructionDiaryActivitiesAdapter(mContext, activity as Diary, parentItems.sortedBy { it.name })


        gewerke.searchGewerke.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {

                // Case-insensitive substring match on the name: a query of mal keeps a parent
                // named Maler followed by its city. A new adapter is built each time instead of
                // changing the current one.
                gewerke.gewerke_recyclerview.adapter = ConstructionDiaryActivitiesAdapter(mContext, activity as Diary, parentItems.filter { it.name.contains(query.toString(), true) }.sortedBy { it.name })

                return false
            }

            // Every text change, including each typed character, resets the list to all parents,
            // so the filter only holds until the query is edited; an empty query also hides the
            // keyboard.
            override fun onQueryTextChange(newText: String): Boolean {
                if (newText.isEmpty())
                    activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                gewerke.gewerke_recyclerview.adapter = ConstructionDiaryActivitiesAdapter(mContext, activity as Diary, parentItems.sortedBy { it.name })

                return false
            }

        })

        return gewerke
    }
}
