/*
 * Maps a CRM address onto an Address table row that shares its RefID with a base-object row.
 * Writes run the base-class insert or update first, then store street, zip code and city label
 * from the values map; reads join both tables and build the object through Anko's class parser.
 */
package at.ralravex.handycubes

import android.content.ContentValues
import android.content.Context
import at.ralravex.handycubes.contact.ContactInfo
import org.jetbrains.anko.db.ClassParserConstructor
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList

open class Address() : BaseObject() {
    init {
        type = "RalraVex.Data.Crm.Address"
    }

    var cityLabel = ""
    var zipCode = ""
    var street = ""
    var contactInfos = ArrayList<ContactInfo>()

    @ClassParserConstructor
    constructor(id: Long, refID: Long, uID: String, label: String, cityLabel: String, zipCode: String, street: String) : this() {
        this.ID = id
        this.refID = refID
        UID = uID
        this.label = label
        type = "RalraVex.Data.Crm.Address"
        this.cityLabel = cityLabel
        this.zipCode = zipCode
        this.street = street
    }

    override fun insert(ctx: Context) {
        super.insert(ctx)
        ctx.database.use {
            insert("Address", null, values)
        }
    }

    override fun update(ctx: Context) {
        super.update(ctx)
        ctx.database.use {
            update("Address", values, "RefID=" + refID, null)
        }
    }
    
    /**
     * Built fresh on each access, and contactInfos is not part of the row.
     */
    val values: ContentValues get() {
        val values = ContentValues()
        values.put("RefID", refID)
        values.put("CityLabel", cityLabel)
        values.put("ZipCode", zipCode)
        values.put("Street", street)
        return values
    }

    companion object {
        fun getAddress(ctx: Context, id: Long) : Address {
            return ctx.database.use {
                val cursor = rawQuery("Select BASEOBJECT.ID, BASEOBJECT.RefID, BASEOBJECT.UID, BASEOBJECT.Label,  CityLabel,  ZipCode, Street from ADDRESS JOIN BASEOBJECT on BASEOBJECT.RefID = ADDRESS.RefID where BaseObject.ID=" + id, null)
                // Indexing the parsed list throws when no base object has this ID.
                cursor.parseList(classParser<Address>())
            }[0]
        }
    }
}
