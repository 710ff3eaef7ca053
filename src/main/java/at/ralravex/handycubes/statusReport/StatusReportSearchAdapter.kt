/*
 * Lists search results in a RecyclerView and, when one is tapped, makes it the parent object of a
 * shared StatusReportEntry before opening the next screen. The checklist found for the tapped
 * result's ID decides which screen opens. A checklist whose refID is 0 leads to StatusReportFiles,
 * and any other checklist starts its own activity. In both cases the entry is stored in
 * InstanceHolder under "statusreportentry" before the screen starts.
 */
package at.ralravex.handycubes.statusReport

import android.content.Context
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView

import at.ralravex.handycubes.R
import at.ralravex.handycubes.base.CheckList
import at.ralravex.handycubes.email.InstanceHolder

class StatusReportSearchAdapter(val ctx: Context, val list: List<StatusReportSearch.SearchQueryResult>, val statusReportEntry: StatusReportEntry): RecyclerView.Adapter<StatusReportSearchAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StatusReportSearchAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.check_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Every tap changes the same StatusReportEntry instance, so its checklist and parent fields
     * always reflect the last result tapped.
     */
    override fun onBindViewHolder(holder: StatusReportSearchAdapter.ViewHolder, position: Int) {
        val item = list[position]
        holder.name.text = item.label
        holder.itemView.setOnClickListener(object: View.OnClickListener {
            override fun onClick(it: View) {
                statusReportEntry.checklist = CheckList.findChecklistBySourceID(ctx, item.id)
                // If no checklist is found, the ?. call yields null, which is not equal to 0L, so
                // control takes the else branch. There the entry is still stored, but
                // checklist?.startActivity opens nothing.
                if (statusReportEntry.checklist?.refID == 0L) {
                    statusReportEntry.parentObject = item.id
                    statusReportEntry.parentObjectLabel = item.label

                    InstanceHolder.addObjectForKey(statusReportEntry, "statusreportentry")

                    val i = Intent(ctx, StatusReportFiles::class.java)
                    ContextCompat.startActivity(ctx, i, null)
                } else {
                    statusReportEntry.parentObject = item.id
                    statusReportEntry.parentObjectLabel = item.label

                    InstanceHolder.addObjectForKey(statusReportEntry, "statusreportentry")

                    statusReportEntry.checklist?.startActivity(ctx)
                }
            }
        })
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var name: CheckedTextView = itemView.findViewById<CheckedTextView>(R.id.text)
    }
}
