package at.ralravex.handycubes.base

import android.content.Context
import android.content.Intent
import android.support.v4.content.ContextCompat
import at.ralravex.handycubes.BaseObject
import at.ralravex.handycubes.ExceptionHandler
import at.ralravex.handycubes.Khttp
import at.ralravex.handycubes.getDatabase
import at.ralravex.handycubes.utils.DBparser
import com.fasterxml.jackson.annotation.JsonFilter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider
import org.jetbrains.anko.db.select
import org.json.JSONArray
import org.json.JSONObject
import tellh.com.recyclertreeview_lib.LayoutItemType
import tellh.com.recyclertreeview_lib.TreeNode

/**
 * The filter ID "serializer" is what toJson and printToJson register their SimpleFilterProvider
 * under; Jackson looks up this class's property filter by that ID on the mapper doing the writing.
 */
@JsonFilter("serializer")
class CheckList : BaseObject() {

    //region - Klassenvariablen -


    @JsonProperty("Entries")
    val Entries: MutableList<ChecklistEntry> = mutableListOf<ChecklistEntry>()

    //endregion

    //region - + init +

    init {

        // The same type string is passed as TargetObjectNamespace in both findChecklist queries
        // below.
        type = "RalraVex.Data.Tms.Checklist"
    }

    //endregion

    //region - + startActivity +


    fun startActivity(ctx : Context) {

        // The intent carries no extras, so ActivityChecklist gets nothing about this checklist
        // from it.
        val intent = Intent(ctx, ActivityChecklist::class.java)
        ContextCompat.startActivity(ctx, intent, null)
    }

    //endregion

    //region - + getCheckListEntriesByID +

    @JsonIgnore
    fun getCheckListEntriesByID(ctx : Context, id : Long, label : String) : CheckList {

        // This local shadows the ID property, so the query parameter below gets the server ID that
        // was passed in, even though this.ID is cleared two lines later.
        var ID = id
        this.label = label
        // refID and ID are cleared before saving, so whatever refID save leaves on this object is
        // what every parsed entry takes as checklistRefId below.
        refID = 0
        this.ID = 0
        this.save(ctx)

        val s = Search()

        // Requests every entry of one checklist, with the nested parent ID read back under the
        // dotted key "ChecklistEntryParent.ID".
        s.queryFullName = "RalraVex.Data.Tms.ChecklistEntryQuery"
        s.resultType =  "RalraVex.Data.Tms.ChecklistEntry"
        s.parameters.add(Search.Parameter("Checklist", ID))

        s.columns.add(Search.Column("ID"))
        s.columns.add(Search.Column("Label"))
        s.columns.add(Search.Column("TypeLabel"))
        s.columns.add(Search.Column("Checked"))
        s.columns.add(Search.Column("Description"))
        s.columns.add(Search.Column("Comment"))
        s.columns.add(Search.Column("ChecklistEntryType"))
        s.columns.add(Search.Column("ChecklistEntryParent.ID"))
        s.columns.add(Search.Column("Index"))

        // The result is used as a JSONArray of page objects; null skips all parsing and returns
        // this with only label and cleared IDs set.
        var data = Khttp.search(ctx, s)

        if (data != null) {

            try {

                // The first element must be an object with a boolean LastPage, or getBoolean
                // throws and the whole parse falls into the catch.
                val meta = JSONObject(data.get(0).toString())
                val lastPage = meta.getBoolean("LastPage")

                var rows : JSONArray? = null

                // If several elements carry Rows, the last one wins.
                for (i in 0 until data.length()) {

                    val it = data.getJSONObject(i)

                    if (it.opt("Rows") != null)
                        rows = it.get("Rows") as JSONArray
                }

                if (rows != null) {

                    for (i in 0 until rows.length()) {

                        val it = rows.getJSONObject(i)

                        val temp = ChecklistEntry()

                        temp.checklistRefId = refID
                        temp.ID = it.getLong("ID")
                        temp.label = it.getString("Label")
                        temp.typeLabel = it.getString("TypeLabel")
                        temp.checked = it.getBoolean("Checked")
                        temp.description = it.getString("Description")
                        temp.comment = it.getString("Comment")
                        // valueOf throws on a type name the enum lacks; rows before it stay in
                        // Entries but are never saved, because the save loops come after this
                        // loop.
                        temp.checklistEntryType = ChecklistEntry.eChecklistEntryType.valueOf(it.getString("ChecklistEntryType"))

                        // getString returns the text "null" for a JSON null, so that case becomes
                        // parent 0, meaning no parent; any other value is read again as a long.
                        val parentId = it.getString("ChecklistEntryParent.ID")
                        temp.checklistEntryParent = if (parentId == "null") 0.toLong() else it.getLong("ChecklistEntryParent.ID")

                        temp.index = it.getInt("Index")
                        Entries.add(temp)
                    }

                    // Each entry is saved before the mapping, so the refID read in the next loop
                    // is the value save leaves on it.
                    for (it in Entries) {

                        it.save(ctx)
                    }

                    // map the server parent IDs onto the local RefIDs, then drop the server IDs
                    for (it in Entries) {

                        // For each entry it, every e naming it as parent gets its refID, e.g. an
                        // entry with ID 10 and refID 3 gives every entry whose
                        // checklistEntryParent is 10 the parent ref ID 3; this pass is quadratic
                        // in the entry count.
                        for (e in Entries) {

                            if (it.ID == e.checklistEntryParent)
                                e.checklistEntryParentRefId = it.refID
                        }
                    }

                    // The server IDs are cleared only after every entry is mapped, so a child
                    // listed before its parent is mapped too.
                    for (it in Entries) {

                        it.checklistEntryParent = 0
                        it.ID = 0

                        // Second save stores the mapped parent ref IDs together with the cleared
                        // server IDs.
                        it.save(ctx)
                    }
                }

            } catch (e: Exception) {

                // Any failure is logged and the method still returns this, with the entries
                // gathered up to that point.
                RemoteLog.error(ctx, "CheckList.parseData", "error in method parseData()", e)
            }
        }

        // Returns the same object, which the find methods below rely on by returning their own
        // instance.
        return this
    }

    //endregion

    //region - + toJson +

    @JsonIgnore
    @Throws(JsonProcessingException::class)
    fun toJson(): String {

        // Names that are not CheckList properties, such as checked or index, also take effect on
        // any other object the mapper reaches whose class uses the same filter ID.
        val fieldsToSkip = arrayOf("typeLabel",
                                   "file",
                                   "baseObjectValues",
                                   "filesize",
                                   "categoryIDs",
                                   "connectedObjects",
                                   "sync",
                                   "id",
                                   "uid",
                                   "label",
                                   "type",
                                   "refID",
                                   "filename",
                                   "extension",
                                   "checklistEntryType",
                                   "checked",
                                   "description",
                                   "comment",
                                   "entries",
                                   "checklistEntryParent",
                                   "index",
                                   "position",
                                   "checklistEntryParentRefId")

        val filter = SimpleFilterProvider().addFilter("serializer", SimpleBeanPropertyFilter.serializeAllExcept(*fieldsToSkip))
        val mapper = ObjectMapper().setFilterProvider(filter)
        // NON_EMPTY also drops null and empty values from whatever survives the filter.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY)
        return mapper.writer().writeValueAsString(this)
    }

    //endregion

    //region - + loadByRefID +

    @JsonIgnore
    override fun loadByRefID(ctx: Context) {

        // The base load fills this object's fields, including the refID the entry query below
        // depends on.
        super.loadByRefID(ctx)

        val refIds = ctx.getDatabase().use {

            // Collects the local RefIDs of all entries whose ChecklistRefId matches this
            // checklist's refID.
            select("ChecklistEntry", "RefID").whereArgs("ChecklistRefId=" + refID).exec { DBparser.ParseLongList(this) }
        }

        // Each entry is loaded by its own refID and appended; Entries is not cleared first.
        for (refid in refIds.iterator()) {

            val temp = ChecklistEntry()
            temp.refID = refid

            temp.loadByRefID(ctx)

            Entries.add(temp)
        }
    }

    //endregion

    //region - + printToJson +

    @JsonIgnore
    @Throws(JsonProcessingException::class)
    fun printToJson() {

        // Same filter as toJson plus checklistRefId; output is pretty-printed to standard output
        // instead of returned.
        val fieldsToSkip = arrayOf("typeLabel",
                "file",
                "baseObjectValues",
                "filesize",
                "categoryIDs",
                "connectedObjects",
                "sync",
                "id",
                "uid",
                "label",
                "type",
                "refID",
                "filename",
                "extension",
                "checklistEntryType",
                "checked",
                "description",
                "comment",
                "entries",
                "checklistEntryParent",
                "index",
                "position",
                "checklistEntryParentRefId",
                "checklistRefId")

        val filter = SimpleFilterProvider().addFilter("serializer", SimpleBeanPropertyFilter.serializeAllExcept(*fieldsToSkip))
        val mapper = ObjectMapper().setFilterProvider(filter)
        mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY)
        val json = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this)
        println(json)
    }

    //endregion

    //region - + getTreeObject +

    @JsonIgnore
    fun getTreeObject(): List<TreeNode<LayoutItemType>> {

        val nodes = arrayListOf<TreeNode<LayoutItemType>>()

        // Roots are entries whose parent ref ID is 0, ordered by index; deeper levels keep the
        // order of Entries, as AddSubNodes does not sort.
        val parents = Entries.filter { it -> it.checklistEntryParentRefId == 0.toLong() }.sortedBy { it.index }

        for (parent in parents) {

            val node = TreeNode<LayoutItemType>(TreeItem(parent))

            // The whole subtree is built before the root node is added to the result.
            AddSubNodes(node)

            nodes.add(node)
        }

        return nodes
    }

    //endregion

    //region - + AddSubNodes +

    @JsonIgnore
    fun AddSubNodes(parentNode: TreeNode<LayoutItemType>) {

        // Every node handled here must hold a TreeItem, or the cast throws.
        val parentItem = parentNode.content as TreeItem

        // Children are matched by local refID, so this needs the parent ref IDs set by
        // getCheckListEntriesByID; a cycle among them would recurse without end.
        val children = Entries.filter { it -> it.checklistEntryParentRefId == parentItem.entry.refID }

        for (it in children) {

            val subNode = TreeNode<LayoutItemType>(TreeItem(it))
            println((subNode.content as TreeItem).entry.label)

            AddSubNodes(subNode)

            parentNode.addChild(subNode)
        }
    }

    //endregion

    //region - + insert +

    override fun insert(ctx: Context) {

        // The base insert runs first, so the refID copied to each entry is the value it leaves on
        // this object.
        super.insert(ctx)

        for (it in Entries) {

            it.checklistRefId = refID
            it.save(ctx)
        }
    }

    //endregion

    //region - + update +

    override fun update(ctx: Context) {

        // As in insert, entries take refID after the base update and are each saved again.
        super.update(ctx)

        for (it in Entries) {

            it.checklistRefId = refID
            it.save(ctx)
        }
    }

    //endregion

    //region - C O M P A N I O N -


    companion object {

        //region - + fromJsonToObject +

        @JsonIgnore
        fun fromJsonToObject(string: String): CheckList {

            val cl = CheckList()

            // An empty string returns a blank CheckList without logging anything.
            if (string.length != 0) {

                try {

                    val data = JSONObject(string)

                    // Keys are read as ID, Label, RefId, Type and Entries; any missing key throws
                    // into the catch.
                    cl.ID = data.getLong("ID")
                    cl.label = data.getString("Label")
                    cl.refID = data.getLong("RefId")
                    cl.type = data.getString("Type")

                    var rows : JSONArray? = null

                    // get throws on a missing Entries key, and the cast throws if it holds
                    // anything other than an array.
                    if (data.get("Entries") != null)
                        rows = data.get("Entries") as JSONArray

                    if (rows != null) {

                        for (i in 0 until rows.length()) {

                            val it = rows.getJSONObject(i)

                            val temp = ChecklistEntry()

                            // Only these fields are read per entry; typeLabel, description and
                            // comment are left at their defaults.
                            temp.ID = it.getLong("ID")
                            temp.refID = it.getLong("RefId")
                            temp.label = it.getString("Label")
                            temp.checked = it.getBoolean("Checked")
                            temp.checklistEntryParent = it.getLong("ChecklistEntryParent")
                            temp.checklistEntryParentRefId = it.getLong("ChecklistEntryParentRefId")
                            temp.checklistEntryType = ChecklistEntry.eChecklistEntryType.valueOf(it.getString("ChecklistEntryType"))
                            temp.index = it.getInt("Index")

                            cl.Entries.add(temp)
                        }
                    }

                } catch(e: Exception) {

                    // There is no context parameter here, so the one held by ExceptionHandler is
                    // used; cl is returned with whatever was set before the failure.
                    RemoteLog.error(ExceptionHandler.ctx, "CheckList.fromJsonToObject", "error in method", e)
                    println("ERROR___________" + e)
                }
            }

            return cl
        }

        //endregion

        //region - + findChecklist +

        @JsonIgnore
        fun findChecklistBySourceID(ctx : Context, sourceID : Long) : CheckList {

            val cl = CheckList()

            try {

                val s = Search()

                // Looks up connections from the given source to template checklists, asking only
                // for the target's ID and label.
                s.queryFullName = "RalraVex.Data.Base.ConnectionQuery"

                s.parameters.add(Search.Parameter("SourceID", sourceID))
                s.parameters.add(Search.Parameter("TargetObjectNamespace", "RalraVex.Data.Tms.Checklist"))
                s.parameters.add(Search.Parameter("TargetObject.IsTemplate", true))

                s.columns.add(Search.Column("TargetObject.ID"))
                s.columns.add(Search.Column("TargetObject.Label"))

                var data = Khttp.search(ctx, s)

                if (data != null) {

                    var rows : JSONArray? = null

                    for (i in 0 until data.length()) {

                        if (data.getJSONObject(i).opt("Rows") != null)
                            rows = data.getJSONObject(i).get("Rows") as JSONArray
                    }

                    if (rows != null) {

                        // Only the first row is used; an empty Rows array throws here, so the
                        // entries are never loaded.
                        cl.refID = rows.getJSONObject(0).getLong("TargetObject.ID")
                        cl.label = rows.getJSONObject(0).getString("TargetObject.Label")
                    }
                }

                // The server ID is passed through refID, which getCheckListEntriesByID then resets
                // to 0 before saving this checklist as a new local record.
                cl.getCheckListEntriesByID(ctx, cl.refID, cl.label)

            } catch (e: Exception) {

                // Failures are logged and cl is still returned, possibly with no entries.
                RemoteLog.error(ctx, "CheckList.findChecklist", "error in method findChecklist()", e)
            }

            return cl
        }

        /**
         * Works like findChecklistBySourceID, but matches connections by TargetID instead of
         * SourceID.
         */
        fun findChecklistByTargetID(ctx : Context, targetID : Long) : CheckList {

            val cl = CheckList()

            try {

                val s = Search()

                s.queryFullName = "RalraVex.Data.Base.ConnectionQuery"

                s.parameters.add(Search.Parameter("TargetID", targetID))
                s.parameters.add(Search.Parameter("TargetObjectNamespace", "RalraVex.Data.Tms.Checklist"))
                s.parameters.add(Search.Parameter("TargetObject.IsTemplate", true))

                s.columns.add(Search.Column("TargetObject.ID"))
                s.columns.add(Search.Column("TargetObject.Label"))

                var data = Khttp.search(ctx, s)

                if (data != null) {

                    var rows : JSONArray? = null

                    for (i in 0 until data.length()) {

                        if (data.getJSONObject(i).opt("Rows") != null)
                            rows = data.getJSONObject(i).get("Rows") as JSONArray
                    }

                    if (rows != null) {

                        // As above, only the first row is used, and an empty Rows array throws
                        // into the catch.
                        cl.refID = rows.getJSONObject(0).getLong("TargetObject.ID")
                        cl.label = rows.getJSONObject(0).getString("TargetObject.Label")
                    }
                }

                // The server ID travels in refID into getCheckListEntriesByID, which clears it to
                // 0 and saves.
                cl.getCheckListEntriesByID(ctx, cl.refID, cl.label)

            } catch (e: Exception) {

                RemoteLog.error(ctx, "CheckList.findChecklist", "error in method findChecklist()", e)
            }

            return cl
        }

        //endregion
    }
}
