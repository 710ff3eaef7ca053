/*
 * Models a construction diary report and stores it in a local SQLite database through the anko
 * database helpers. A report is first built for a project, which fills its activity and visitor
 * lists from context. load and Syncload then read the ConstructionDiaryReport row and match stored
 * activities, worker counts, media packages and media items onto those lists by key. insert and
 * update write the row through the values getter, then save activities and media packages,
 * dropping the empty placeholder package that both loaders put at index 0. getDataForSync lists
 * the report RefIDs whose BASEOBJECT row has Sync = 1, and Syncload differs from load only in
 * reading at most one such item per package.
 */
package at.ralravex.handycubes.diary

import android.content.ContentValues
import android.content.Context
import android.database.Cursor

import at.ralravex.handycubes.BaseObject
import at.ralravex.handycubes.database
import at.ralravex.handycubes.utils.getStringDateFromUnix
import at.ralravex.handycubes.utils.unixHour

import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select

/**
 * Extends BaseObject. Every constructor path runs init first, so the type tag and the owned
 * collections exist before any secondary constructor body or loader touches them.
 */
class ConstructionDiaryReport(): BaseObject() {

    /**
     * Text date stored in the ReportDate column; a new report gets it from getStringDateFromUnix,
     * and load copies the stored text back unchanged.
     */
    var reportDate: String = ""
    var additionalVisitors: String = ""
    /**
     * Derived from projectRefID through BaseObject.getID in the secondary constructor, never read
     * back from the database by the loaders.
     */
    var projectID: Long = 0
    var projectRefID: Long = 0
    var constructionDiaryRefID: Long = 0
    /**
     * Unix values. A new report spans exactly one unixHour: endTime = startTime + unixHour.
     */
    var startTime: Long = 0
    var endTime: Long = 0
    var specialIncidents: String = ""
    /**
     * Field default is 0, but the project constructor sets -1 and load replaces it with the stored
     * integer.
     */
    var weather: Int = 0
    var temperature: Int = 0

    /**
     * Declared lateinit yet always assigned in init, so reading these never throws
     * UninitializedPropertyAccessException.
     */
    lateinit var activities: ConstructionDiaryReportActivityCollection
    lateinit var visitors: ConstructionDiaryReportVisitors
    lateinit var receivers: List<Long>
    lateinit var mediaPackages: MediaPackageCollection

    init {
        // Type tag kept by BaseObject; set here so every instance carries it however it is
        // constructed.
        type = "RalraVex.Data.Construction.ConstructionDiaryReport"
        // Each collection receives this report as its owner.
        activities = ConstructionDiaryReportActivityCollection(this)
        visitors = ConstructionDiaryReportVisitors(this)
        receivers = listOf()
        mediaPackages = MediaPackageCollection(this)
    }

    /**
     * Creates a new report for a project. The defaults come from project_overview.date, and
     * activities and visitors are filled from context, so load can later look up their entries by
     * AddressID and visitor ID.
     */
    constructor(context: Context, projectRefID: Long) : this() {
        this.projectRefID = projectRefID
        // Resolves the project's ID from its RefID through BaseObject.getID.
        projectID = BaseObject.getID(context, projectRefID)
        reportDate = getStringDateFromUnix(project_overview.date)
        startTime = project_overview.date
        endTime = project_overview.date + unixHour
        temperature = 0
        // A freshly created report starts with weather -1 rather than the field default 0.
        weather = -1
        // The entries created here are the only ones load can fill: stored activities are matched
        // by addressID and visitors by ID, and rows with no matching entry are ignored.
        activities.initialize(context)
        visitors.initialize(context)
    }

    /**
     * Order matters: the BaseObject row is written first, then the report row, then activities and
     * media packages, which refer to this report's refID.
     */
    override fun insert(ctx: Context) {
        super.insert(ctx)
        ctx.database.use {
            // Qualified with this@ because inside use the receiver is the database.
            insert("ConstructionDiaryReport", null, this@ConstructionDiaryReport.values)
        }
        // Activities are saved only after the report row exists.
        activities.save(ctx)

        // the empty package added at index 0 when loading is not saved
        if (mediaPackages.size > 0) {
            // Index 0 holds the empty placeholder that load and Syncload add; a package with items
            // there (a second save of the same report, a report built without placeholder) is a
            // real one and is saved with the rest.
            if (mediaPackages[0].items.isEmpty()) mediaPackages.removeAt(0)
            // Example: after load the list is [placeholder, A, B]; the empty placeholder is
            // removed, leaving [A, B], and only those two are saved. The removal changes the live
            // list, so the indices of the remaining packages shift down by one.
            mediaPackages.save(ctx)
        }
    }

    /**
     * Mirrors insert, but rewrites the existing row whose RefID matches this report.
     */
    override fun update(ctx: Context) {
        super.update(ctx)
        ctx.database.use {
            update("ConstructionDiaryReport", values, "RefID = " + this@ConstructionDiaryReport.refID, null)
        }
        activities.save(ctx)

        if (mediaPackages.size > 0) {
            // Same placeholder rule as in insert.
            if (mediaPackages[0].items.isEmpty()) mediaPackages.removeAt(0)
            mediaPackages.save(ctx)
        }
    }

    /**
     * Builds a new ContentValues on every read, so each insert or update sees the current field
     * values.
     */
    val values: ContentValues
        get() {
            val values = ContentValues()

            // Reading values also copies the additional-visitors text from visitors into this
            // object.
            additionalVisitors = visitors.getAdditionalVisitors()

            // These column names are the same ones load and Syncload select, so a rename has to be
            // made in both places.
            values.put("RefID", refID)
            values.put("ProjectID", projectID)
            values.put("ProjectRefID", projectRefID)
            values.put("StartTime", startTime)
            values.put("EndTime", endTime)
            values.put("Temperature", temperature)
            values.put("ReportDate", reportDate)
            values.put("AdditionalVisitors", additionalVisitors)
            values.put("Weather", weather)
            values.put("ConstructionDiaryRefID", constructionDiaryRefID)
            values.put("SpecialIncidents", specialIncidents)

            // Example: checked IDs [3, 7, 12] give "3, 7, 12" from joinToString, and removing
            // spaces stores "3,7,12". The loaders split this on "," and " " to restore the checked
            // flags.
            values.put("Visitors", visitors.getCheckedIDs().joinToString().replace(" ", ""))

            return values
        }

    companion object {

        /**
         * Builds the report through the project constructor, so activities and visitors are first
         * initialized from context for the stored project and then overwritten with stored values.
         */
        fun load(ctx: Context, refID: Long): ConstructionDiaryReport {
            // Each row becomes a map from column name to value; all later reads turn the value
            // into text with toString and then parse it.
            var columns = ctx.database.use { select("ConstructionDiaryReport", "RefID", "ProjectRefID", "ConstructionDiaryRefID", "ReportDate", "Temperature", "Weather", "StartTime", "EndTime", "Visitors", "AdditionalVisitors", "SpecialIncidents").whereArgs("RefID=$refID").exec { parseList(object : MapRowParser<Map<String, Any?>> { override fun parseRow(columns: Map<String, Any?>): Map<String, Any?> = columns }) } }

            val constructionDiaryReport = ConstructionDiaryReport(ctx, columns[0]["ProjectRefID"].toString().toLong())

            // Stored fields are copied only when exactly one row matched the RefID.
            if (columns.size == 1) {
                constructionDiaryReport.refID = columns[0]["RefID"].toString().toLong()
                constructionDiaryReport.ID = getID(ctx, constructionDiaryReport.refID)
                constructionDiaryReport.reportDate = columns[0]["ReportDate"].toString()
                constructionDiaryReport.temperature = columns[0]["Temperature"].toString().toInt()
                constructionDiaryReport.weather = columns[0]["Weather"].toString().toInt()
                constructionDiaryReport.startTime = columns[0]["StartTime"].toString().toLong()
                constructionDiaryReport.endTime = columns[0]["EndTime"].toString().toLong()
                constructionDiaryReport.constructionDiaryRefID = columns[0]["ConstructionDiaryRefID"].toString().toLong()

                // Example: "3,7,12" splits into ["3","7","12"], so the visitor with ID 7 is
                // checked and the one with ID 5 is not. An empty column splits into [""] and
                // leaves every visitor unchecked.
                val checkedIDs = columns[0]["Visitors"].toString().split(",", " ")
                for (v in constructionDiaryReport.visitors) {
                    v.checked = checkedIDs.contains(v.ID.toString())
                }

                // The additional-visitors text is kept as the label of the last visitor entry; the
                // values getter reads it back through visitors.getAdditionalVisitors.
                if (constructionDiaryReport.visitors.size > 0)
                    constructionDiaryReport.visitors[constructionDiaryReport.visitors.size - 1].label = columns[0]["AdditionalVisitors"].toString()


                constructionDiaryReport.specialIncidents = columns[0]["SpecialIncidents"].toString()

            }

            // Loads this report's activity rows and copies each onto the pre-initialized activity
            // with the same AddressID.
            columns = ctx.database.use { select("ConstructionDiaryReportActivity", "RefID", "AddressID", "Description", "Equipment").whereArgs("ConstructionDiaryReportRefID=$refID").exec { parseList(object : MapRowParser<Map<String, Any?>> { override fun parseRow(columns: Map<String, Any?>): Map<String, Any?> = columns }) } }
            columns.filter { it.containsKey("AddressID") }.forEach {
                val activity = constructionDiaryReport.activities.firstOrNull { a -> a.addressID == it["AddressID"].toString().toLong() }

                if (activity != null) {
                    activity.description = it["Description"].toString()
                    activity.equipment = it["Equipment"].toString()
                    activity.refID = it["RefID"].toString().toLong()
                    activity.ID = getID(ctx, activity.refID)
                    // Links the activity to the loaded report's refID.
                    activity.constructionDiaryReportRefID = constructionDiaryReport.refID

                    // Worker rows of this activity. Each stored QualificationRefID must already
                    // have an entry in activity.workers, or the !! below throws.
                    var wcolumns = ctx.database.use { select("ConstructionDiaryReportWorkers", "RefID", "QualificationRefID", "NumberOfWorkers").whereArgs("ConstructionDiaryReportActivityRefID='" + activity.refID + "'").exec { parseList(object : MapRowParser<Map<String, Any?>> { override fun parseRow(columns: Map<String, Any?>): Map<String, Any?> = columns }) } }
                    wcolumns.filter { it.containsKey("QualificationRefID") }.forEach {
                        val workers = activity.workers.firstOrNull { w -> w.qualificationRefID == it["QualificationRefID"].toString().toLong() }!!
                        workers.refID = it["RefID"].toString().toLong()
                        workers.ID = getID(ctx, workers.refID)
                        workers.numberOfWorkers = it["NumberOfWorkers"].toString().toInt()
                        workers.constructionDiaryReportActivityRefID = activity.refID
                    }
                }
            }

            // Rebuilds each media package whose ParentRefID is this report, in row order, then
            // loads its items.
            columns = ctx.database.use { select("MediaPackage", "RefID", "ParentRefID", "Description").whereArgs("ParentRefID=$refID").exec { parseList(object : MapRowParser<Map<String, Any?>> { override fun parseRow(columns: Map<String, Any?>): Map<String, Any?> = columns }) } }
            columns.forEach {
                val mp = MediaPackage(constructionDiaryReport)
                mp.refID = it["RefID"].toString().toLong()
                mp.ID = getID(ctx, mp.refID)
                mp.parentRefID = it["ParentRefID"].toString().toLong()
                mp.description = it["Description"].toString()
                constructionDiaryReport.mediaPackages.add(mp)

                ctx.database.use {
                    // Joins BASEOBJECT so each item also carries its Sync flag.
                    val cursor = rawQuery(
                            "select MediaItem.RefID, MediaPackageID, MediaPackageRefID, File, Thumb, MimeType, BASEOBJECT.Sync\n" +
                                    "from MediaItem\n" +
                                    "JOIN BASEOBJECT on BASEOBJECT.RefID = MediaItem.RefID\n" +
                                    "where MediaPackageRefID='" + mp.refID + "'"
                    , null)

                    val result = cursor.parseList(object : MapRowParser<Map<String, Any?>> { override fun parseRow(columns: Map<String, Any?>): Map<String, Any?> = columns })
                    // The cursor can be closed here because parseList has already copied every row
                    // into maps.
                    cursor.close()
                    result.forEach {

                        val item = MediaItem(mp)
                        item.refID = it["RefID"].toString().toLong()
                        item.ID = getID(ctx, item.refID)
                        item.file = it["File"].toString()
                        item.label = getLabel(ctx, item.refID)
                        // MimeType is stored as an enum constant name; valueOf throws
                        // IllegalArgumentException for text that names no constant.
                        item.mimeType = MediaItem.Type.valueOf(it["MimeType"].toString())
                        item.thumb = it["Thumb"].toString()
                        item.sync = it["Sync"].toString().toInt()
                        mp.items.add(item)
                    }
                }

            }
            // The report's label comes from its BASEOBJECT row, not from the report table.
            val BO = getBaseObjectByRefID(ctx, constructionDiaryReport.refID)
            constructionDiaryReport.label = BO.label

            // Placed in front after all stored packages are added. Example: two stored packages
            // give [placeholder, P1, P2], size 3.
            constructionDiaryReport.mediaPackages.add(0, MediaPackage(constructionDiaryReport))

            return constructionDiaryReport
        }

        /**
         * Same steps as load; the only difference is the media item query, which keeps only items
         * flagged Sync = 1.
         */
        fun Syncload(ctx: Context, refID: Long): ConstructionDiaryReport {
            var columns = ctx.database.use { select("ConstructionDiaryReport", "RefID", "ProjectRefID", "ConstructionDiaryRefID", "ReportDate", "Temperature", "Weather", "StartTime", "EndTime", "Visitors", "AdditionalVisitors", "SpecialIncidents").whereArgs("RefID=$refID").exec { parseList(object : MapRowParser<Map<String, Any?>> { override fun parseRow(columns: Map<String, Any?>): Map<String, Any?> = columns }) } }

            val constructionDiaryReport = ConstructionDiaryReport(ctx, columns[0]["ProjectRefID"].toString().toLong())

            if (columns.size == 1) {
                constructionDiaryReport.refID = columns[0]["RefID"].toString().toLong()
                constructionDiaryReport.ID = getID(ctx, constructionDiaryReport.refID)
                constructionDiaryReport.reportDate = columns[0]["ReportDate"].toString()
                constructionDiaryReport.temperature = columns[0]["Temperature"].toString().toInt()
                constructionDiaryReport.weather = columns[0]["Weather"].toString().toInt()
                constructionDiaryReport.startTime = columns[0]["StartTime"].toString().toLong()
                constructionDiaryReport.endTime = columns[0]["EndTime"].toString().toLong()
                constructionDiaryReport.constructionDiaryRefID = columns[0]["ConstructionDiaryRefID"].toString().toLong()

                val checkedIDs = columns[0]["Visitors"].toString().split(",", " ")
                for (v in constructionDiaryReport.visitors) {
                    v.checked = checkedIDs.contains(v.ID.toString())
                }

                if (constructionDiaryReport.visitors.size > 0)
                    constructionDiaryReport.visitors[constructionDiaryReport.visitors.size - 1].label = columns[0]["AdditionalVisitors"].toString()


                constructionDiaryReport.specialIncidents = columns[0]["SpecialIncidents"].toString()

            }

            columns = ctx.database.use { select("ConstructionDiaryReportActivity", "RefID", "AddressID", "Description", "Equipment").whereArgs("ConstructionDiaryReportRefID=$refID").exec { parseList(object : MapRowParser<Map<String, Any?>> { override fun parseRow(columns: Map<String, Any?>): Map<String, Any?> = columns }) } }
            columns.filter { it.containsKey("AddressID") }.forEach {
                val activity = constructionDiaryReport.activities.firstOrNull { a -> a.addressID == it["AddressID"].toString().toLong() }

                if (activity != null) {
                    activity.description = it["Description"].toString()
                    activity.equipment = it["Equipment"].toString()
                    activity.refID = it["RefID"].toString().toLong()
                    activity.ID = getID(ctx, activity.refID)
                    activity.constructionDiaryReportRefID = constructionDiaryReport.refID

                    var wcolumns = ctx.database.use { select("ConstructionDiaryReportWorkers", "RefID", "QualificationRefID", "NumberOfWorkers").whereArgs("ConstructionDiaryReportActivityRefID='" + activity.refID + "'").exec { parseList(object : MapRowParser<Map<String, Any?>> { override fun parseRow(columns: Map<String, Any?>): Map<String, Any?> = columns }) } }
                    wcolumns.filter { it.containsKey("QualificationRefID") }.forEach {
                        val workers = activity.workers.firstOrNull { w -> w.qualificationRefID == it["QualificationRefID"].toString().toLong() }!!
                        workers.refID = it["RefID"].toString().toLong()
                        workers.ID = getID(ctx, workers.refID)
                        workers.numberOfWorkers = it["NumberOfWorkers"].toString().toInt()
                        workers.constructionDiaryReportActivityRefID = activity.refID
                    }
                }
            }

            columns = ctx.database.use { select("MediaPackage", "RefID", "ParentRefID", "Description").whereArgs("ParentRefID=$refID").exec { parseList(object : MapRowParser<Map<String, Any?>> { override fun parseRow(columns: Map<String, Any?>): Map<String, Any?> = columns }) } }
            columns.forEach {
                val mp = MediaPackage(constructionDiaryReport)
                mp.refID = it["RefID"].toString().toLong()
                mp.ID = getID(ctx, mp.refID)
                mp.parentRefID = it["ParentRefID"].toString().toLong()
                mp.description = it["Description"].toString()
                constructionDiaryReport.mediaPackages.add(mp)

                ctx.database.use {
                    // only one item still to be synced per package
                    val cursor = rawQuery(
                            "select MediaItem.RefID, MediaPackageID, MediaPackageRefID, File, Thumb, MimeType, BASEOBJECT.Sync\n" +
                                    "from MediaItem\n" +
                                    "JOIN BASEOBJECT on BASEOBJECT.RefID = MediaItem.RefID\n" +
                                    "where MediaPackageRefID='" + mp.refID + "' and BASEOBJECT.Sync=1 LIMIT 1"
                            , null)

                    // Holds zero or one row, so a package ends up with at most one item, and with
                    // none if no item is flagged.
                    val result = cursor.parseList(object : MapRowParser<Map<String, Any?>> { override fun parseRow(columns: Map<String, Any?>): Map<String, Any?> = columns })
                    cursor.close()
                    result.forEach {

                        val item = MediaItem(mp)
                        item.refID = it["RefID"].toString().toLong()
                        item.ID = getID(ctx, item.refID)
                        item.file = it["File"].toString()
                        item.label = getLabel(ctx, item.refID)
                        item.mimeType = MediaItem.Type.valueOf(it["MimeType"].toString())
                        item.thumb = it["Thumb"].toString()
                        item.sync = it["Sync"].toString().toInt()
                        mp.items.add(item)
                    }
                }

            }
            val BO = getBaseObjectByRefID(ctx, constructionDiaryReport.refID)
            constructionDiaryReport.label = BO.label

            // Same index-0 placeholder as load, so insert and update treat reports from either
            // loader alike.
            constructionDiaryReport.mediaPackages.add(0, MediaPackage(constructionDiaryReport))

            return constructionDiaryReport
        }

        /**
         * Returns the RefIDs of all reports whose BASEOBJECT row has Sync = 1, in the order the
         * query returns them; the list is empty when none match.
         */
        fun getDataForSync(ctx: Context): List<Long> {
            val query = """
            Select ConstructionDiaryReport.RefID
            from
                ConstructionDiaryReport
                JOIN BASEOBJECT on BASEOBJECT.RefID = ConstructionDiaryReport.RefID
            where
                Sync = 1
        """.trimIndent()

            val result: ArrayList<Long> = arrayListOf()
            ctx.database.use {
                rawQuery(query, null).use { c: Cursor ->
                    if (c.count >0){
                        // The cursor starts before the first row, so moveToNext visits every row,
                        // including the first.
                        while (c.moveToNext()){
                            // Column 0 is the selected ConstructionDiaryReport.RefID.
                            result.add(c.getLong(0))
                        }
                    }
                    c.close()
                }
            }
            return result
        }

    }
}
