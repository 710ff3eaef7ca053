/*
 * Models a CRM contact that extends the address model with personal fields, and can be loaded from
 * the server and written into the device's contact store. getContactById builds a DataObject
 * request that names each property to fetch, including nested ContactInfos fields, and sends it
 * through Khttp. It then copies the first JSON object of the response into a new Contact.
 * localSave turns the contact's label and its contactInfos into one ContentProviderOperation
 * batch: a raw contact insert first, then data rows that point back to it. Both paths catch their
 * exceptions and report them through RemoteLog instead of throwing.
 */
package at.ralravex.handycubes.contact

import android.content.ContentProviderOperation
import android.content.Context
import android.provider.ContactsContract
import android.util.Log
import at.ralravex.handycubes.Address
import at.ralravex.handycubes.Khttp
import at.ralravex.handycubes.base.DataObject
import at.ralravex.handycubes.base.RemoteLog
import at.ralravex.handycubes.utils.toIntOrZero
import at.ralravex.handycubes.utils.toast
import org.json.JSONArray

/**
 * The init block sets type to the server-side class name and sex to Undefined (3), so a fresh
 * Contact never has an unset sex code.
 */
class Contact: Address() {
    var hasOwnAddress = false

    /**
     * Holds an eSex.i code rather than the enum, so it can store values outside 0..3 that fromInt
     * cannot map.
     */
    var sex: Int
    var academicTitle = ""
    var semiAcademicTitle = ""
    var job = ""
    var firstname = ""
    var lastname = ""
    var additionalname = ""
    var nickname = ""
    var birthday = ""
    var svnr = ""
    /**
     * Kept as the raw string from the "PhotoAsByteArray" JSON field; localSave does not write it
     * to the device.
     */
    var photoAsByteArray = ""


    init {
        this.type = "RalraVex.Data.Crm.Contact"
        sex = eSex.Undefined.i
    }

    /**
     * Codes run 0 to 3; fromInt returns null for any other value, for example fromInt(7) gives
     * null.
     */
    enum class eSex(val i: Int) {
        Male(0),
        Female(1),
        Family(2),
        Undefined(3);

        companion object {
            /**
             * Built once from values() and keyed by i; each code is distinct, so every entry maps
             * to exactly one constant.
             */
            private val map = eSex.values().associateBy(eSex::i)
            fun fromInt(type: Int) = map[type]
        }
    }

    /**
     * Creates a new raw contact with no account, and writes label as the given name. firstname,
     * lastname, job and the address fields are not written. The outcome is reported only by toast,
     * so callers get no return value.
     */
    fun localSave(ctx: Context) {
        // The raw contact insert must stay at index 0, because every data row uses
        // withValueBackReference(..., 0) to take the row id produced by that first operation.
        val ops = ArrayList<ContentProviderOperation>()
        // Add Contact
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
            .build()
        )
        // Add label
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, label)
            .build()
        )
        // Types 1 and 5 become home and mobile phone, 2 a work email and 3 the website. Any
        // other value, including 0 from an unparsable type, adds no row.
        for (info in this.contactInfos) {
            // map the contact info type to a phone, email or website row
            when(info.contactInfoTypeValue) {
                1 -> {
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, info.value)
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
                        .build()
                    )
                }
                // Phone.RAW_CONTACT_ID names the raw_contact_id column that all Data rows share,
                // so it links this email row as well.
                2 -> {
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Email.DATA, info.value)
                        .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                        .build()
                    )
                }
                3 -> {
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Website.URL, info.value)
                        .withValue(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE)
                        .build()
                    )
                }
                // Built like type 1 but tagged TYPE_MOBILE, so a contact with both types gets two
                // separate phone rows.
                5 -> {
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, info.value)
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                        .build()
                    )
                }
            }
        }
        // applyBatch runs the whole list in one call, so an empty contactInfos still inserts the
        // contact and its name row. The early return in the catch block keeps the success toast
        // from showing after a failure.
        try {
            ctx.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
        } catch(e: Exception) {
            RemoteLog.error(ctx, "Contact.localSave", "error saving contact", e)
            ctx.toast("Konnte nicht gespeichert werden!")
            return
        }
        ctx.toast("Wurde erfolgreich gespeichert!")
    }

    companion object {
        /**
         * Always returns a Contact. If the response is null or any step throws, the caller gets a
         * default or partly filled object, and the only sign of failure is a log entry.
         */
        fun getContactById(ctx: Context, id: Long): Contact {
            val contact = Contact()
            try {
                val dataObject = DataObject()
                dataObject.id = id
                // Property names must match the server's field names, and the response below is
                // read back with the same literal keys.
                dataObject.properties.add(DataObject.Property("ID"))
                dataObject.properties.add(DataObject.Property("Label"))
                dataObject.properties.add(DataObject.Property("Type"))
                dataObject.properties.add(DataObject.Property("AddressText"))
                dataObject.properties.add(DataObject.Property("CityLabel"))
                dataObject.properties.add(DataObject.Property("ZipCode"))
                dataObject.properties.add(DataObject.Property("Street"))
                dataObject.properties.add(DataObject.Property("Job"))
                dataObject.properties.add(DataObject.Property("Firstname"))
                dataObject.properties.add(DataObject.Property("Lastname"))
                dataObject.properties.add(DataObject.Property("PhotoAsByteArray"))
                // apply adds the sub-properties to the ContactInfos property itself, so they are
                // requested per nested item. "ContactInfoType.Value" is a dotted path that comes
                // back under that exact key.
                dataObject.properties.add(DataObject.Property("ContactInfos").apply {
                    properties.add(DataObject.Property("ID"))
                    properties.add(DataObject.Property("Value"))
                    properties.add(DataObject.Property("Label"))
                    properties.add(DataObject.Property("Description"))
                    properties.add(DataObject.Property("ContactInfoType.Value"))
                })
                val resp = Khttp.getDataObject(ctx, dataObject)
                println(resp)
                if (resp != null) {
                    // Only the first element is used. getString throws if a key is missing, so
                    // fields assigned before the missing key keep their values and later ones stay
                    // at their defaults.
                    val json = resp.getJSONObject(0)
                    contact.ID = json.getLong("ID")
                    contact.label = json.getString("Label")
                    contact.type = json.getString("Type")
                    contact.cityLabel = json.getString("CityLabel")
                    contact.zipCode = json.getString("ZipCode")
                    contact.street = json.getString("Street")
                    contact.job = json.getString("Job")
                    contact.firstname = json.getString("Firstname")
                    contact.lastname = json.getString("Lastname")
                    contact.photoAsByteArray = json.getString("PhotoAsByteArray")
                    if (json.has("ContactInfos")) {
                        // The cast throws if the field is not an array, and that exception ends
                        // the loop through the outer catch.
                        val ci = json.get("ContactInfos") as JSONArray
                        for (i in 0 until ci.length()) {
                            val infoJson = ci.getJSONObject(i)
                            val contactInfo = ContactInfo()
                            contactInfo.ID = infoJson.getLong("ID")
                            contactInfo.value = infoJson.getString("Value")
                            contactInfo.label = infoJson.getString("Label")
                            contactInfo.description = infoJson.getString("Description")
                            // This parsed code is what localSave's when branch switches on to
                            // choose a phone, email or website row.
                            contactInfo.contactInfoTypeValue = infoJson.getString("ContactInfoType.Value").toIntOrZero()
                            contact.contactInfos.add(contactInfo)
                        }
                    }
                } else {
                    Log.e("Http", "respone is null")
                }
            } catch(e: Exception) {
                RemoteLog.error(ctx, "Contact.getContactById", "error while fetching data", e)
            }
            return contact
        }
    }

}
