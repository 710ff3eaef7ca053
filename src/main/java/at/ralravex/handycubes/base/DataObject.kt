/*
 * Holds an id and a tree of named properties, where each property keeps its own list of child
 * properties, and turns the whole object into a JSON string with Jackson.
 */
package at.ralravex.handycubes.base

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider

class DataObject
{
    var id = 0L
    var properties = mutableListOf<Property>()


    fun toJson () : String {
        val mapper = ObjectMapper()
        // With NON_EMPTY inclusion, any property with an empty list leaves out its "properties"
        // key, so leaf properties come out as just their name.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY)

        return mapper.writer().writeValueAsString(this)
    }


    private fun getFilter () : SimpleFilterProvider {
        val fieldsToSkip: Array<String> = arrayOf<String>("name")
        val provider: SimpleFilterProvider = SimpleFilterProvider().addFilter("DataObject", SimpleBeanPropertyFilter.serializeAllExcept(*fieldsToSkip))
        return provider
    }


    class Property
    {
        var name = ""
        var properties = mutableListOf<Property>()

        constructor()
        {
        }

        constructor(Name: String)
        {
            name = Name
        }
    }

}
