/*
 * Models a search request and turns it into JSON with Jackson. The outer class and its nested
 * Column and Parameter all carry @JsonFilter("search"), so the single filter built in getFilter
 * applies to all three when toJson writes the object. Keys are written capitalized, as named by
 * @JsonProperty, and empty strings and empty lists are left out.
 */
package at.ralravex.handycubes.base

import com.fasterxml.jackson.annotation.JsonFilter
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider

@JsonFilter("search")

class Search  {
    /**
     * By default a search asks for page 0, with 30 rows per page and at most 500 rows in total.
     */
    @JsonProperty("Page")
    var page: Int = 0;
    @JsonProperty("QueryFullName")
    var queryFullName: String = "";
    @JsonProperty("ResultType")
    var resultType: String = "";
    @JsonProperty("PageSize")
    var pageSize: Int = 30;
    @JsonProperty("MaximumResultRows")
    var maximumResultRows: Int = 500;
    @JsonProperty("Columns")
    var columns: MutableList<Column> = mutableListOf();
    @JsonProperty("Parameters")
    var parameters: MutableList<Parameter> = mutableListOf();


    @JsonFilter("search")
    class Column() {
        @JsonProperty("Name")
        var Name: String = ""
        var Type: String = ""

        constructor(name: String) : this() {
            Name = name
        }

        constructor(name: String, type: String) : this() {
            Name = name
            Type = type
        }
    }

    @JsonFilter("search")
    class Parameter() {
        @JsonProperty("Name")
        var Name: String = ""
        @JsonProperty("Value")
        var Value: Any = ""

        constructor(name: String, value: Any) : this() {
            Name = name
            Value = value
        }
    }


    @Throws(JsonProcessingException::class)
    fun toJson(): String {
        val mapper = ObjectMapper()
                .setFilterProvider(getFilter())
        // NON_EMPTY drops empty strings and empty lists, so a search with no parameters omits the
        // Parameters key.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY)
        return mapper.writer().writeValueAsString(this)
    }

    // skips the getter-derived lower-case properties so only the @JsonProperty names are written
    private fun getFilter(): SimpleFilterProvider {
        var fieldsToSkip = arrayOf(
        "name",
        "value",
        "queryFullName",
        "resultType",
        "page",
        "pageSize",
        "maximumResultRows",
        "columns",
        "parameters")

        // serializeAllExcept writes every property except the listed names, for every class marked
        // with this filter id.
        val filterProvider = SimpleFilterProvider().addFilter(
                "search", // id by which this filter will be referred to in annotation
                SimpleBeanPropertyFilter.serializeAllExcept(*fieldsToSkip))
        return filterProvider
    }
}
