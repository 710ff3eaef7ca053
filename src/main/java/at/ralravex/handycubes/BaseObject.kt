/*
 * Maps rows of the BASEOBJECT table to objects that Jackson can also serialize, with links to
 * Document objects and a folder list. The companion functions read one column or one whole row by
 * ID or RefID. When no row matches, they return 0, an empty string or a blank BaseObject. save
 * chooses between insert and update by checking whether a row with the current refID exists.
 * insert first gives a zero refID the next free number, then writes the row and saves each folder
 * under that refID.
 */
package at.ralravex.handycubes

import android.content.ContentValues
import android.content.Context
import at.ralravex.handycubes.base.Document
import at.ralravex.handycubes.base.FolderList
import com.fasterxml.jackson.annotation.JsonFilter
import com.fasterxml.jackson.annotation.JsonProperty
import kotlinx.serialization.Serializable
import org.jetbrains.anko.db.ClassParserConstructor
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update

/**
 * Jackson resolves the filter id "serializer" through the mapper's FilterProvider when writing
 * this class, so any mapper that serializes it needs a filter registered under that id.
 */
@Serializable
@JsonFilter("serializer")
open class BaseObject {
    @Transient
    private var ClassName:String = ""

    init {
        ClassName = this::class.java.name
    }

    @JsonProperty("UID")
    var UID:String = ""

    @JsonProperty("Label")
    var label:String = ""

    var typeLabel:String =""

    @JsonProperty("Type")
    var type:String = "RalraVex.Data.Base.BaseObject"

    /**
     * Only the refIDs of these documents reach the table, joined into one string by
     * getConnectedObjects.
     */
    @JsonProperty("ConnectedObjects")
    var connectedObjects:MutableList<Document> = arrayListOf()

    /**
     * Neither insert nor update writes this list to the table; it leaves the object only as the ID
     * list in rco.
     */
    @Transient
    var reverseConnectedObjects:MutableList<Document> = arrayListOf()

    // Always read from ReverseConnectedObjects; only their IDs are exported
    @JsonProperty("ReverseConnectedObjects" )
    var rco : List<Long> = emptyList()
        get() = reverseConnectedObjects.map { it.ID }

    /**
     * The folder list is built with this object as its argument; insert gives each folder whose
     * baseObjectRefID is still 0 this object's refID.
     */
    @JsonProperty("Folders")
    var folders:FolderList = FolderList(this)

    /**
     * Written to the table as one joined string, for example [2, 5] becomes "2, 5".
     */
    var CategoryIDs:MutableList<Long> = arrayListOf()

    //Sync
    @JsonProperty("ID")
    var ID:Long = 0.toLong()
    /**
     * Every update, delete and sync write matches rows on refID; 0 means no refID has been
     * assigned yet.
     */
    @JsonProperty("RefId")
    var refID:Long = 0.toLong()
    /**
     * Set to 1 by setQueueForSync and to 0 by setSyncFinished; setSyncStatus can store any other
     * value.
     */
    @Transient
    var sync:Int = 0



    constructor()

    constructor(id:Long, refID: Long, uid: String, label: String) : this() {
        this.ID = id
        this.refID = refID
        this.UID = uid
        this.label = label
    }


    /**
     * Anko's classParser passes a row's columns to this constructor by position, so the parameter
     * order has to match the column order of the selected rows.
     */
    @ClassParserConstructor
    constructor(id:Long, refid:Long, uid:String, label:String, type:String, sync: Int, connectedObjects: String, categoryIDs: String) : this() {
        this.ID = id
        this.refID = refid
        this.UID = uid
        this.label = label
        this.type = type
        this.sync = sync
    }

    /**
     * Changes only the field; the table holds the old value until update or save runs.
     */
    fun setQueueForSync(){
        sync = 1
    }

    /**
     * Clears the flag both in memory and on every row whose RefID equals this object's refID.
     */
    fun setSyncFinished(ctx: Context){
        sync = 0
        ctx.database.use {
            update("BASEOBJECT",
                    "Sync" to sync
            ).whereArgs("RefID=$refID").exec()
        }
    }

    /**
     * Same write as setSyncFinished, but with a caller-chosen status.
     */
    fun setSyncStatus(ctx: Context, status: Int){
        sync = status
        ctx.database.use {
            update("BASEOBJECT",
                    "Sync" to status
            ).whereArgs("RefID=$refID").exec()
        }
    }

    companion object{
        /**
         * When several rows share the ID, the highest RefID wins; for ID 10 stored under RefIDs 3
         * and 8 this returns 8. Returns 0 when no row has that ID.
         */
        fun getRefID(ctx: Context, id:Long): Long {
            return ctx.database.use {
                val result = select("BaseObject", "RefID")
                        .whereArgs("ID = $id")
                        .orderBy("RefID desc")
                        .limit(1)
                result.exec{
                    var refid:Long = 0.toLong()
                    if (count >0 ) {
                        moveToNext()
                        refid = getLong(0)
                    }
                    refid
                }
            }
        }

        /**
         * Returns 0 when no row has that RefID.
         */
        fun getID(ctx: Context, refid:Long): Long {
            return ctx.database.use {
                val result = select("BaseObject", "ID")
                        .whereArgs("RefID = $refid")
                        .orderBy("RefID desc")
                        .limit(1)
                result.exec{
                    var id:Long = 0.toLong()
                    if (count >0 ) {
                        moveToNext()
                        id = getLong(0)
                    }
                    id
                }
            }
        }



        /**
         * When no row matches, a new BaseObject is returned with ID and refID both 0, so exists()
         * on it is false.
         */
        fun getBaseObjectByID(ctx: Context, id:Long): BaseObject {
            val bO: List<BaseObject> = ctx.database.use {
                val result = select("BaseObject")
                        .whereArgs("ID = $id")
                        .limit(1)
                result.parseList(classParser<BaseObject>())
            }
            return if(bO.isNotEmpty()) bO[0] else BaseObject()
        }

        fun getBaseObjectByRefID(ctx: Context, refid:Long): BaseObject {
            val bO: List<BaseObject> = ctx.database.use {
                val result = select("BaseObject")
                        .whereArgs("RefID = $refid")
                        .limit(1)
                result.parseList(classParser<BaseObject>())
            }
            return if(bO.isNotEmpty()) bO[0] else BaseObject()
        }

        /**
         * An empty string means no row has that RefID.
         */
        fun getTypeByRefID(ctx: Context, refid:Long) = ctx.database.use {
            val result = select("BaseObject", "Type")
                    .whereArgs("RefID = $refid")
                    .orderBy("RefID desc")
                    .limit(1)
            result.exec{
                if (count >0 ) {
                    moveToNext()
                    getString(0)
                } else {
                    ""
                }
            }
        }

        /**
         * When several rows share the ID, the type comes from the row with the highest RefID.
         */
        fun getTypeByID(ctx: Context, id: Long) = ctx.database.use {
            val result = select("BaseObject", "Type")
                    .whereArgs("ID = $id")
                    .orderBy("RefID desc")
                    .limit(1)
            result.exec{
                if (count >0 ) {
                    moveToNext()
                    getString(0)
                } else {
                    ""
                }
            }
        }

        fun getLabel(ctx: Context, refid:Long) = ctx.database.use {
            val result = select("BaseObject", "Label")
                    .whereArgs("RefID = $refid")
                    .orderBy("RefID desc")
                    .limit(1)
            result.exec{
                if (count >0 ) {
                    moveToNext()
                    getString(0)
                } else {
                    ""
                }
            }
        }


    }

    /**
     * Only the ID, RefID and Sync columns are read; when no row matches, the three fields keep
     * their current values.
     */
    open fun loadSyncProperties(ctx: Context, refID: Long){
        val data = ctx.database.use {
            val result = select("BaseObject", "ID", "RefID", "Sync")
                    .whereArgs("RefID = $refID")
                    .orderBy("RefID desc")
                    .limit(1)
            result.parseList(classParser<DefaultSyncProperties>())
        }
        if (data.isNotEmpty()) {
            ID = data[0].ID
            this.refID = data[0].RefID
            sync = data[0].Sync
        }
    }


    /**
     * Looks up by the refID already set on this object and copies back only ID, label, type and
     * sync; UID, folders and links are left as they are.
     */
    open fun loadByRefID(ctx: Context){
        val bO: List<BaseObject> = ctx.database.use {
            val result = select("BaseObject")
                    .whereArgs("RefID = $refID")
                    .limit(1)
            result.parseList(classParser<BaseObject>())
        }
        if (bO.isNotEmpty()) {
            ID = bO[0].ID
            label = bO[0].label
            type = bO[0].type
            sync = bO[0].sync
        }
    }

    /**
     * A refID of 0 returns false without a query, so save always inserts such an object.
     */
    fun exists(ctx: Context): Boolean{
        if(refID == 0.toLong()){
            return false
        }
        else {
            return ctx.database.use {
                val request = select("baseObject").whereArgs("RefID = $refID")
                request.exec {
                    count > 0
                }
            }
        }
    }

    open fun insert(ctx: Context) {
        // The refID must be assigned before the row is written and before the folders below copy
        // it. Example: if the highest stored RefID is 41, the object becomes 42.
        if (refID == 0.toLong()) {
            refID = getNextRefID(ctx)
        }
        var connectedObjectsStr = getConnectedObjects()
        // joinToString uses ", " as its separator, so the stored text has a space after each
        // comma.
        var categoryIds = CategoryIDs?.joinToString() ?: ""
        ctx.database.use {
            insert("BASEOBJECT",
                    "ID" to ID,
                    "RefID" to refID,
                    "UID" to UID,
                    "Label" to label,
                    "Type" to type,
                    "Sync" to sync,
                    "ConnectedObjects" to connectedObjectsStr,
                    "CategoryIDs" to categoryIds
            )
        }

        if (folders != null) {
            for (folder in folders){
                // Folders that already carry a refID keep it; only unassigned ones are bound to
                // this object.
                if(folder.baseObjectRefID == 0.toLong()){
                    folder.baseObjectRefID = refID
                }
                folder.save(ctx)
            }
        }

    }
    /**
     * Rewrites every column of the rows whose RefID matches and saves no folders. If no row
     * matches, nothing is written, which is why save checks exists first.
     */
    open fun update(ctx: Context) {
        var connectedObjectsStr = getConnectedObjects()
        var categoryIds = CategoryIDs?.joinToString() ?: ""
        ctx.database.use {
            update("BASEOBJECT",
                    "ID" to ID,
                    "RefID" to refID,
                    "UID" to UID,
                    "Label" to label,
                    "Type" to type,
                    "Sync" to sync,
                    "ConnectedObjects" to connectedObjectsStr,
                    "CategoryIDs" to categoryIds
            ).whereArgs("RefID=$refID").exec()
        }
    }

    @JvmName("getConnectedObjectsString") // the JVM name getConnectedObjects() is the property's getter, the one Jackson serializes
    fun getConnectedObjects(): String {
        // Collects each document's refID in list order. Documents with refIDs 3 and 7 give "3, 7",
        // and an empty list gives an empty string.
        var connectedObjectIDs: MutableList<Long> = arrayListOf<Long>()
        if (connectedObjects == null) {
            return ""
        }
        for (document in connectedObjects){
            connectedObjectIDs.add(document.refID)
        }
        var connectedObjectsStr = connectedObjectIDs.joinToString()
        return connectedObjectsStr
    }

    fun returnConnectedObjects(string:String): MutableList<Long> {
        var connectedObjectIDs: MutableList<Long> = arrayListOf<Long>()
        string.split(",")
        for (document in connectedObjects){
            connectedObjectIDs.add(document.refID)
        }
        return connectedObjectIDs
    }

    fun getReverseConnectedObjects(): String {
        var connectedObjectIDs: MutableList<Long> = arrayListOf<Long>()
        if (reverseConnectedObjects == null) {
            return ""
        }
        var connectedObjectsStr = connectedObjectIDs.joinToString()
        return connectedObjectsStr
    }

    /**
     * The choice rests entirely on exists, so an object with refID 0 is always inserted and gets a
     * new refID.
     */
    open fun save(ctx: Context) {

        if(!exists(ctx)){
            insert(ctx)
        }
        else {
            update(ctx)
        }
    }

    /**
     * Removes every row with this refID; folders saved by insert are not touched here.
     */
    open fun delete(ctx:Context){
        ctx.database.use {
            delete("BASEOBJECT", "RefID = $refID")
        }
    }


    /**
     * Only five columns are filled; Type, ConnectedObjects and CategoryIDs are not included.
     */
    fun getBaseObjectValues(): ContentValues {
        val values = ContentValues()
        values.put("ID", ID)
        values.put("RefID", refID)
        values.put("UID", UID)
        values.put("Label", label)
        values.put("Sync", sync)
        return values
    }

    /**
     * Reads the highest RefID in the table and adds one; an empty table gives 1, and a highest
     * value of 41 gives 42.
     */
    fun getNextRefID(ctx: Context): Long{
        return ctx.database.use {
            var result = select("BaseObject", "RefID")
                    .orderBy("RefID desc")
                    .limit(1)
            result.exec{
                var value: Long = 1
                if (count >0 ) {
                    moveToNext()
                    value = getLong(0) + 1
                }
                value
            }
        }
    }


}
