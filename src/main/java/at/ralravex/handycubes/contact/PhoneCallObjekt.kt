/*
 * Models a CRM phone call that is stored in the local PhoneCallObject table, keyed by RefID, and
 * sent to a server as JSON. The no-argument constructor marks a new call as waiting for sync, and
 * the Anko constructor rebuilds a call from a table row. insert and update first run the
 * BaseObject logic and then write the call columns. loadByRefID copies the matching row into this
 * instance. The companion's sync loads a call, sends toJson through Khttp and saves the outcome as
 * the sync state.
 */
package at.ralravex.handycubes.contact

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.util.Log

import at.ralravex.handycubes.BaseObject
import at.ralravex.handycubes.Khttp
import at.ralravex.handycubes.base.RemoteLog
import at.ralravex.handycubes.getDatabase
import at.ralravex.handycubes.utils.SyncQue
import at.ralravex.handycubes.utils.getUnixUTC

import com.fasterxml.jackson.annotation.JsonFilter
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider

import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update
import org.jetbrains.anko.db.ClassParserConstructor

/**
 * This filter id must match the one registered in getFiler, or Jackson cannot serialize this
 * class.
 */
@JsonFilter("serializer")
class PhoneCallObjekt : BaseObject {

    /**
     * refID is left unset here; callers such as sync assign it before loading.
     */
    constructor() {
        type = "RalraVex.Data.Crm.PhoneCall"
        sync = SyncQue.WAITFORSYNC
        PhoneNumber = ""
        CallType = eCallType.None
    }

    @JsonProperty("PhoneNumber")
    var PhoneNumber: String
    @JsonProperty("CallType")
    var CallType: PhoneCallObjekt.eCallType
    @JsonProperty("Caller")
    var Caller: Long = 0
    @JsonProperty("Receiver")
    var Receiver: Long = 0
    @JsonProperty("StartTime")
    var StartTime: Long = 0
    @JsonProperty("EndTime")
    var EndTime: Long = 0

    /**
     * The parameters follow the column order used by insert, so classParser can map each row onto
     * this constructor.
     */
    @ClassParserConstructor
    constructor(refid: Long, phoneNumber: String, caller: Long, receiver: Long, startTime: Long, endTime: Long, callType: Int) : this() {
        PhoneNumber = phoneNumber
        Caller = caller
        Receiver = receiver
        StartTime = startTime
        EndTime = endTime
        // fromInt returns null for an unmapped code such as 7, and the !! then throws while the
        // row is being parsed.
        CallType = eCallType.fromInt(callType)!!
    }

    fun doPhoneCall(ctx: Context) {
        try {
            // ACTION_CALL dials at once rather than opening the dialer. If startActivity throws,
            // StartTime and CallType stay unchanged.
            ContextCompat.startActivity(ctx, Intent(Intent.ACTION_CALL, Uri.parse("tel: $PhoneNumber")), null)
            StartTime = getUnixUTC()
            Log.e("UNIX", getUnixUTC().toString())
            CallType = PhoneCallObjekt.eCallType.Outgoing
        }catch (ex: Exception) {
            RemoteLog.error(ctx, "PhoneCallObjekt.doPhoneCall", "error while calling", ex)
        }
    }

    fun sendSMS(ctx: Context){
        try {
            // ACTION_SENDTO with an smsto: URI opens a messaging app addressed to this number,
            // with an empty body.
            val uri = Uri.parse("smsto:" + PhoneNumber)
            val sendTo = Intent(Intent.ACTION_SENDTO, uri)
            sendTo.putExtra("sms_body", "")
            ContextCompat.startActivity(ctx, sendTo, null)
        } catch (ex: Exception) {
            RemoteLog.error(ctx, "PhoneCallObjekt.sendSMS", "error while calling", ex)
        }
    }

    /**
     * Prints a pretty-printed copy to stdout and returns the compact form. NON_EMPTY leaves out
     * null and empty-string values.
     */
    fun toJson(): String {
        val mapper = ObjectMapper().setFilterProvider(getFiler())
        mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY)
        val json = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this)
        println(json)
        return mapper.writer().writeValueAsString(this)
    }

    enum class eCallType(val i: Int) {
        None(0),
        Incoming(1),
        Outgoing(2),
        Missed(3);

        companion object {
            /**
             * Maps each stored Int code to its constant; for example, 2 gives Outgoing.
             */
            private val map = eCallType.values().associateBy(eCallType::i)
            fun fromInt(type: Int) = map[type]
        }
    }

    fun getFiler(): SimpleFilterProvider {
        // These names are removed from the output. The lowercase call properties are listed but
        // their capitalised @JsonProperty names are not, so only the capitalised spellings are
        // sent, without the base bookkeeping fields.
        val fieldsToSkip = arrayOf("filer","phoneNumber","caller","receiver","startTime","endTime","callType","connectedObjects","sync", "id", "uid", "label", "type", "refID","baseObjectValues")
        return SimpleFilterProvider().addFilter("serializer", SimpleBeanPropertyFilter.serializeAllExcept(*fieldsToSkip))
    }

    /**
     * CallType is stored as its Int code, which the parsing constructor turns back into the enum.
     */
    override fun insert(ctx: Context) {
        super.insert(ctx)
        ctx.getDatabase().use {
            insert("PhoneCallObject",
                    "RefID" to refID,
                    "PhoneNumber" to PhoneNumber,
                    "Caller" to Caller,
                    "Receiver" to Receiver,
                    "StartTime" to StartTime,
                    "EndTime" to EndTime,
                    "CallType" to CallType.i
            )
        }
    }

    /**
     * The row is found by RefID. RefID itself is not rewritten.
     */
    override fun update(ctx: Context) {
        super.update(ctx)
        ctx.getDatabase().use {
            update("PhoneCallObject",
                    "PhoneNumber" to PhoneNumber,
                    "Caller" to Caller,
                    "Receiver" to Receiver,
                    "StartTime" to StartTime,
                    "EndTime" to EndTime,
                    "CallType" to CallType.i
            ).whereArgs("RefID = " + refID).exec()
        }
    }

    /**
     * Reads at most one row. If none matches, the fields keep their current values.
     */
    override fun loadByRefID(ctx: Context) {
        super.loadByRefID(ctx)
        val rows: List<PhoneCallObjekt> = ctx.getDatabase().use {
            select("PhoneCallObject")
                    .whereArgs("RefID = " + refID).limit(1)
                    .parseList(classParser())
        }
        if (rows.size > 0) {
            PhoneNumber = rows[0].PhoneNumber
            Caller = rows[0].Caller
            Receiver = rows[0].Receiver
            StartTime = rows[0].StartTime
            EndTime = rows[0].EndTime
            CallType = rows[0].CallType
        }
    }

    companion object {
        /**
         * A null or false result from sendObject counts as failure. An exception, whether from
         * loading or sending, is only logged, so the stored sync state stays as it was.
         */
        public fun sync(ctx: Context, refid: Long) {
            val call = PhoneCallObjekt()
            call.refID = refid
            try {
                call.loadByRefID(ctx)
                if (Khttp.sendObject(ctx, call.toJson()) == true) {
                    call.sync = SyncQue.FINISHED
                    call.save(ctx)
                    Log.e("Phonecallobject", "Sync success")
                }else{
                    call.sync = SyncQue.FAILED
                    call.save(ctx)
                    Log.e("Phonecallobject", "Sync failed")
                }
            }catch(ex:Exception){
                RemoteLog.error(ctx,"PhoneCallObject.Sync","can not sync data", ex)
            }
        }
    }
}
