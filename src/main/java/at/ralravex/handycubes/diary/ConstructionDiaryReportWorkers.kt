/*
 * Stores one worker count for a qualification within a diary activity in the
 * ConstructionDiaryReportWorkers table. Each of insert, update and delete first runs the
 * BaseObject version and then writes the same row through the database helper's use block. Update
 * and delete locate the row by RefID. The values property maps the fields onto the table columns.
 */
package at.ralravex.handycubes.diary

import android.content.ContentValues
import android.content.Context

import at.ralravex.handycubes.BaseObject
import at.ralravex.handycubes.database

import org.jetbrains.anko.db.delete

open class ConstructionDiaryReportWorkers : BaseObject {

    constructor()

    /**
     * The activity collection uses this constructor to seed one row per qualification, with the
     * count left at 0.
     */
    constructor(
        label: String,
        qualificationRefID: Long
    )
            : this() {
        this.label = label
        this.qualificationRefID = qualificationRefID
    }

    /**
     * The workers collection's save sets this just before persisting.
     */
    var constructionDiaryReportActivityRefID: Long = 0
    var qualificationRefID: Long = 0
    var numberOfWorkers: Int = 0

    override fun insert(ctx: Context) {
        super.insert(ctx)
        ctx.database.use {
            insert(
                "ConstructionDiaryReportWorkers",
                null,
                values
            )
        }
    }

    override fun update(ctx: Context) {
        super.update(ctx)
        ctx.database.use {
            // The where clause interpolates refID directly, so it targets only the row with that
            // key.
            update(
                "ConstructionDiaryReportWorkers",
                values,
                "RefID = ${refID}",
                null
            )
        }
    }

    override fun delete(ctx: Context) {
        super.delete(ctx)
        ctx.database.use {
            delete(
                "ConstructionDiaryReportWorkers",
                "RefID = ${refID}"
            )
        }
    }

    /**
     * Rebuilt on every access, so it reflects the field values at the moment of the call. It
     * includes RefID, so insert writes the key column as well.
     */
    val values: ContentValues
        get() {
            val contentValues = ContentValues()
            contentValues.put("RefID", refID)
            contentValues.put(
                "ConstructionDiaryReportActivityRefID",
                constructionDiaryReportActivityRefID
            )
            contentValues.put("QualificationRefID", qualificationRefID)
            contentValues.put("NumberOfWorkers", numberOfWorkers)
            return contentValues
        }

}
