/*
 * Parses a JSON array of type entries into ConnectedObjectType objects that each hold a type name,
 * a count and a label. Each element gives the name in text and carries tagvalue, a JSON string
 * that is parsed again to get Count and Label.
 */
package at.ralravex.handycubes.base

import at.ralravex.handycubes.ExceptionHandler
import org.json.JSONArray
import org.json.JSONObject

class ConnectedObjectType() {

    public var TypeName = ""
    public var Count = 0
    public var Label = ""

    companion object {
        fun parseJson(data: JSONArray?): List<ConnectedObjectType> {
            var result = ArrayList<ConnectedObjectType>()
            if (data != null) {
                try {
                    var length = data.length()
                    var x = 0
                    while (x < length) {

                        var row = data.getJSONObject(x)
                        var temp = ConnectedObjectType()

                        temp.TypeName = row.getString("text")

                        // tagvalue holds JSON as text rather than as a nested object, so it is
                        // parsed a second time. For example, {"Count":3,"Label":"Mail"} gives
                        // Count 3.
                        var json_string = row.getString("tagvalue")
                        var tagvalue = JSONObject(json_string)
                        temp.Count = tagvalue.getInt("Count")
                        temp.Label = tagvalue.getString("Label")

                        result.add(temp)

                        ++x
                    }
                } catch (e: Exception) {
                    // After an error, the entries parsed before the failing one are still
                    // returned. A null input returns an empty list.
                    RemoteLog.error(
                        ExceptionHandler.ctx,
                        "ConnectedObjectType.parseJson",
                        "error while parsing data",
                        e
                    )

                }
            }
            return result;
        }
    }
}
