/*
 * Maps a checklist entry between a "ChecklistEntry" SQLite table, accessed through Anko, and JSON
 * property names used by Jackson. Rows are read through the annotated constructor, which
 * loadByRefID uses before copying the first match onto this instance. insert adds a row, and
 * update rewrites the row with the same RefID. Each override calls the BaseObject method first.
 * The entry type and checked flag are stored as text.
 */
package at.ralravex.handycubes.base

import android.content.Context
import at.ralravex.handycubes.BaseObject
import at.ralravex.handycubes.getDatabase
import com.fasterxml.jackson.annotation.JsonFilter
import com.fasterxml.jackson.annotation.JsonProperty
import org.jetbrains.anko.db.ClassParserConstructor
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update

@JsonFilter("serializer")
class ChecklistEntry : BaseObject {

    /**
     * These defaults make the lateinit fields safe to read before a load; a new entry starts as a
     * Group with empty texts.
     */
    constructor() : super() {
        type = "RalraVex.Data.Tms.ChecklistEntry"
        checklistEntryType = eChecklistEntryType.Group
        description = ""
        comment = ""
    }

    /**
     * JSON only: no database method reads or writes position.
     */
    @JsonProperty("position")
    var position: Int = 0

    /**
     * classParser passes a row's columns by position, so this parameter order must match the
     * table's column order.
     */
    @ClassParserConstructor
    constructor (refID: Long, checklistRefId: Long, checklistEntryParent: Long, checklistEntryParentRefId: Long, IndexField: Int,
                 checklistEntryType: String, checked: String, description: String, comment: String) : this() {
        this.refID = refID
        this.checklistRefId = checklistRefId
        this.checklistEntryParent = checklistEntryParent
        this.checklistEntryParentRefId = checklistEntryParentRefId
        this.index = IndexField
        // Expects the enum constant name as written by insert/update; an unknown name makes
        // valueOf throw IllegalArgumentException.
        this.checklistEntryType = eChecklistEntryType.valueOf(checklistEntryType)
        // Only the exact text "true" becomes true; "True", "1" or any other value reads as false.
        this.checked = checked == "true"
        this.description = description
        this.comment = comment
    }

    @JsonProperty("ChecklistEntryType")
    lateinit var checklistEntryType: eChecklistEntryType
    @JsonProperty("Description")
    lateinit var description: String
    @JsonProperty("Comment")
    lateinit var comment: String

    var checklistRefId: Long = 0

    @JsonProperty("ChecklistEntryParent")
    var checklistEntryParent: Long = 0
    @JsonProperty("ChecklistEntryParentRefId")
    var checklistEntryParentRefId: Long = 0
    @JsonProperty("Index")
    var index: Int = 0
    @JsonProperty("Checked")
    var checked: Boolean = false

    override fun loadByRefID(ctx: Context) {
        super.loadByRefID(ctx)
        var list: List<ChecklistEntry> = ctx.getDatabase().use {
            select("ChecklistEntry")
                .whereArgs("RefID = $refID")
                .limit(1)
                .parseList(classParser<ChecklistEntry>())
        }
        // With no matching row, every field keeps its current value.
        if(list.isNotEmpty()){
            checklistRefId = list[0].checklistRefId
            checklistEntryParent = list[0].checklistEntryParent
            checklistEntryParentRefId = list[0].checklistEntryParentRefId
            index = list[0].index
            checklistEntryType = list[0].checklistEntryType
            checked = list[0].checked
            description = list[0].description
            comment = list[0].comment
        }
    }

    /**
     * Rows store the constant name from toString, not the type property, though the two match for
     * every constant.
     */
    enum class eChecklistEntryType(val type: String) {
        Checkbox("Checkbox"),
        Radio("Radio"),
        Group("Group")
    }

    override fun insert(ctx: Context) {
        super.insert(ctx)
        ctx.getDatabase().use {
            insert(
                "ChecklistEntry",
                "RefID" to refID,
                "ChecklistRefId" to checklistRefId,
                "ChecklistEntryParent" to checklistEntryParent,
                "ChecklistEntryParentRefId" to checklistEntryParentRefId,
                "IndexField" to index,
                "ChecklistEntryType" to checklistEntryType.toString(),
                "Checked" to checked.toString(),
                "Description" to description,
                "Comment" to comment
            )
        }
    }

    override fun update(ctx: Context) {
        super.update(ctx)
        ctx.getDatabase().use {
            // RefID is also in the set list, written back with the same value the where clause
            // matches on.
            update(
                "ChecklistEntry",
                "RefID" to refID,
                "ChecklistRefId" to checklistRefId,
                "ChecklistEntryParent" to checklistEntryParent,
                "ChecklistEntryParentRefId" to checklistEntryParentRefId,
                "IndexField" to index,
                "ChecklistEntryType" to checklistEntryType.toString(),
                "Checked" to checked.toString(),
                "Description" to description,
                "Comment" to comment
            ).whereArgs("RefID = $refID")
                .exec()
        }
    }
}
