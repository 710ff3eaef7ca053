/*
 * Keeps projects in a PROJECT table whose rows share a RefID with BASEOBJECT rows, and reads them
 * back through queries that join the two tables on RefID. The companion functions run raw SQL and
 * turn each row into an object with Anko's classParser. The instance insert and update first call
 * the base class and then write this class's own columns to the Project table.
 */
package at.ralravex.handycubes

import android.content.ContentValues
import android.content.Context
import at.ralravex.handycubes.base.RemoteLog
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.update

/**
 * classParser passes the selected columns, in order, to a constructor with the same number of
 * parameters. Six-column SELECTs must therefore list ID, RefID, UID, Label, Code and
 * ParentObjectLabel in this order.
 */
class Project(id: Long, refID: Long, UID: String, Label: String, Code: String, ParentObjectLabel: String?) : BaseObject(id, refID, UID, Label) {
    var Code: String = Code
    var ParentObjectLabel: String? = null

    init {
        this.ParentObjectLabel = ParentObjectLabel
        this.type = "RalraVex.Data.Pms.Project"
    }

    companion object {
        /**
         * The seventh column is the StartTime of the project's earliest ConstructionDiaryReport,
         * or 0 when it has none. Rows are sorted by that value descending, with ties broken by
         * Label. For example, projects whose first reports start at 200 and 100 come before a
         * project with no reports, which gets 0.
         */
        fun getSortedProjects(ctx: Context, date: Long): List<Project> {
            val result = ctx.database.use {
                val cursor = this.rawQuery(
                        """Select BaseObject.ID, Project.RefID, UID, Label, Code, ParentObjectLabel,

                               ifnull((Select ConstructionDiaryReport.StartTime
                                    from ConstructionDiaryReport
                                    where ConstructionDiaryReport.ProjectRefID = Project.RefID order by ConstructionDiaryReport.Starttime Limit 1), 0)

                            from PROJECT
                            JOIN BASEOBJECT on BASEOBJECT.RefID = PROJECT.RefID


                            order by 7 desc , Label asc
                            """.trimMargin(), null)
                // SortedProjects receives all seven columns, because a Project constructor has no
                // place for the sort key.
                cursor.parseList(classParser<SortedProjects>())
            }

            val sortedProjects= mutableListOf<Project>()

            // The rows are copied into Project objects, which drops the sort key but keeps the
            // order from the query.
            for (i in result) {
                val p= Project(i.id,i.refID,i.UID,i.Label,i.Code,i.ParentObjectLabel)
                sortedProjects.add(p)
            }

            return sortedProjects
        }

        fun getAllProjects(ctx: Context): List<Project> {
            return ctx.database.use {
                // No ORDER BY is given, so the row order is whatever SQLite returns.
                this.rawQuery("Select BaseObject.ID, Project.RefID, UID, Label, Code, ParentObjectLabel from PROJECT JOIN BASEOBJECT on BASEOBJECT.RefID = PROJECT.RefID", null).parseList(classParser<Project>())
            }
        }

        fun getAllConstructionDiaryRefIDsFromDate(ctx: Context, date: String, projects: List<Project>): List<REFID> {
            val result = mutableListOf<REFID>()
            // This builds a literal SQL list such as "(5, 9)" from the refIDs. The default ", "
            // separator is used, and the list is put straight into the query.
            val projectRefIDs = projects.map { it.refID }.joinToString(prefix = "(", postfix = ")")
            ctx.database.use{
                // the report date is passed as a bound argument
                val cursor = this.rawQuery("Select RefID, ProjectRefID from ConstructionDiaryReport where ProjectRefID in " + projectRefIDs + " and  ConstructionDiaryReport.ReportDate = ?", arrayOf(date))
                // Each REFID holds one report's RefID and the ProjectRefID of its project.
                result.addAll(cursor.parseList(classParser<REFID>()))
                cursor.close()
            }
            return result
        }

        fun getConnectedAddresses(ctx: Context, projectRefID: Long): List<Address> {
            val result = mutableListOf<Address>()
            ctx.database.use {
                // Only connections where the project is the SourceRefID count, and only Address
                // objects on the TargetRefID side are returned.
                val cursor = this.rawQuery("Select BASEOBJECT.ID, ADDRESS.RefID, UID, Label, CityLabel, ZipCode, Street from ADDRESS JOIN BASEOBJECT on BASEOBJECT.RefID = ADDRESS.RefID where BaseObject.RefID in (select TargetRefID from CONNECTION where SourceRefID = " + projectRefID + ")", null)
                result.addAll(cursor.parseList(classParser<Address>()))
                cursor.close()
            }
            return result
        }

        fun getProjectByRefid(ctx: Context, refid: Long) : Project {
            lateinit var result: Project
            try {
                ctx.database.use {
                    val cursor = this.rawQuery("Select BaseObject.ID, Project.RefID, UID, Label, Code, ParentObjectLabel from PROJECT JOIN BASEOBJECT on BASEOBJECT.RefID = PROJECT.RefID where PROJECT.RefID=" + refid, null)
                    // When no project has this RefID, index 0 throws. The catch below logs the
                    // error, and the return then reads the unset lateinit, which throws
                    // UninitializedPropertyAccessException to the caller.
                    result = cursor.parseList(classParser<Project>())[0]
                    cursor.close()
                }
            } catch(e: Exception) {
                RemoteLog.error(ctx, "Project.getProjectByRefid", "can't get project from DB", e)
            }
            return result
        }
    }

    override fun insert(ctx: Context) {
        // The base-class insert runs first, and the Project row is then added under the same
        // RefID.
        super.insert(ctx)
        ctx.database.use {
            this.insert("Project", "RefID" to this@Project.refID, "Code" to this@Project.Code, "ParentObjectLabel" to this@Project.ParentObjectLabel)
        }
    }

    override fun update(ctx: Context) {
        super.update(ctx)
        ctx.database.use {
            // Only the row with this RefID is matched. RefID is written back with its existing
            // value.
            this.update("Project", "RefID" to this@Project.refID, "Code" to this@Project.Code, "ParentObjectLabel" to this@Project.ParentObjectLabel).whereArgs("RefID = " + this@Project.refID).exec()
        }
    }

    private fun getValues(): ContentValues {
        var values= ContentValues()

        values.put("RefID", this.refID)
        values.put("Code", this.Code)
        values.put("ParentObjectLabel", this.ParentObjectLabel)

        return values
    }

    /**
     * This delegates to the companion query, using this project's refID as the connection source.
     */
    fun getConnectedAddresses(ctx: Context) : List<Address> {
        return Project.getConnectedAddresses(ctx, refID)
    }
}
