/*
 * Sets up an activity built on Base: it inflates the checklist layout into Base's container view,
 * makes the checklist toolbar the action bar with up navigation enabled, and looks up the
 * checklist RecyclerView.
 */
package at.ralravex.handycubes.statusReport

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.ViewGroup
import at.ralravex.handycubes.R
import at.ralravex.handycubes.base.Base

class StatusReportCheckList : Base() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        val inflater = LayoutInflater.from(this)
        // The container with id inflateableView must already exist, so this has to run after
        // super.onCreate.
        inflater.inflate(R.layout.activity_status_report_check_list, window.decorView.rootView.findViewById<ConstraintLayout>(R.id.inflateableView) as ViewGroup)

        setSupportActionBar(findViewById<Toolbar>(R.id.checklisttoolbar))
        val ab = supportActionBar
        // The action bar is not null here because setSupportActionBar has just set it.
        ab!!.setDisplayHomeAsUpEnabled(true)
        ab.setHomeButtonEnabled(true)

        val recycler = findViewById<RecyclerView>(R.id.checklistRecycler)
    }
}
