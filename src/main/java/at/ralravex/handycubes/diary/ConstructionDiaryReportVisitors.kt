/*
 * Loads the visitor enumeration entries as checkable visitors and appends one extra trailing
 * entry. Call initialize first; afterwards callers read the checked IDs and the last entry's
 * label.
 */
package at.ralravex.handycubes.diary

import android.content.Context

import at.ralravex.handycubes.Enumeration

class ConstructionDiaryReportVisitors(
    val constructionDiaryReport: ConstructionDiaryReport
) : ArrayList<ConstructionDiaryReportVisitor>() {

    fun initialize(ctx: Context) {
        with(
            Enumeration.getAllEnumerations(
                ctx,
                "RalraVex.Data.Construction.ConstructionDiaryReport.Visitor"
            )
        ) {
            forEach {
                val visitor = ConstructionDiaryReportVisitor()
                visitor.ID = it.ID
                visitor.refID = it.refID
                visitor.label = it.label
                // The qualifier is needed because inside with the implicit receiver is the
                // enumeration list, so a plain add would target that list.
                this@ConstructionDiaryReportVisitors.add(visitor)
            }
        }

        // This trailing entry keeps its default ID and refID.
        val visitor = ConstructionDiaryReportVisitor()
        visitor.label = "Sonstige..."
        add(visitor)
    }

    fun getCheckedIDs(): List<Long> {
        val array = ArrayList<Long>()
        forEach {
            if (it.checked) {
                array.add(it.ID)
            }
        }
        return array
    }

    /**
     * Returns the label of the last entry, which is the one appended by initialize, or an empty
     * string when the list is empty.
     */
    fun getAdditionalVisitors(): String {
        if (this.size > 0) {
            return this[this.size - 1].label
        }
        return ""
    }

}
