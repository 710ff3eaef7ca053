/*
 * Persists one construction-diary row per project reference and reads or flips a JSON flag kept in
 * its Configuration column. actAsProject loads that column for a project and extracts the
 * ActAsProjectDiary flag. switchConfiguration calls actAsProject first so that it can write the
 * opposite value back. getProjectRefId maps a diary RefID to its project, and the instance insert
 * and update run the base-class step before writing the fields built by values.
 */
package at.ralravex.handycubes.diary

import android.content.ContentValues
import android.content.Context
import at.ralravex.handycubes.BaseObject
import at.ralravex.handycubes.base.RemoteLog
import at.ralravex.handycubes.getDatabase
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update
import org.json.JSONObject

class ConstructionDiary : BaseObject() {
    var projectRefID: Long = 0L
    var configuration: String = ""

    companion object {

        fun actAsProject(ctx: Context, projectRefID: Long): Boolean {
            val data = ctx.getDatabase().use {

                select("ConstructionDiary", "Configuration")
                        .whereArgs("ProjectRefID = $projectRefID")
                        .limit(1)
                        .exec {
                            // A project without a diary row yields an empty string, which the
                            // check below turns into false without any parsing.
                            if (count > 0) {
                                moveToNext()
                                getString(0)
                            } else ""
                        }
            }
            return try {
                if (data.isNotEmpty())
                    // org.json's getBoolean also accepts the strings "true" and "false", which is
                    // the form switchConfiguration writes. A malformed value or a missing key
                    // throws, is logged, and gives false.
                    JSONObject(data).getBoolean("ActAsProjectDiary")
                else false
            } catch (e: Exception) {
                RemoteLog.error(ctx, "ConstructionDiary.actAsProject", "error on getting jsondata from database", e)
                false
            }

        }

        fun switchConfiguration(ctx: Context, projectRefID: Long): Boolean {

            try {
                // The whole Configuration is replaced with a single-key object, so any other keys
                // stored there are not kept. For example, a stored "true" becomes
                // {"ActAsProjectDiary":"false"}.
                val config: String =
                    if (ConstructionDiary.actAsProject(ctx, projectRefID)) "{\"ActAsProjectDiary\":\"false\"}"
                    else "{\"ActAsProjectDiary\":\"true\"}"

                ctx.getDatabase().use {
                    update("ConstructionDiary", "Configuration" to config)
                            .whereArgs("ProjectRefID = $projectRefID")
                            .exec()
                }
                return true
            } catch (e: Exception) {
                RemoteLog.error(ctx, "ConstructionDiary.switchConfiguration", "can not switch configuration", e)
                return false
            }
        }

        fun getProjectRefId(ctx: Context, refID: Long): Long {
            return ctx.getDatabase().use {
                select("ConstructionDiary", "ProjectRefID")
                    .whereArgs("RefID = $refID")
                    .orderBy("RefID desc")
                    .limit(1)
                    .exec {
                        // Returns 0L when no diary has this RefID.
                        if (count > 0) {
                            moveToNext()
                            getLong(0)
                        } else 0L
                    }
            }
        }
    }


    override fun insert(ctx: Context) {
        super.insert(ctx)

        ctx.getDatabase().use {
            insert("ConstructionDiary", null, values)
        }
    }


    override fun update(ctx: Context) {
        super.update(ctx)

        ctx.getDatabase().use {
            update("ConstructionDiary", values, "RefID=$refID", null)
        }
    }

    /**
     * Rebuilt from the current fields on every access and shared by insert and update.
     */
    val values: ContentValues
        get() {
            val values = ContentValues()

            values.put("RefID", refID)
            values.put("ProjectRefID", projectRefID)
            values.put("Configuration",configuration)

            return values
        }

}
