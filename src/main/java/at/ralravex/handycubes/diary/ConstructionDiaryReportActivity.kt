/*
 * Maps one activity entry of a construction diary report to its table row and keeps its workers
 * collection in step with it. insert, update and delete each run the base-class step first. Each
 * then writes or removes the row, and finally saves or deletes the workers.
 */
package at.ralravex.handycubes.diary

import android.content.ContentValues
import android.content.Context
import at.ralravex.handycubes.BaseObject
import at.ralravex.handycubes.getDatabase
import org.jetbrains.anko.db.delete

open class ConstructionDiaryReportActivity : BaseObject() {
    var constructionDiaryReportRefID = 0L
    var addressID = 0L
    var description = ""
    var equipment = ""
    /**
     * The collection is given this object and is saved or deleted only after the activity row
     * itself has been written or removed.
     */
    var workers = ConstructionDiaryReportWorkersCollection(this)

    override fun insert(ctx: Context) {
        super.insert(ctx)

        ctx.getDatabase().use {
            insert("ConstructionDiaryReportActivity", null, values)
        }

        workers.save(ctx)
    }

    override fun update(ctx: Context) {
        super.update(ctx)

        ctx.getDatabase().use {
            update("ConstructionDiaryReportActivity", values, "RefID =$refID", null)
        }

        workers.save(ctx)
    }

    override fun delete(ctx: Context) {
        super.delete(ctx)

        ctx.getDatabase().use {
            delete("ConstructionDiaryReportActivity", "RefID = $refID")
        }
        workers.delete(ctx)
    }

    val values: ContentValues
        get() {
            val values = ContentValues()

            values.put("RefID", refID)
            values.put("ConstructionDiaryReportRefID", constructionDiaryReportRefID)
            values.put("AddressID", addressID)
            values.put("Description", description)
            values.put("Equipment", equipment)

            return values
        }
}
