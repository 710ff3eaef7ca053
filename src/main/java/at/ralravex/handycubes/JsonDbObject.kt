/*
 * Stores serializable objects as JSON text in a JsonDbObject table keyed by RefID. save serializes
 * and inserts a row. load reads one row back into a JsonDbObject whose Object holds the raw JSON.
 * delete removes rows by RefID. Each catches exceptions, reports them through RemoteLog and
 * returns a neutral value.
 */
package at.ralravex.handycubes

import android.content.Context
import at.ralravex.handycubes.base.RemoteLog
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import org.jetbrains.anko.db.ClassParserConstructor
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select

class JsonDbObject() {
    var refID: Long
    var typeName: String
    var Object: String


    init {
        this.refID = 0
        this.typeName = ""
        this.Object = ""
    }

    /**
     * Anko's classParser uses this constructor. Its parameters must follow the order of the RefID
     * and Object columns selected in load, and typeName stays empty.
     */
    @ClassParserConstructor
    constructor(refid : Long, stringObject :String) : this() {
        this.refID = refid
        this.typeName = ""
        this.Object = stringObject
    }

    companion object {

        /**
         * Returns the row id from the insert, or 0 when serializing or inserting threw.
         */
        fun save(ctx: Context, saveObject: Any, serializer: KSerializer<Any>) : Long{



            try {
                val json = Json.stringify(serializer, saveObject)
                return ctx.database.use {
                    insert("JsonDbObject",
                            "TypeName" to "",
                            "Object" to json)
                }
            }
            catch (ex: Exception){
                RemoteLog.error(ctx, "Base.JsonDbObject", "error while saving object", ex)

            }
            return 0
        }

        /**
         * parseSingle throws unless exactly one row matches, so a missing refid yields an empty
         * object with refID 0.
         */
        fun load(ctx: Context, refid: Long) : JsonDbObject{



            try{
                return ctx.database.use {
                    select("JsonDbObject", "RefID, Object")
                            .whereArgs("RefID = $refid")
                            .parseSingle(classParser<JsonDbObject>())
                }
            }
            catch (ex: Exception){
                RemoteLog.error(ctx, "Base.JsonDbObject", "error in load()", ex)

            }

            return JsonDbObject()
        }

        fun delete(ctx: Context, refid : Long) : Boolean{

            try{
                return ctx.database.use {
                    delete("JsonDbObject", "RefID = $refid") > 0
                }
            }
            catch (ex : Exception)
            {
                RemoteLog.error(ctx, "Base.JsonDbObject", "error in delete()", ex)

            }

            return false
        }
    }

}
