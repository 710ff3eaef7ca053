/*
 * Stores and reads cube users in the CUBEUSER table, which is joined to BASEOBJECT through RefID.
 * Writes call the base class first and then insert or update the CUBEUSER row with the same RefID.
 * Readers run a join query and let Anko's classParser build each object through the annotated
 * constructor, so the columns must stay in the order ID, RefID, UID, Label, Name, Image,
 * OnlineStatus. Each list read also starts a background online-status request for the users it
 * returns.
 */
package at.ralravex.handycubes

import android.content.Context
import at.ralravex.handycubes.base.RemoteLog
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.jetbrains.anko.db.ClassParserConstructor
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.update

class CubeUser : BaseObject {
    var name: String = ""
    var image: String = ""
    var onlineStatus: Int = 0
    /**
     * Kept only in memory: neither insert nor update writes it, and parsed rows start with false.
     */
    var checked: Boolean = false
    constructor() : super() {
        this.type = "RalraVex.Data.Base.CubeUser"
    }
    /**
     * classParser fills these parameters by position, so a query's seventh column becomes
     * onlineStatus whatever its name.
     */
    @ClassParserConstructor
    constructor(id: Long, refid: Long , uid: String , label: String , name: String, image: String, onlinestatus: Int) : this() {
        this.name = name
        this.image = image
        this.onlineStatus = onlinestatus
        this.ID = id
        this.refID = refid
        this.UID = uid
        this.label = label
        this.type = "RalraVex.Data.Base.CubeUser"
    }

    /**
     * The CUBEUSER row stores only RefID and the user fields, so a user is read back only where a
     * BASEOBJECT row has the same RefID.
     */
    override fun insert(ctx: Context) {
        super.insert(ctx)
        ctx.getDatabase().use() {
            insert("CUBEUSER", "RefID" to this@CubeUser.refID, "Name" to this@CubeUser.name,
                    "Image" to this@CubeUser.image , "OnlineStatus" to this@CubeUser.onlineStatus)
        }
    }

    override fun update(ctx: Context) {
        super.update(ctx)
        ctx.getDatabase().use() {
            // Matches rows by RefID, so every CUBEUSER row sharing that RefID receives these
            // values.
            update("CUBEUSER", "RefID" to this@CubeUser.refID, "Name" to this@CubeUser.name,
                    "Image" to this@CubeUser.image , "OnlineStatus" to this@CubeUser.onlineStatus)
                    .whereArgs("RefID = " + this@CubeUser.refID)
                    .exec()

        }
    }


    companion object {
        fun getAllUsers(ctx: Context): List<CubeUser> {
            var users = emptyList<CubeUser>()
            try {
                ctx.getDatabase().use() {
                    val query = rawQuery("Select BaseObject.ID, CUBEUSER.RefID, UID, Label, Name, Image, OnlineStatus from CUBEUSER " +
                            "JOIN BASEOBJECT on BASEOBJECT.RefID = CUBEUSER.RefID", null)
                    users = query.parseList(classParser())
                    query.close()
                }
                // refresh the online status in the background
                GlobalScope.async {
                    Khttp.getOnlineStatus(ctx, users)
                }
            } catch (e: Exception) {
                RemoteLog.error(ctx, "Cubeuser.getAllUsers", "error try getAllUsersWithoutImage ", e)
                return getAllUsersWithoutImage(ctx)
            }

            return users
        }

        fun getAllUsersWithoutImage(ctx: Context): List<CubeUser> {
            var users = emptyList<CubeUser>()
            ctx.getDatabase().use() {
                // the Image column is replaced by Name and cleared after parsing
                val query = rawQuery("Select BaseObject.ID, CUBEUSER.RefID, UID, Label, Name, Name " +
                        ", OnlineStatus from CUBEUSER JOIN BASEOBJECT on BASEOBJECT.RefID = CUBEUSER.RefID", null)
                users = query.parseList(classParser())
                for (user in users) {
                    user.image = ""
                }
                query.close()
            }
            GlobalScope.async {
                Khttp.getOnlineStatus(ctx, users)
            }
            return users
        }

        fun getUserNameByID(ctx: Context, id: Long): String {
            var users = emptyList<CubeUser>()
            ctx.getDatabase().use() {
                val query = rawQuery("Select BaseObject.ID, CUBEUSER.RefID, UID, Label, Name, Image, OnlineStatus " +
                        " from CUBEUSER JOIN BASEOBJECT on BASEOBJECT.RefID = CUBEUSER.RefID Where BaseObject.ID = ${id}", null)
                users = query.parseList(classParser())
                query.close()
            }
            // Returns the first row's name, or an empty name when no BaseObject ID matches.
            if (users.isNotEmpty()) {
                return users.first().name
            }
            return ""
        }

        fun getIdByUserName(ctx: Context, username: String): Long {
            var users = emptyList<CubeUser>()
            ctx.getDatabase().use() {
                val query = rawQuery("Select BaseObject.ID, CUBEUSER.RefID, UID, Label, Name, Image, OnlineStatus" +
                        " from CUBEUSER JOIN BASEOBJECT on BASEOBJECT.RefID = CUBEUSER.RefID Where Name= ?", arrayOf(username))
                users = query.parseList(classParser())
                query.close()
            }
            // With several users of the same name, the first returned row wins; 0 means no user
            // matched.
            if (users.isNotEmpty()) {
                return users.first().ID
            }
            return 0
        }

    }
}
