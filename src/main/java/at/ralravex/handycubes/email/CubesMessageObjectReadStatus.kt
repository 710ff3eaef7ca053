/*
 * Holds a read-status update for one message and serializes it to JSON with Jackson, using the
 * same filter-id pattern as CubesMessageObject.
 */
package at.ralravex.handycubes.email

import com.fasterxml.jackson.annotation.JsonFilter
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider

@JsonFilter("serializer")
class CubesMessageObjectReadStatus {
    @JsonProperty("ID")
    var ID: Long = 0

    @JsonProperty("Type")
    var Type: String = "RalraVex.Data.Base.CubesMessage"

    /**
     * Starts at 1 for every new instance unless changed.
     */
    @JsonProperty("AssignmentStatus")
    var assignmentStatus: Int = 1

    /**
     * Prints a pretty copy to standard output, then returns a compact one, and NON_EMPTY drops
     * empty values.
     */
    fun toJson(): String {
        val mapper = ObjectMapper().setFilterProvider(getFilter())
        mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY)
        val json = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this)
        println(json)
        return mapper.writer().writeValueAsString(this)
    }

    /**
     * Entries are matched against Jackson's property names, which come from the JsonProperty
     * annotations above.
     */
    private fun getFilter(): SimpleFilterProvider {
        val fieldsToSkip = arrayOf(
            "id",
            "type",
            "assignmentStatus"
        )

        return SimpleFilterProvider()
            .addFilter("serializer", SimpleBeanPropertyFilter.serializeAllExcept(*fieldsToSkip))
    }
}
