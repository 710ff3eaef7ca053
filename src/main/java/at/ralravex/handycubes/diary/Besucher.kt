/*
 * Lists the visitors of the report held in Diary.constructionDiaryReport in a vertical
 * RecyclerView with divider lines between rows. mContext is set in onAttach, before onCreateView
 * uses it for the layout manager, the adapter and the dividers.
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
import at.ralravex.handycubes.R

class Besucher : Fragment() {

    lateinit var mContext: Context

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        super.onCreate(savedInstanceState)

        val visitorView = inflater.inflate(R.layout.diary_besucher, container, false)
        visitorView.findViewById<RecyclerView>(R.id.besucher_recycler).layoutManager = LinearLayoutManager(mContext)
        // The hosting activity must be a Diary; the adapter gets the report's visitors list
        // itself.
        visitorView.findViewById<RecyclerView>(R.id.besucher_recycler).adapter =
                DiaryVisitorAdapter(mContext, activity as Diary, Diary.constructionDiaryReport.visitors )

        visitorView.findViewById<RecyclerView>(R.id.besucher_recycler).addItemDecoration(DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL))
        return visitorView
    }


}
