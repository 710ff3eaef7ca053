/*
 * Holds one contact detail, a value with a description and a numeric type code, and can find the
 * Contact it belongs to. getContact first asks the server for this info's Address reference, then
 * passes that ID to Contact.getContactById, so it makes two server requests in sequence.
 */
package at.ralravex.handycubes.contact

import android.content.Context
import android.util.Log
import at.ralravex.handycubes.BaseObject
import at.ralravex.handycubes.Khttp
import at.ralravex.handycubes.base.DataObject

class ContactInfo: BaseObject() {
    var description = ""
    var contactInfoTypeValue = 0
    var value = ""
    init {
        this.type = "RalraVex.Data.Crm.ContactInfo"
    }


    /**
     * If the response is null or lacks a readable Address.ID, addressId stays 0 and the second
     * request is still made with id 0.
     */
    fun getContact(ctx: Context): Contact {
        val dataObject = DataObject()
        dataObject.id = this.ID
        dataObject.properties.add(DataObject.Property("ID"))
        dataObject.properties.add(DataObject.Property("Address"))
        dataObject.properties.add(DataObject.Property("Contact"))
        val resp = Khttp.getDataObject(ctx, dataObject)
        var addressId = 0L
        if (resp != null) {
            val json = resp.getJSONObject(0)
            try {
                addressId = json.getJSONObject("Address").getLong("ID")
            } catch (e: Exception){
                Log.e("jsonparse", e.message)
            }
        }
        return Contact.getContactById(ctx, addressId)
    }
}
