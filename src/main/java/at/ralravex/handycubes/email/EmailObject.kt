/*
 * Models an email message that is kept in three forms: a row in a local SQLite table read and
 * written through Anko, a JSON body built by Jackson, and the server's data-object response parsed
 * with org.json. Saving writes the message row first and then saves each recipient and attachment
 * stamped with this message's refID. Loading reverses that: it selects the child refIDs by that
 * stamp and loads each child. Server data enters through getEmailObjectByID or the companion
 * helpers, which request a property tree with Khttp and fill a fresh instance via
 * parseEmailFromJson. The reply, reply-all and forward helpers derive a new draft from a fetched
 * message, add the server signature and hand the draft to the Build activity through
 * InstanceHolder.
 */
package at.ralravex.handycubes.email

import android.content.Context
import android.content.Intent
import android.support.v4.content.ContextCompat

import at.ralravex.handycubes.BaseObject
import at.ralravex.handycubes.Khttp
import at.ralravex.handycubes.database
import at.ralravex.handycubes.base.CubeActionObject
import at.ralravex.handycubes.base.DataObject
import at.ralravex.handycubes.base.Document
import at.ralravex.handycubes.base.RemoteLog
import at.ralravex.handycubes.base.Session
import at.ralravex.handycubes.utils.DBparser

import com.fasterxml.jackson.annotation.JsonFilter
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider

import org.jetbrains.anko.db.ClassParserConstructor
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update
import org.json.JSONArray
import org.json.JSONObject

/**
 * The filter id links this class to the SimpleFilterProvider built in getFilter. A Jackson mapper
 * without a provider for "serializer" throws when it serializes an instance, because the id cannot
 * be resolved.
 */
@JsonFilter("serializer")
class EmailObject() : BaseObject() {
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)   // 0 (no parent) is not sent, so queueing a mail keeps its parent
    @JsonProperty("EMailMessageParentID")
    var eMailMessageParentID: Long = 0
    @JsonProperty("QueueForSend")
    var queueForSend: Boolean = false
    @JsonProperty("BodyText")
    var bodyText: String = ""
    @JsonProperty("BodyHtml")
    var bodyHtml: String = ""
    @JsonProperty("BodyHtmlWithEmbeddedImages")
    var bodyHtmlWithEmbeddedImages: String = ""
    var description: String = ""
    @JsonProperty("Recipients")
    var recipients: MutableList<EmailAddressObject> = ArrayList()
    @JsonProperty("Attachments")
    var attachments: MutableList<EmailAttachment> = ArrayList()
    var sentTime: Long = 0
    var receivedTime: Long = 0
    /**
     * Null means there is no sender. insert and update store a null sender as refID 0, and the
     * class-parser constructor turns a 0 back into null.
     */
    var from: EmailAddressObject? = null
    var replyTo: EmailAddressObject? = null
    /**
     * Holds the integer code of an eMessageStatus entry, not the enum itself, so it can be stored
     * directly in the MessageStatus column.
     */
    var messageStatus: Int = 0

    /**
     * Each code appears twice, once under an English name and once under a German name, so the
     * code alone cannot tell the two apart.
     */
    enum class eMessageStatus private constructor(val i: Int) {
        Drafted(0),
        Sent(1),
        Received(2),
        SentOrReceived(3),

        Entwurf(0),
        Gesendet(1),
        Empfangen(2),
        GesendetOderEmpfangen(3);

        companion object {
            /**
             * Entries are inserted in declaration order, so the German names overwrite the English
             * ones. For example, map[1] ends up as Gesendet, not Sent.
             */
            private val map =
                HashMap<Int, eMessageStatus>().apply {
                    eMessageStatus.values().forEach { put(it.i, it) }
                }


            /**
             * Returns null for any code outside 0..3; for example, fromInt(4) gives null.
             */
            fun fromInt(type: Int): eMessageStatus? = map[type]


        }
    }

    init {
        // Runs for every constructor, including the class-parser one, because that constructor
        // delegates to this().
        type = "RalraVex.Data.EMail.EMailMessage"
    }

    /**
     * Anko's classParser builds rows through this constructor in loadByRefID. The parameters
     * follow the column order of the EmailObject insert, with from and replyTo arriving as stored
     * refIDs. Each refID is resolved by loading a full EmailAddressObject from the database during
     * row parsing.
     */
    @ClassParserConstructor
    constructor(
        refID:Long,
        BodyText: String,
        BodyHtml: String,
        BodyHtmlWithEmbeddedImages: String,
        Description: String,
        SentTime: Long,
        ReceivedTime: Long,
        from: Long,
        replyTo: Long,
        MessageStatus: Int
    ):this()
    {
        this.refID = refID
        this.bodyText = BodyText
        this.bodyHtml = BodyHtml
        this.bodyHtmlWithEmbeddedImages = BodyHtmlWithEmbeddedImages
        this.description = Description
        this.sentTime = SentTime
        this.receivedTime = ReceivedTime

        // Loading uses Session.ctx rather than a passed context, because a class-parser
        // constructor cannot receive one.
        this.from = EmailAddressObject()
        this.from?.refID = from
        this.from?.loadByRefID(Session.ctx)

        // A refID still 0 after loading means no sender was stored. Field is reset to null, so
        // callers can test with a plain null check.
        if(this.from != null){
            if(this.from!!.refID == 0L){
                this.from = null
            }
        }

        this.replyTo = EmailAddressObject()
        this.replyTo?.refID = replyTo
        this.replyTo?.loadByRefID(Session.ctx)

        if(this.replyTo != null){
            if(this.replyTo!!.refID == 0L){
                this.replyTo = null
            }
        }

        this.messageStatus = MessageStatus
    }



    /**
     * The base row is inserted first. The message row and its children are then written with the
     * current refID, so that value must be set by the time super.insert returns.
     */
    override fun insert(ctx: Context) {
        super.insert(ctx)
        // 0 is the stored marker for "no address" and is mapped back to null by the class-parser
        // constructor.
        var fromRefID:Long = 0
        if(from != null){
            fromRefID = from!!.refID
        }
        var replyToRefID:Long = 0
        if(replyTo != null){
            replyToRefID = replyTo!!.refID
        }

        ctx.database.use {

            // The sender column is named "Von". The constructor reads it positionally, so renaming
            // the key here would not change what is loaded.
            insert(
                "EmailObject",
                "RefID" to refID,
                "BodyText" to bodyText,
                "BodyHtml" to bodyHtml,
                "BodyHtmlWithEmbeddedImages" to bodyHtmlWithEmbeddedImages,
                "Description" to description,
                "SentTime" to sentTime,
                "ReceivedTime" to receivedTime,
                "Von" to fromRefID,
                "ReplyTo" to replyToRefID,
                "MessageStatus" to messageStatus
            )
        }

        // Stamping each child with this refID is what lets loadByRefID find it again through the
        // emailobjectrefid and EmailRefID queries.
        for (r in recipients){
            r.emailobjectrefid = refID
            r.save(ctx)

        }

        for (a in attachments){
            a.emailRefID = refID
            a.save(ctx)

        }
    }

    /**
     * Mirrors insert, but rewrites the existing row matched by RefID and saves every child again
     * with the current parent refID.
     */
    override fun update(ctx: Context) {
        super.update(ctx)
        var fromRefID:Long = 0
        if(from != null){
            fromRefID = from!!.refID
        }
        var replyToRefID:Long = 0
        if(replyTo != null){
            replyToRefID = replyTo!!.refID
        }
        ctx.database.use {

            // RefID is written back with its own value. Only the where clause decides which row
            // changes.
            update(
                "EmailObject",
                "RefID" to refID,
                "BodyText" to bodyText,
                "BodyHtml" to bodyHtml,
                "BodyHtmlWithEmbeddedImages" to bodyHtmlWithEmbeddedImages,
                "Description" to description,
                "SentTime" to sentTime,
                "ReceivedTime" to receivedTime,
                "Von" to fromRefID,
                "ReplyTo" to replyToRefID,
                "MessageStatus" to messageStatus
            )
                .whereArgs("RefID = " + refID.toString())
                .exec()
        }

        for (r in recipients){
            r.emailobjectrefid = refID
            r.save(ctx)

        }

        for (a in attachments){
            a.emailRefID = refID
            a.save(ctx)

        }
    }



    /**
     * Fills this instance from the local tables in three steps: the message row, then the
     * recipients, then the attachments.
     */
    override fun loadByRefID(ctx:Context) {
        super.loadByRefID(ctx)

        var eo:List<EmailObject> = listOf()

        // Any failure in the row query is printed and swallowed. The scalar fields then keep their
        // previous values, and the child queries still run.
        try {
            ctx.database.use {
                eo = select("EmailObject")
                    .whereArgs("RefID = " + refID.toString())
                    .limit(1)
                    .parseList(classParser())
            }
        }catch (e:Exception){
            println(e)
        }

        // The row is parsed into a temporary object through the class-parser constructor. Only its
        // values are copied, so this instance keeps its identity.
        if(eo.isNotEmpty()){
            bodyText = eo[0].bodyText
            bodyHtml = eo[0].bodyHtml
            bodyHtmlWithEmbeddedImages = eo[0].bodyHtmlWithEmbeddedImages
            description = eo[0].description
            sentTime = eo[0].sentTime
            receivedTime = eo[0].receivedTime
            from = eo[0].from
            replyTo = eo[0].replyTo
            messageStatus = eo[0].messageStatus
        }


        // Only the RefID column is selected. Each recipient is then loaded by its own loadByRefID
        // call rather than parsed from this query.
        var rids: List<Long> = ctx.database.use {
            select("EmailAddressObject" ,"RefID")
                .whereArgs("emailobjectrefid = " + refID.toString())
                .exec{ DBparser.ParseLongList(this) }
        }

        // Children are appended to the existing lists without clearing them first. Loading into an
        // object that already holds recipients or attachments adds them a second time.
        for (id in rids){
            val temp =  EmailAddressObject()
            temp.refID = id
            temp.loadByRefID(ctx)
            recipients.add(temp)
        }

        var aids: List<Long> = ctx.database.use {
            select("EmailAttachment" ,"RefID")
                .whereArgs("EmailRefID = " + refID.toString())
                .exec{ DBparser.ParseLongList(this) }
        }

        for (id in aids){
            val temp =  EmailAttachment()
            temp.refID = id
            temp.loadByRefID(ctx)
            attachments.add(temp)
        }

    }

    /**
     * Serializes this message with the field filter from getFilter and the NON_EMPTY rule. The
     * pretty-printed form goes to stdout, and the compact form is returned.
     */
    fun toJson(): String {
        val mapper = ObjectMapper().setFilterProvider(getFilter())
        // Empty strings, empty lists and nulls are dropped from the output. The NON_DEFAULT
        // annotation on the parent id overrides this rule for that field alone.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY)
        val json = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this)
        println(json)

        return mapper.writer().writeValueAsString(this)
    }

    private fun getFilter(): SimpleFilterProvider {
        val fieldsToSkip = arrayOf(
            "assignedUserIDs",
                "emailMessageParentID",
                "parentMessageID",
                "categoryIDs",
                "connectedObjects",
                "baseObjectValues",
                "id",
                "uid",
                "label",
                "refID",
                "filename",
                "chip",
                "sync",
                "type",
                "email",
                "name",
                "addressType",
                "extension",
                "filesize",
                "attachments",
                "documentID",
                "recipients",
                "file",
                "bodyText",
                "bodyHtml",
                "bodyHtmlWithEmbeddedImages",
                "sentTime",
                "receivedTime",
                "emailobjectrefid",
                "messageStatus",
                "queueForSend",
                "documentRefID",
                "emailRefID",
                "versionId"
            )
        // serializeAllExcept keeps every property whose name is not in the list. A new field is
        // therefore sent unless it is added here.
        return SimpleFilterProvider()
            .addFilter("serializer",
            SimpleBeanPropertyFilter.serializeAllExcept(
                *fieldsToSkip
            )
        )

    }

    /**
     * Copies a server data-object response into this instance. The same scalar fields are
     * overwritten for each element, so the last element wins, while recipients, attachments and
     * reverse connections accumulate across elements.
     */
    fun parseEmailFromJson (ctx:Context, email: JSONArray){
        try {

            for (i in 0..email.length() - 1) {
                val item = email.getJSONObject(i)

                ID = item.getLong("ID")
                label = item.getString("Label")
                bodyText = item.getString("BodyText")
                bodyHtml = item.getString("BodyHtml")
                bodyHtmlWithEmbeddedImages = item.getString("BodyHtmlWithEmbeddedImages")
                description = item.getString("Description")

                // org.json returns the text "null" for a JSON null. This check stops getLong from
                // failing on it and leaves the time at its previous value, 0 on a fresh object.
                val sentTimeString = item.getString("SentTime")
                if (!sentTimeString.contains("null")) {
                    sentTime = item.getLong("SentTime")
                }
                val receivedTimeString = item.getString("ReceivedTime")
                if (!receivedTimeString.contains("null")) {
                    receivedTime = item.getLong("ReceivedTime")
                }

                // Only the address and display name are set. The refID stays 0, so a message built
                // this way stores no sender on insert unless the address is saved separately.
                if (item.has("From")) {
                    val from = item.get("From") as JSONObject

                    this.from = EmailAddressObject()
                    this.from!!.email = from.getString("Email")
                    this.from!!.name = from.getString("Name")

                }

                if (item.has("ReplyTo")) {
                    val from = item.get("ReplyTo") as JSONObject

                    this.replyTo = EmailAddressObject()
                    this.replyTo!!.email = from.getString("Email")
                    this.replyTo!!.name = from.getString("Name")

                }

                // Recipients carry their server ID and an address type given by enum name. The
                // name is converted to its integer code for addressType.
                if (item.has("Recipients")) {
                    val recipients = item.get("Recipients") as JSONArray
                    for (i in 0..recipients.length() - 1) {
                        val item = recipients.getJSONObject(i)
                        val temp = EmailAddressObject()

                        temp.ID = item.getLong("ID")
                        temp.email = item.getString("Email")
                        temp.name = item.getString("Name")
                        item.get("AddressType")
                        // valueOf throws on a name the enum lacks. The outer catch then stops
                        // parsing and leaves every later field and item unread.
                        temp.addressType = EmailAddressObject.eAddressType.valueOf(item.getString("AddressType")).i
                        this.recipients.add(temp)
                    }
                }

                // Keys such as "Document.ID" are flat dotted names that echo the nested properties
                // requested in getEmailObjectByID.
                if (item.has("Attachments")) {
                    val Attachments = item.get("Attachments") as JSONArray
                    for (i in 0..Attachments.length() - 1) {
                        val item = Attachments.getJSONObject(i)
                        val temp = EmailAttachment()
                        // The attachment entry's own ID is kept as versionId, while ID holds the
                        // ID of the document it points to.
                        temp.versionId = item.getLong("ID")
                        temp.ID = item.getLong("Document.ID")
                        temp.label = item.getString("Document.Label")
                        temp.extension = item.getString("Document.Extension")
                        temp.filesize = item.getLong("Document.SizeKB")

                        this.attachments.add(temp)
                    }
                }

                // Connected objects are read as Document instances with their ID, type, type label
                // and label.
                if (item.has("ReverseConnectedObjects")) {
                    val ReverseConnectedObjects = item.get("ReverseConnectedObjects") as JSONArray
                    for (i in 0..ReverseConnectedObjects.length() - 1) {
                        val item = ReverseConnectedObjects.getJSONObject(i)
                        val temp = Document()
                        temp.ID = item.getLong("ID")
                        temp.type = item.getString("Type")
                        temp.typeLabel = item.getString("TypeLabel")
                        temp.label = item.getString("Label")

                        this.reverseConnectedObjects.add(temp)
                    }
                }


            }

        } catch (e: Exception) {
            // Every failure above is logged here, and the values already assigned are kept. The
            // object can therefore end up partly filled.
            RemoteLog.error(ctx, "Email.EmailObject", "error in method parseData()", e)
        }
    }

    /**
     * Returns a new EmailObject rather than filling this one. If Khttp returns null, the result
     * stays empty, with ID 0 and no recipients.
     */
    fun getEmailObjectByID(ctx:Context,id:Long):EmailObject{
        val dataobject = DataObject()
        dataobject.id = id

        // Each Property names one field the server should return, and nested properties select
        // fields of related objects. parseEmailFromJson reads these same names.
        dataobject.properties.add(DataObject.Property("Label"))
        dataobject.properties.add(DataObject.Property("BodyText"))
        dataobject.properties.add(DataObject.Property("BodyHtml"))
        dataobject.properties.add(DataObject.Property("BodyHtmlWithEmbeddedImages"))
        dataobject.properties.add(DataObject.Property("Description"))
        dataobject.properties.add(DataObject.Property("SentTime"))
        dataobject.properties.add(DataObject.Property("ReceivedTime"))


        val fromProperty = DataObject.Property("From")
        fromProperty.properties.add(DataObject.Property("Email"))
        fromProperty.properties.add(DataObject.Property("Name"))
        dataobject.properties.add(fromProperty)

        val replyToProperty = DataObject.Property("ReplyTo")
        replyToProperty.properties.add(DataObject.Property("Email"))
        replyToProperty.properties.add(DataObject.Property("Name"))
        dataobject.properties.add(replyToProperty)

        val recipientsProperty = DataObject.Property("Recipients")
        recipientsProperty.properties.add(DataObject.Property("Email"))
        recipientsProperty.properties.add(DataObject.Property("Name"))
        recipientsProperty.properties.add(DataObject.Property("AddressType"))
        dataobject.properties.add(recipientsProperty)

        val attachmentsProperty = DataObject.Property("Attachments")
        attachmentsProperty.properties.add(DataObject.Property("Document.ID"))
        attachmentsProperty.properties.add(DataObject.Property("Document.Label"))
        attachmentsProperty.properties.add(DataObject.Property("Document.Extension"))
        attachmentsProperty.properties.add(DataObject.Property("Document.SizeKB"))
        dataobject.properties.add(attachmentsProperty)

        val reverseConnectionsProperty = DataObject.Property("ReverseConnectedObjects")
        reverseConnectionsProperty.properties.add(DataObject.Property("ID"))
        reverseConnectionsProperty.properties.add(DataObject.Property("Type"))
        reverseConnectionsProperty.properties.add(DataObject.Property("TypeLabel"))
        reverseConnectionsProperty.properties.add(DataObject.Property("Label"))
        reverseConnectionsProperty.properties.add(DataObject.Property("Extension"))
        dataobject.properties.add(reverseConnectionsProperty)


        // The reply is expected to be the JSON array that parseEmailFromJson walks.
        var s = Khttp.getDataObject(ctx, dataobject)

        val temp = EmailObject()

        if(s != null) {
            temp.parseEmailFromJson(ctx, s)
        }

        return temp
    }

    fun saveAsJson(){


    }

    companion object {

        /**
         * Asks the server for the signature as plain text and returns it with real line breaks and
         * without the recipient-salutation placeholder. Returns "" on any failure.
         */
        fun getSignature(ctx : Context): String {
            var signature = ""

            try {
                val ca = CubeActionObject()
                ca.name = "RalraVex.Data.EMail.Actions.GetBodyHtmlForEMailMessage"

                ca.parameters.add(CubeActionObject.Parameter("AsPlainText", true))
                // The escaped string is a literal backslash followed by n. The server marks line
                // ends with it, and the replace below turns it into newlines.
                ca.parameters.add(CubeActionObject.Parameter("NewLineSymbol", "\\n"))

                val s = Khttp.cubeAction(ctx, ca)

                if (s != null) {
                    // Only the "tagvalue" of the first element of the action result is used.
                    signature = s.getJSONObject(0).getString("tagvalue")
                }
            } catch (e: Exception) {
                RemoteLog.error(ctx,"Email.EmailObject", "error in method getSignature()", e)
                // An exception returns "" at once, so no partly processed signature is returned.
                return ""
            }

            signature = signature.replace("\\n","\n")
            signature = signature.replace("{:Recipient.Salutation:}","")
            return signature

        }
        /**
         * Fetches the message with the given id, builds a reply draft addressed to its reply-to
         * address, or to its sender when no reply-to is set, and opens the Build activity. If
         * neither is set, the draft has no recipient.
         */
        fun onReply(ctx : Context, id : Long){
            val email = EmailObject()
            val s = Khttp.getDataObject(ctx, getDataObjectforEmail(id))

            if(s != null) {
                email.parseEmailFromJson(ctx, s)
            }

            val emailTo = EmailObject()

            // Linking the draft to the original message. Since this is nonzero, the NON_DEFAULT
            // rule includes it in the JSON.
            emailTo.eMailMessageParentID = id


            if (email.replyTo != null) {
                emailTo.recipients.add(
                    EmailAddressObject.create(
                        email.replyTo!!.name,
                        email.replyTo!!.email,
                        EmailAddressObject.eAddressType.To
                    )
                )

            } else {
                if (email.from != null) {
                    emailTo.recipients.add(
                        EmailAddressObject.create(
                            email.from!!.name,
                            email.from!!.email,
                            EmailAddressObject.eAddressType.To
                        )
                    )

                }
            }

            // Prefixes the original label. A label that already starts with "AW: " gets a second
            // prefix.
            emailTo.label = "AW: " + email.label


            // Original attachment and connection objects are added by reference, so the draft and
            // the fetched message share the same instances.
            for (d in email.attachments) {
                emailTo.attachments.add(d)
            }

            for (d in email.reverseConnectedObjects) {
                emailTo.reverseConnectedObjects.add(d)
            }

            //Nachricht
            emailTo.bodyText = getSignature(ctx)


            // The draft is not written to the local database here. It reaches the Build activity
            // only through the "Email" key.
            InstanceHolder.addObjectForKey(emailTo,"Email")

            val intent = Intent(ctx, Build::class.java)
            ContextCompat.startActivity(ctx, intent, null)

        }

        /**
         * Same as onReply, but it also copies the original message's An and CC recipients. The
         * body starts with an empty line before the signature.
         */
        fun onReplyAll(ctx : Context, id : Long){
            val email = EmailObject()
            val s = Khttp.getDataObject(ctx, getDataObjectforEmail(id))

            if(s != null) {
                email.parseEmailFromJson(ctx, s)
            }

            val emailTo = EmailObject()

            emailTo.eMailMessageParentID = id


            if (email.replyTo != null) {
                emailTo.recipients.add(
                    EmailAddressObject.create(
                        email.replyTo!!.name,
                        email.replyTo!!.email,
                        EmailAddressObject.eAddressType.To
                    )
                )

            } else {
                if (email.from != null) {
                    emailTo.recipients.add(
                        EmailAddressObject.create(
                            email.from!!.name,
                            email.from!!.email,
                            EmailAddressObject.eAddressType.To
                        )
                    )

                }
            }
            // No duplicate check is made. An address that is both the sender and an An or CC
            // recipient appears twice.
            for (r in email.recipients) {
                if(r.addressType == EmailAddressObject.eAddressType.An.i || r.addressType == EmailAddressObject.eAddressType.CC.i ){
                    emailTo.recipients.add(r)
                }

            }

            emailTo.label = "AW: " + email.label

            for (d in email.attachments) {
                emailTo.attachments.add(d)
            }

            for (d in email.reverseConnectedObjects) {
                emailTo.reverseConnectedObjects.add(d)
            }


            //Nachricht
            emailTo.bodyText = "\n"+ getSignature(ctx)

            InstanceHolder.addObjectForKey(emailTo,"Email")

            val intent = Intent(ctx, Build::class.java)
            ContextCompat.startActivity(ctx, intent, null)

        }
        /**
         * Builds a forward draft with the original label prefixed by "WG: " and its attachments
         * and connections, but with no recipients, so the user must add them in the Build
         * activity.
         */
        fun forward(ctx : Context, id : Long){
            val email = EmailObject()
            val s = Khttp.getDataObject(ctx, getDataObjectforEmail(id))

            if(s != null) {
                email.parseEmailFromJson(ctx, s)
            }

            val emailTo = EmailObject()
            emailTo.eMailMessageParentID = id
            emailTo.label = "WG: " + email.label

            for (d in email.attachments) {
                emailTo.attachments.add(d)
            }

            for (d in email.reverseConnectedObjects) {
                emailTo.reverseConnectedObjects.add(d)
            }


            //Nachricht
            emailTo.bodyText = "\n"+ getSignature(ctx)


            InstanceHolder.addObjectForKey(emailTo,"Email")

            val intent = Intent(ctx, Build::class.java)
            ContextCompat.startActivity(ctx, intent, null)

        }
    }

}
