/*
 * Maps enumeration entries onto an Enumeration table that sits beside BaseObject rows and shares
 * their RefID. insert and update first run the BaseObject step and then write RefID, Namespace and
 * Value. getAllEnumerations joins the two tables on RefID to rebuild the objects of one namespace.
 */
package at.ralravex.handycubes

import android.content.Context
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.rowParser
import org.jetbrains.anko.db.update

open class Enumeration() : BaseObject() {

    var namespace : String = ""
    var value :   String = ""

    constructor(
    id: Long,
    refID : Long,
    uid : String,
    label: String,
    namespace: String
    ) : this() {

        this.ID = id
        this.refID = refID
        this.UID = uid
        this.label = label

        this.namespace = namespace
    }


    /**
     * This runs as part of the primary constructor, so objects built through the secondary
     * constructor also get this type string.
     */
    init {
        type = "RalraVex.Data.Base.Enumeration"
    }

    override fun insert(ctx: Context) {
        super.insert(ctx)

        ctx.database.use {
            insert("Enumeration",
                    "RefID" to refID,
                    "Namespace" to namespace,
                    "Value" to value)
        }
    }

    override fun update(ctx: Context) {
        super.update(ctx)

        ctx.database.use {
            // Rows are matched by RefID, so every Enumeration row with this refID receives the new
            // values.
            update("Enumeration",
                    "RefID" to refID ,
                    "Namespace" to namespace,
                    "Value" to value)
                    .whereArgs("RefID = " + refID.toString()).exec()
        }
    }

    companion object {
        fun getAllEnumerations(ctx:Context, namespace: String) : List<Enumeration> {
            // The lambda parameters follow the SELECT column order. The namespace argument, not
            // the column read, is passed on; it matches because of the WHERE filter. A NULL Value
            // becomes an empty string.
            val enumerationParser = rowParser { id: Long, Refid: Long, UId: String, label :String, nameSpace :String, value: String? ->

                Enumeration(id, Refid, UId, label,namespace).also { it.value = value ?: "" }
            }

            val result = java.util.ArrayList<Enumeration>()


            ctx.database.use {
                var query = rawQuery("Select BaseObject.ID, Enumeration.RefID, UID, Label, Namespace, Value from Enumeration JOIN BaseObject on BaseObject.RefID = Enumeration.RefID where Enumeration.Namespace = ?", arrayOf(namespace))
                result.addAll(query.parseList(enumerationParser))
                query.close()
            }

            return result
        }
    }
}
