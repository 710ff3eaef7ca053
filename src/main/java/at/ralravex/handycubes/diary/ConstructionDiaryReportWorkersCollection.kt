/*
 * Holds the worker rows of one activity. Save persists the rows with a positive count after
 * linking them to the activity's refID, and deletes the rest.
 */
package at.ralravex.handycubes.diary

import android.content.Context

class ConstructionDiaryReportWorkersCollection(
    private val constructionDiaryReportActivity: ConstructionDiaryReportActivity
) : ArrayList<ConstructionDiaryReportWorkers>() {

    /**
     * Returns true at the first row with a count above 0; an empty list gives false.
     */
    fun hasCheckedWorkers(): Boolean {
        forEach {
            if (it.numberOfWorkers > 0) {
                return true
            }
        }
        return false
    }

    fun save(ctx: Context) {
        forEach {
            if (it.numberOfWorkers > 0) {
                // The activity's refID must already be set when this runs.
                it.constructionDiaryReportActivityRefID = constructionDiaryReportActivity.refID
                it.save(ctx)
            } else {
                it.delete(ctx)
            }
        }
    }

    fun delete(ctx: Context) {
        forEach {
            it.delete(ctx)
        }
    }

}
