/*
 * Models a named action with a list of name/value parameters. toJson serializes it through a new
 * ObjectMapper on each call, which applies the "cubeactionobject" property filter and omits empty
 * values.
 */
package at.ralravex.handycubes.base

import com.fasterxml.jackson.annotation.JsonFilter
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider

import java.util.ArrayList

/**
 * Both this class and Parameter carry this filter id, so serializing either one with a mapper that
 * has no provider for it fails.
 */
@JsonFilter("cubeactionobject")
class CubeActionObject() {
    @JsonProperty("Name")
    var name: String =""
    @JsonProperty("Parameters")
    var parameters: MutableList<Parameter> = ArrayList()

    fun toJson():String{
        var json = ObjectMapper().setFilterProvider(getFilter())
        // NON_EMPTY drops null fields, empty strings and empty collections from the output.
        json.setSerializationInclusion(JsonInclude.Include.NON_EMPTY)
        return json.writer().writeValueAsString(this)
    }

    private fun getFilter():SimpleFilterProvider{
        val filter: SimpleBeanPropertyFilter = SimpleBeanPropertyFilter.serializeAllExcept("name","value","parameters")
        return SimpleFilterProvider().addFilter("cubeactionobject", filter)
    }
    @JsonFilter("cubeactionobject")
    class Parameter(){
        @JsonProperty("Name")
        var Name: String = ""
        /**
         * Value is typed Any, so Jackson serializes it according to its runtime type.
         */
        @JsonProperty("Value")
        var Value: Any = ""

        constructor(name: String,value: Any): this() {
            Name =name
            Value = value
        }
    }
}
