/*
 * Builds one activity per address connected to the report's project and seeds each with a worker
 * row per qualification enumeration. Later it persists only the activities that hold data. Call
 * initialize before save. Save links each kept activity to the report's refID and deletes the
 * others.
 */
package at.ralravex.handycubes.diary

import android.content.Context

import at.ralravex.handycubes.Enumeration
import at.ralravex.handycubes.Project

class ConstructionDiaryReportActivityCollection(
    val constructionDiaryReport: ConstructionDiaryReport
) : ArrayList<ConstructionDiaryReportActivity>() {

    fun initialize(ctx: Context) {
        val qualifications = Enumeration.getAllEnumerations(
            ctx,
            "RalraVex.Data.Construction.ConstructionDiaryReportWorkers.Qualification"
        )

        // With 3 connected addresses and 2 qualifications, this yields 3 activities, each holding
        // 2 worker rows whose numberOfWorkers starts at 0.
        Project.getConnectedAddresses(ctx, constructionDiaryReport.projectRefID).forEach {
            val activity = ConstructionDiaryReportActivity()
            activity.addressID = it.ID
            activity.label = it.label

            qualifications.forEach { x ->
                activity.workers.add(ConstructionDiaryReportWorkers(x.label, x.refID))
            }

            add(activity)
        }
    }

    fun save(ctx: Context) {
        for (activity in this) {
            // An activity is kept if any worker count is above 0 or if its description or
            // equipment is non-empty; otherwise it is deleted.
            if (activity.workers.hasCheckedWorkers()
                || !activity.description.isNullOrEmpty()
                || !activity.equipment.isNullOrEmpty()
            ) {
                // The link is set only at save time, so the report's refID must already be
                // assigned.
                activity.constructionDiaryReportRefID = constructionDiaryReport.refID
                activity.save(ctx)
            } else {
                activity.delete(ctx)
            }
        }
    }
}
