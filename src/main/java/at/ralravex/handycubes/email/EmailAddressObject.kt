/*
 * Models one address of an email, which Jackson serializes under the listed property names and
 * which is also stored in the EmailAddressObject table. insert, update and loadByRefID each call
 * the BaseObject version first, then write or read the row keyed by refID. emailobjectrefid ties
 * the address to its email. create builds an unsaved instance, and the annotated constructor is
 * the one Anko's classParser uses to turn rows into objects.
 */
package at.ralravex.handycubes.email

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
class EmailAddressObject() : BaseObject() {
    init {
        type="RalraVex.Data.EMail.EMailMessageAddress"
    }

    @JsonProperty("Email")
    var email : String = ""

    @JsonProperty("Name")
    var name : String = ""

    @JsonProperty("AddressType")
    var addressType : Int = eAddressType.Sender.i

    /**
     * Not a JSON property; it is kept only in the table column of the same name.
     */
    var emailobjectrefid:Long = 0

    companion object {
        fun create(name: String, email: String, addressType : eAddressType) : EmailAddressObject {
            val result = EmailAddressObject()
            result.name = name
            result.email = email
            result.addressType = addressType.i
            return result
        }
    }

    override fun insert(ctx: Context) {
        super.insert(ctx)
        ctx.getDatabase().use {
            insert("EmailAddressObject"
                    , "emailobjectrefid" to  emailobjectrefid
                    , "RefID" to  refID
                    , "Email" to  email
                    , "Name" to  name
                    , "AddressType" to  addressType
            )
        }
    }
    override fun update(ctx: Context) {
        super.update(ctx)
        ctx.getDatabase().use {
            update("EmailAddressObject"
                    ,"emailobjectrefid" to  emailobjectrefid
                    ,"RefID" to  refID
                    ,"Email" to  email
                  ,"Name" to  name
                  ,"AddressType" to  addressType
            )
                    .whereArgs("RefID = $refID").exec()
        }
    }
    override fun loadByRefID(ctx: Context) {
        super.loadByRefID(ctx)
        val eao1 : List<EmailAddressObject> = ctx.getDatabase().use {
            select("EmailAddressObject")
            .whereArgs("RefID = $refID").limit(1)
            .parseList(classParser<EmailAddressObject>())
        }
        // When no row matches, the fields keep their current values.
        if (eao1.isNotEmpty()) {
            this.emailobjectrefid = eao1[0].emailobjectrefid
            this.email = eao1[0].email
            this.name = eao1[0].name
            this.addressType = eao1[0].addressType
        }
    }

    enum class eAddressType(val i: Int) {
        Sender(0),
        From(1),
        To(2),
        Von(1),
        An(2),
        CC(3),
        BCC(4),
        ReplyTo(5),
        Redirect(6);

        companion object {
            /**
             * Von and An reuse the numbers of From and To. associateBy keeps the last entry for
             * each key, so fromInt(1) gives Von and fromInt(2) gives An. A number with no entry
             * gives null.
             */
            private val map = values().associateBy(eAddressType::i)
            fun fromInt(type: Int) = map[type]
        }
    }

    /**
     * classParser binds a row's columns to these parameters by position, so their order must match
     * the table's column order.
     */
    @ClassParserConstructor
    constructor(Emailobjectrefid : Long, refid : Long, email : String, name : String, addressType : Int):this() {
        this.emailobjectrefid = Emailobjectrefid
        this.refID= refid
        this.email = email
        this.name = name
        this.addressType = addressType
    }

}
