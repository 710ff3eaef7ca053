/*
 * Stores a status report entry in the local StatusReportEntry table and sends it to the server in
 * stages. insert and update write the parent object, receiver list, description and checklist
 * reference into one row. loadByRefID and loadSyncProperties read them back through anko's
 * classParser, which builds a temporary entry with the annotated constructor. toJson serializes
 * the entry under a property filter. The companion sync sends the entry three times: first bare
 * with its folders, then once per pending document, then in full with notifyUsers set, recording
 * the sync state in between.
 */
package at.ralravex.handycubes.statusReport

import android.content.Context

import at.ralravex.handycubes.BaseObject
import at.ralravex.handycubes.database
import at.ralravex.handycubes.Khttp
import at.ralravex.handycubes.base.CheckList
import at.ralravex.handycubes.base.Document
import at.ralravex.handycubes.base.Folder
import at.ralravex.handycubes.base.RemoteLog
import at.ralravex.handycubes.utils.DBparser
import at.ralravex.handycubes.utils.SyncQue

import com.fasterxml.jackson.annotation.JsonFilter
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider

import org.jetbrains.anko.db.ClassParserConstructor
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update

/**
 * The filter id here must match the id registered in getFilter, since toJson's mapper looks it up
 * by this name.
 */
@JsonFilter("serializer")
public class StatusReportEntry() :BaseObject(){
    @JsonProperty("ParentObject")
    var parentObject=0L
    @JsonProperty("Receivers")
    var receivers:MutableList<Long> =ArrayList<Long>()
    @JsonProperty("Description")
    var description=""
    @JsonProperty("Checklist")
    var checklist:CheckList?=null
    @JsonProperty("NotifyUsers")
    var notifyUsers=false
    var parentObjectLabel=""
    /**
     * Has no JsonProperty; it links this entry to its CheckList row through the ChecklistRefId
     * column.
     */
    var checklistRefId=0L

    init{
        // Also runs for rows built by classParser, because the secondary constructor delegates to
        // this().
        type="RalraVex.Data.Tms.StatusReportEntry"
    }

    /**
     * classParser fills these parameters in the column order of the select calls below
     * (ParentObject, receivers, description, ChecklistRefId), so that order has to stay in step
     * with this signature.
     */
    @ClassParserConstructor
    constructor(parentobject:Long,receiverstring:String,desc:String,checklistRefId:Long):this(){
        this.parentObject=parentobject
        this.description=desc
        var tmp=receiverstring.split(",")
        // an empty receiver string still splits into one empty element
        if(!tmp.isEmpty() && receiverstring.isNotBlank()){
            for(i in tmp){
                // Example: "3, 7" splits into "3" and " 7", and trim gives 3 and 7; a non-numeric
                // piece makes toLong throw NumberFormatException.
                receivers.add(i.trim().toLong())
            }
        }
        this.checklistRefId=checklistRefId

    }

    override fun insert(ctx:Context){
        //echte Daten
        super.insert(ctx)
        //Checklist hinzufügen
        if(checklist!=null){
            // The checklist is saved before the row is written so that its refID can be stored in
            // ChecklistRefId.
            checklist!!.save(ctx)
            checklistRefId=checklist!!.refID
        }
        //echte Daten
        var stringreceivers=receivers.joinToString(prefix="",postfix="",separator = ", ")
        ctx.database.use {
            insert("StatusReportEntry",
                Pair("RefID",refID),
                Pair("ParentObject",parentObject),
                Pair("receivers",stringreceivers),
                Pair("description",description),
                Pair("ChecklistRefId",checklistRefId)
            )
        }
    }

    override fun update(ctx: Context) {
        //echte Daten
        super.update(ctx)
        //Checklist hinzufügen
        if(checklist!=null){
            checklist!!.save(ctx)
            checklistRefId=checklist!!.refID
        }
        //echte Daten
        var stringreceivers=receivers.joinToString(prefix="",postfix="",separator = ", ")
        ctx.database.use {
            // Only these four columns are rewritten; the row is chosen by the current refID.
            update("StatusReportEntry",
                Pair("ParentObject",parentObject),
                Pair("receivers",stringreceivers),
                Pair("description",description),
                Pair("ChecklistRefId",checklistRefId)
            ).whereArgs("RefID = ${refID}" ).exec()
        }
    }

    override fun loadByRefID(ctx:Context){
        super.loadByRefID(ctx)
        // checklistRefId is not copied from the row here, so the checklist below is loaded with
        // whatever value the caller set beforehand, as sync does for last.
        var data=ctx.database.use {
            select("StatusReportEntry","ParentObject","receivers","description","ChecklistRefId").whereArgs("RefID = ${refID}").limit(1).parseList(classParser<StatusReportEntry>())
        }
        if(!data.isEmpty()){
            receivers=data[0].receivers
            parentObject=data[0].parentObject
            description=data[0].description
        }
        // Any earlier checklist is replaced; with checklistRefId still 0 a CheckList with refID 0
        // is loaded.
        checklist= CheckList()
        checklist!!.refID=checklistRefId
        checklist!!.loadByRefID(ctx)
    }



    @Throws(JsonProcessingException::class)
    fun toJson(): String {
        val mapper = ObjectMapper()
            .setFilterProvider(getFilter())
        // NON_EMPTY leaves out null values, empty strings and empty lists.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY)
        // A pretty-printed copy goes to standard output; the compact form is what is returned and
        // sent.
        println(mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this))
        return mapper.writer().writeValueAsString(this)
    }

    override fun loadSyncProperties(ctx:Context,refID:Long) {
        super.loadSyncProperties(ctx, refID)

        var datas= ctx.database.use {
            // The query uses the refID parameter, not this object's field.
            select("StatusReportEntry","ParentObject","receivers","description","ChecklistRefId").whereArgs("RefID = ${refID}").orderBy("RefID desc").limit(1).parseList(classParser<StatusReportEntry>())
        }
        if(!datas.isEmpty()){
            parentObject=datas[0].parentObject
            receivers=datas[0].receivers
            description=datas[0].description
            // Unlike loadByRefID, the checklist reference is taken from the row.
            checklistRefId=datas[0].checklistRefId
        }

        checklist= CheckList()
        checklist!!.refID=checklistRefId
        checklist!!.loadByRefID(ctx)
    }

    private fun getFilter(): SimpleFilterProvider {
        return SimpleFilterProvider()
            .addFilter(
                "serializer", SimpleBeanPropertyFilter.serializeAllExcept(
                "description",
                "assignedUserIDs",
                "parentMessageID",
                "categoryIDs",
                "connectedObjects",
                "file",
                "baseObjectValues",
                "sync",
                "type",
                "id",
                "uid",
                "label",
                "refID",
                "filename",
                "userCreated",
                "folders",
                "extension",
                "items",
                "baseObjectRefID",
                "values",
                "namespace",
                "baseObjectRefID",
                "filesize",
                "createconnection",
                "parentObject",
                "receivers",
                "notifyUsers",
                "parentObjectLabel",
                "checklist",
                "checklistId",
                "checklistEntryParent",
                "index",
                "position",
                "checklistEntryParentRefId",
                "comment",
                "entries",
                "checklistEntryType",
                "checked",
                "checklistRefId"
            )
            )
    }

    fun loadEmptyFolder(ctx:Context){
        // folders belonging to this entry, loaded without their items
        var refids=ctx.database.use {
            // Each call appends to folders, so calling it twice on one instance lists every folder
            // twice.
            select("Folder","RefID").whereArgs("BaseObjectRefID=${refID}").exec { DBparser.ParseLongList(this) }
        }
        for(refid in refids){
            var folder=Folder()
            folder.refID=refid
            folder.loadByRefID(ctx)
            folders.add(folder)
        }
    }

    companion object{
        fun sync(ctx:Context,refID:Long){
            //Erste Substanz des Objekts Senden
            var empty=StatusReportEntry()
            try{
                empty.loadSyncProperties(ctx,refID)
                empty.loadEmptyFolder(ctx)
                //ersten teil anhängen
                if(!Khttp.sendObject(ctx,empty.toJson())) throw Exception("entry not sent")
                // PARTLY marks that the bare entry reached the server but its documents have not
                // yet been sent.
                empty.setSyncStatus(ctx,SyncQue.PARTLY)
            }catch(e:Exception){
                empty.setSyncStatus(ctx,SyncQue.FAILED)
                RemoteLog.error(ctx,"StatusReportObject.Sync","error while sending empty object",e)
                return
            }

            var items=StatusReportEntry()
            try{
                items.loadSyncProperties(ctx,refID)
                items.loadEmptyFolder(ctx)
                // Each document is added to its folder's items and the whole entry is sent again.
                // A document is marked finished and removed only after a successful send.
                // Otherwise the sync fails; the next run sends the documents still waiting.
                for(f in items.folders){
                    // These are the documents of this folder still waiting for sync.
                    var refids=f.getRefIdsForSync(ctx)
                    if(!refids.isEmpty()){
                        for(id in refids){
                            var temp=Document()
                            temp.refID=id
                            temp.loadByRefID(ctx)
                            // Since each document is removed again after its send, every request
                            // carries exactly one document: a folder holding documents 5 and 6
                            // leads to two sends, each with one of them.
                            f.items.add(temp)
                            var ok= Khttp.sendObject(ctx,items.toJson())
                            if(ok){
                                temp.setSyncFinished(ctx)
                                f.items.remove(temp)
                            } else throw Exception("document not sent")
                        }
                    }
                }
                // The final send uses a new instance so that no document items from the loop are
                // included.
                var last=StatusReportEntry()
                last.refID=items.refID
                last.checklistRefId=items.checklistRefId
                // Only this last send has notifyUsers set, so the notification follows all
                // documents.
                last.notifyUsers=true
                last.loadByRefID(ctx)

                if(!Khttp.sendObject(ctx,last.toJson())) throw Exception("entry not sent")


            }catch (e:Exception){
                // Documents already marked finished stay finished; only the entry's status becomes
                // FAILED.
                items.setSyncStatus(ctx,SyncQue.FAILED)
                RemoteLog.error(ctx,"StatusReportObject.Sync","error while sending items",e)
                return
            }
            // FINISHED is set only when every send succeeded.
            items.setSyncStatus(ctx,SyncQue.FINISHED)

        }
    }
}
