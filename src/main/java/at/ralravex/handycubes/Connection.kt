/*
 * Stores a directed link between two objects as a Connection table row keyed by its RefID, next to
 * its base-object row. Inserts and updates call the base class first, then write the source and
 * target RefIDs, and exists tells whether a row with the same pair is already stored.
 */
package at.ralravex.handycubes

import android.content.ContentValues
import android.content.Context

class Connection(val sourceRefID : Long, val targetRefID : Long) : BaseObject() {
    init {
        type = "RalraVex.Data.Base.Connection"
    }

    /**
     * Sets the identity fields after the primary constructor has stored the two endpoints.
     */
    constructor(id : Long, uid : String, label : String, sourceRefID: Long, targetRefID : Long) : this(sourceRefID, targetRefID) {
        this.ID = id
        this.UID = uid
        this.label = label
    }

    override fun insert(ctx: Context) {
        super.insert(ctx)
        ctx.database.use {
            insert("Connection", null, values)
        }
    }

    override fun update(ctx: Context) {
        super.update(ctx)
        ctx.database.use {
            update("Connection", values, "RefID = " + refID, null)
        }
    }

    val values : ContentValues get() {
        val values = ContentValues()
        values.put("RefID", refID)
        values.put("SourceRefID", sourceRefID)
        values.put("TargetRefID", targetRefID)
        return values
    }

    companion object {
        fun exists(ctx:Context, sourceRefID: Long, targetRefID: Long) : Boolean {
            var exists = false
            ctx.database.use {
                val cursor = rawQuery("Select * from Connection where SourceRefID=" + sourceRefID + " and TargetRefID=" + targetRefID, null)
                // Any matching row, including duplicates, gives true, and the cursor is closed
                // before the database use block ends.
                exists = cursor.count > 0
                cursor.close()
            }
            return exists
        }
    }
}
