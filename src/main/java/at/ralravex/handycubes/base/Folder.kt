/*
 * Stores a folder and its links to member objects in the local database, on top of the base
 * object's own insert, update and delete. insert writes the Folder row, then marks each item as
 * waiting for sync, saves it and adds a FolderItems link unless one exists. delete removes the
 * Folder row and every link where this folder is RefID1. getRefIdsForSync reads the linked IDs
 * back and keeps only those still waiting for sync.
 */
package at.ralravex.handycubes.base

import android.content.ContentValues
import android.content.Context
import at.ralravex.handycubes.BaseObject
import at.ralravex.handycubes.getDatabase
import at.ralravex.handycubes.utils.DBparser
import at.ralravex.handycubes.utils.SyncQue
import com.fasterxml.jackson.annotation.JsonFilter
import com.fasterxml.jackson.annotation.JsonProperty
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.select

@JsonFilter("serializer")
class Folder: BaseObject() {

    @JsonProperty("BaseObjectRefID")
    var baseObjectRefID: Long = 0

    @JsonProperty("Namespace")
    var namespace: String = "RalraVex.Data.Base.BaseObject"

    @JsonProperty("Items")
    var items: MutableList<BaseObject> = ArrayList()

    @JsonProperty("CreateConnection")
    var createconnection: Boolean = true

    init {
        // Runs on every construction, so each Folder carries the folder type name in the inherited
        // type field.
        type = "RalraVex.Data.Base.Folder"
    }

    override fun insert(ctx: Context){
        super.insert(ctx)

        ctx.getDatabase().use {
            insert("Folder", null, getValues())
        }

        for (i in items){
            // Set before save so the item is stored as waiting for sync, which is the state
            // getRefIdsForSync filters on.
            i.sync = SyncQue.WAITFORSYNC

            i.save(ctx)

            // The lookup stops a second link row for the same folder and item pair when insert
            // runs again.
            var exists: Boolean = false
            ctx.getDatabase().use{
                exists = select("FolderItems").whereArgs("RefID1 = $refID and RefID2=${i.refID}").exec {
                    if (count > 0) {
                        true
                    } else false
                }
            }

            if (!exists) ctx.getDatabase().use {
                insert("FolderItems", "RefID1" to refID, "RefID2" to i.refID)
            }
        }
    }

    override fun update(ctx: Context){
        super.update(ctx)

        ctx.getDatabase().use {
            // Only the Folder row is rewritten; items and their links are left as they are.
            update("Folder", getValues(), "RefID = $refID", null)
        }
    }

    override fun delete(ctx: Context){
        super.delete(ctx)

        ctx.getDatabase().use {
            delete("Folder", "RefID = $refID")
        }

        // Only the links are removed; the linked items' own rows stay.
        ctx.getDatabase().use {
            delete("FolderItems", "RefID1 = $refID")
        }
    }

    fun getValues(): ContentValues {
        val values = ContentValues()

        // Only these two columns are stored, so namespace, items and createconnection do not reach
        // the Folder row.
        values.put("RefID", refID)
        values.put("BaseObjectRefID", baseObjectRefID)

        return values
    }

    fun getRefIdsForSync(ctx: Context): List<Long> {
        val refids1 = ctx.getDatabase().use {
            val query = this.select("FolderItems", "RefID2")

            query.whereArgs("RefID1=$refID")

            query.exec {
               DBparser.ParseLongList(this)
            }
        }

        val resp = ArrayList<Long>()

        // Each ID is loaded through a fresh BaseObject, one query per ID; links to 5 and 7 where
        // only 7 waits for sync give [7].
        refids1.forEach {
            val temp = BaseObject()
            temp.refID = it
            temp.loadByRefID(ctx)

            if (temp.sync == SyncQue.WAITFORSYNC) {
                resp.add(it)
            }
        }

        return resp
    }
}
