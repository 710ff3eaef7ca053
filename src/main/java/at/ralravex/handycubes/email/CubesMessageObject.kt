/*
 * Models a message object for the remote data service, loads one by ID and turns it back into
 * JSON. getCubesMessageObjectByID builds a DataObject request that lists the wanted fields and
 * sub-fields, then passes it to Khttp.getDataObject. It copies each returned row into one
 * CubesMessageObject, adding Document entries for connected and reverse-connected objects and user
 * IDs for assignments. toJson serializes with Jackson, and the filter id declared on the class
 * drops the names listed in getFilter.
 */
package at.ralravex.handycubes.email

import android.content.Context
import at.ralravex.handycubes.BaseObject
import at.ralravex.handycubes.Khttp
import at.ralravex.handycubes.base.DataObject
import at.ralravex.handycubes.base.Document
import at.ralravex.handycubes.base.RemoteLog
import com.fasterxml.jackson.annotation.JsonFilter
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider
import org.json.JSONArray

/**
 * This id must match the one registered in getFilter, because Jackson looks it up in the mapper's
 * filter provider, and serializing without a provider for it fails.
 */
@JsonFilter("serializer")
open class CubesMessageObject : BaseObject() {
    init {
        // Every new instance gets this type name, including the one the fetch starts from; a
        // fetched row then overwrites it with its own Type.
        type = "RalraVex.Data.Base.CubesMessage"
    }

    @JsonProperty("parentMessage")
    var parentMessageID: Long = 0

    var dateCreated: Long = 0
    var userCreated: Long = 0

    @JsonProperty("Description")
    var description: String = ""

    @JsonProperty("AssignedUserIDs")
    var assignedUserIDs: MutableList<Long> = mutableListOf()

    /**
     * The object is serialized twice per call: a pretty-printed copy goes to standard output, then
     * a compact copy from the same mapper is returned. NON_EMPTY leaves out nulls, empty strings
     * and empty lists.
     */
    @Throws(JsonProcessingException::class)
    fun toJson(): String {
        val mapper = ObjectMapper().setFilterProvider(getFilter())
        mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY)
        val json = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this)
        println(json)
        return mapper.writer().writeValueAsString(this)
    }

    /**
     * Built anew on each toJson call. Entries are matched against property names as Jackson names
     * them, so every property not listed, including ones from BaseObject, is written.
     */
    private fun getFilter(): SimpleFilterProvider {
        val fieldsToSkip = arrayOf(
            "rco",
            "reverseConnectedObjects",
            "description",
            "assignedUserIDs",
            "parentMessageID",
            "categoryIDs",
            "connectedObjects",
            "file",
            "baseObjectValues",
            "sync",
            "id",
            "uid",
            "label",
            "refID",
            "filename",
            "userCreated"
        )

        return SimpleFilterProvider()
            .addFilter("serializer", SimpleBeanPropertyFilter.serializeAllExcept(*fieldsToSkip))
    }

    companion object {
        /**
         * Never returns null. It returns a default object when the service gives no data, and a
         * partly filled one when parsing throws midway, because temp is returned after the catch
         * with whatever was set before the error.
         */
        fun getCubesMessageObjectByID(ctx: Context, id: Long): CubesMessageObject {
            val temp = CubesMessageObject()

            try {

                // Nested Property lists ask for sub-fields of each assignment and each connected
                // object.
                val cubesMessageDataObject = DataObject()
                cubesMessageDataObject.id = id
                cubesMessageDataObject.properties.add(DataObject.Property("Label"))
                cubesMessageDataObject.properties.add(DataObject.Property("Description"))
                cubesMessageDataObject.properties.add(DataObject.Property("UserCreated"))
                cubesMessageDataObject.properties.add(DataObject.Property("DateCreated"))
                cubesMessageDataObject.properties.add(DataObject.Property("Assignments").apply {
                    properties.add(DataObject.Property("Status"))
                    properties.add(DataObject.Property("User"))
                })
                cubesMessageDataObject.properties.add(DataObject.Property("ConnectedObjects").apply {
                    properties.add(DataObject.Property("ID"))
                    properties.add(DataObject.Property("Type"))
                    properties.add(DataObject.Property("TypeLabel"))
                    properties.add(DataObject.Property("Label"))
                    properties.add(DataObject.Property("Extension"))
                    properties.add(DataObject.Property("SizeKB"))
                })
                cubesMessageDataObject.properties.add(
                    DataObject.Property("ReverseConnectedObjects").apply {
                        properties.add(DataObject.Property("ID"))
                        properties.add(DataObject.Property("Type"))
                        properties.add(DataObject.Property("TypeLabel"))
                        properties.add(DataObject.Property("Label"))
                    })

                val data = Khttp.getDataObject(ctx, cubesMessageDataObject)
                    ?: return temp

                // With several rows, each row overwrites the scalar fields, so the last row wins,
                // while the three lists keep growing.
                for (i in 0 until data.length()) {
                    val row = data.getJSONObject(i)
                    temp.apply {
                        ID = row.getLong("ID")
                        type = row.getString("Type")
                        description = row.getString("Description")
                        label = row.getString("Label")
                        // UserCreated arrives as a nested object, and only its ID is kept.
                        val userC = row.getJSONObject("UserCreated")
                        userCreated = userC.getLong("ID")
                        dateCreated = row.getLong("DateCreated")
                        // If the field is not an array, the cast throws and control lands in the
                        // catch below.
                        val connectedObjects = row.get("ConnectedObjects") as JSONArray
                        for (x in 0 until connectedObjects.length()) {
                            val connectedObj = connectedObjects.getJSONObject(x)
                            temp.connectedObjects.add(
                                Document().apply {
                                    ID = connectedObj.getLong("ID")
                                    type = connectedObj.getString("Type")
                                    typeLabel = connectedObj.getString("TypeLabel")
                                    filename = connectedObj.getString("Label")
                                    extension = connectedObj.getString("Extension")
                                    // The value is read as text first, because a JSON null reads
                                    // as "null"; in that case filesize keeps its default and
                                    // getLong is never called.
                                    val sizeKb = connectedObj.getString("SizeKB")
                                    if (sizeKb != "null") {
                                        filesize = connectedObj.getLong("SizeKB")
                                    }
                                }
                            )
                        }
                        val assignments = row.get("Assignments") as JSONArray
                        for (x in 0 until assignments.length()) {
                            val assignment = assignments.getJSONObject(x)
                            val user = assignment.getJSONObject("User")
                            // Only the user's ID is kept; the requested Status is not read.
                            temp.assignedUserIDs.add(user.getLong("ID"))
                        }
                        val rco = row.get("ReverseConnectedObjects") as JSONArray
                        for (x in 0 until rco.length()) {
                            val obj = rco.getJSONObject(x)
                            temp.reverseConnectedObjects.add(Document().apply {
                                ID = obj.getLong("ID")
                                type = obj.getString("Type")
                                typeLabel = obj.getString("TypeLabel")
                                label = obj.getString("Label")
                            })
                        }
                    }
                }
            } catch (e: Exception) {
                // Any missing key or wrong type raised by org.json ends here and stops parsing of
                // all remaining rows.
                RemoteLog.error(
                    ctx,
                    "CubesMessageObject.getCubesMessageObjectByID",
                    "error while fetching data",
                    e
                )
                CubesMessageObject()
            }
            return temp
        }
    }
}
