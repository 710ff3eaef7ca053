/*
 * Converts construction diary reports between the local ConstructionDiaryReport model and the
 * server's JSON. toJson copies a report into this object's public properties and has Gson
 * serialize them by name. It writes them into a request file that wraps them in a saveObjects
 * action carrying the session token, and returns the file's path. fromJson goes the other way: it
 * finds or creates the local report for the server ID and overwrites its fields. It then matches
 * activities by address and workers by qualification, adds unknown media by ID and deletes local
 * folders missing from the JSON. Local ref IDs and server IDs are translated in both directions
 * through BaseObject.getID and BaseObject.getRefID.
 */
package at.ralravex.handycubes.diary

import android.content.Context
import at.ralravex.handycubes.BaseObject
import at.ralravex.handycubes.getSettingsRepository
import at.ralravex.handycubes.base.RemoteLog
import at.ralravex.handycubes.base.Session
import at.ralravex.handycubes.utils.CompressImage
import at.ralravex.handycubes.utils.encodeFile
import at.ralravex.handycubes.utils.getStringDateFromUnix
import com.google.gson.Gson
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.OutputStreamWriter
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each property name here is the key Gson writes, so renaming one changes the request. toJson
 * appends to Activities, Folders and Receivers without clearing them, so a second call on the same
 * instance repeats their entries; use one instance per report.
 */
class ConstructionDiaryReportParse {
    /**
     * Sent as the object's type key; workers, folders and documents below are tagged with the same
     * kind of dotted type string.
     */
    var Type = "RalraVex.Data.Construction.ConstructionDiaryReport"
    var ID : Long = 0
    var RefId : Long = 0
    var UID = ""
    var Label = ""
    var Weather = 0
    var StartTime : Long = 0
    var EndTime : Long = 0
    var Temperature = 0
    var Project : Long = 0
    /**
     * Server IDs of the visitors ticked on the report, taken from visitors.getCheckedIDs().
     */
    var Visitors : List<Long> = emptyList()
    var AdditionalVisitors = ""
    var SpecialIncidents = ""
    var Activities : MutableList<Map<String, Any>> = mutableListOf()
    var Folders : MutableList<Map<String, Any>> = mutableListOf()
    var NotifyUsers = false
    var Receivers : MutableList<Long> = ArrayList()
    var ReportType = ""

    /**
     * Fills this object from the report, resolving local references to server IDs, then writes the
     * request to json.txt in the app's files directory and returns that path. The file is
     * overwritten on each call, and islast is sent as NotifyUsers.
     */
    @Suppress("UNCHECKED_CAST")
    fun toJson(ctx: Context, constructionDiaryReport: ConstructionDiaryReport, islast: Boolean):String {
        NotifyUsers = islast
        ID = constructionDiaryReport.ID
        RefId = constructionDiaryReport.refID
        UID = constructionDiaryReport.UID
        Label = constructionDiaryReport.label
        Weather = constructionDiaryReport.weather
        StartTime = constructionDiaryReport.startTime
        EndTime = constructionDiaryReport.endTime
        Temperature = constructionDiaryReport.temperature
        Project = constructionDiaryReport.projectID

        Visitors = constructionDiaryReport.visitors.getCheckedIDs()
        val settingsRepository = getSettingsRepository(ctx)
        // Receivers is a comma-separated ID list. "12, 7, " yields 12 and 7. A non-numeric entry
        // throws, and this is outside the try.
        val receivers = settingsRepository.getValue("Receivers", "").split(',')
        receivers.forEach {
            if (it.isNotBlank()) {
                Receivers.add(it.trim().toLong())
            }
        }
        SpecialIncidents = constructionDiaryReport.specialIncidents

        // When the additional-visitors text equals the fixed entry string compared here, an empty
        // string is sent instead of that entry text.
        AdditionalVisitors = if (constructionDiaryReport.visitors.getAdditionalVisitors() == "Sonstige...") "" else constructionDiaryReport.visitors.getAdditionalVisitors()
        // ReportType depends on whether the report's project, looked up by its local ref ID, acts
        // as a project.
        val actAsProject = ConstructionDiary.actAsProject(ctx, constructionDiaryReport.projectRefID)
        ReportType = if (actAsProject) "ProjectDiaryReport" else "ConstructionDiaryReport"

        //Write only activities with checked workers or a description
        for (cDRA in constructionDiaryReport.activities) {
            // An activity with checked workers whose counts are all zero still passes this test,
            // but it is sent without a Workers key.
            if (cDRA.workers.hasCheckedWorkers() || cDRA.description.isNotEmpty()) {
                val activity = mutableMapOf<String, Any>()
                activity["ID"] = cDRA.ID
                activity["UID"] = cDRA.UID
                activity["RefId"] = cDRA.refID
                activity["Address"] = cDRA.addressID
                activity["Description"] = cDRA.description
                activity["Equipment"] = cDRA.equipment


                val workers = mutableListOf<Any>()
                for (worker in cDRA.workers){
                    if (worker.numberOfWorkers > 0) {
                        val workerData = mutableMapOf<String, Any>()
                        workerData["ID"] = worker.ID
                        workerData["UID"] = worker.UID
                        workerData["Type"] = "RalraVex.Data.Construction.ConstructionDiaryReportWorkers"
                        // Qualification is sent as the server ID obtained from the worker's local
                        // qualification ref ID.
                        workerData["Qualification"] = BaseObject.getID(ctx, worker.qualificationRefID)
                        workerData["NumberOfWorkers"] = worker.numberOfWorkers
                        workerData["RefId"] = worker.refID
                        workers.add(workerData)
                    }
                }
                // The Workers key is left out entirely rather than sent as an empty list.
                if (workers.size > 0){
                    activity["Workers"] = workers
                }
                Activities.add(activity)
            }
        }

        // Write only those data, which are changed/synced
        for (mp in constructionDiaryReport.mediaPackages){
            val folder = mutableMapOf<String, Any>()
            folder["ID"] = mp.ID
            folder["UID"] = mp.UID
            folder["Type"] = "RalraVex.Data.Base.Folder"
            folder["RefId"] = mp.refID
            folder["Description"] = mp.description

            val items = mutableListOf<Any>()
            for (item in mp.items){
                // Only items with sync equal to 1 are sent. Their folder is always sent, so a
                // folder with no such items goes out with an empty Data list.
                if (item.sync == 1) {
                    val itemData = mutableMapOf<String, Any>()
                    itemData["ID"] = item.ID
                    itemData["UID"] = item.UID
                    itemData["RefId"] = item.refID
                    itemData["Label"] = item.label
                    itemData["Type"] = "RalraVex.Data.Dms.Document"
                    if (item.mimeType != null) {
                        itemData["MimeType"] = item.mimeType!!.type
                    }
                    // The file is compressed through CompressImage and the compressed result is
                    // encoded into Binary; items without a file carry metadata only.
                    if (item.file != null){
                        val myFile = File(item.file!!)
                        val compressedImage = CompressImage.compress(ctx, myFile)
                        itemData["Binary"] = encodeFile(ctx, compressedImage)
                    }
                    items.add(itemData)
                }
            }
            folder["Data"] = items

            Folders.add(folder)
        }
        // The first folder built is left out of the request. With no media packages, removeAt
        // throws, and this call is outside the try.
        Folders.removeAt(0)

        val mapper: Gson = Gson()

        val file = ctx.filesDir
        val f = File(file, "json.txt")
        try {
            // The request is assembled in three writes: this header ending in an open params
            // array, the Gson body appended after it, then the closing brackets. The result is
            // {"action": ..., "params":[ {report} ]}. The body is streamed through a 64 KiB
            // buffer, so encoded Binary fields are never held as one string.
            val js = """{"action": "constructiondiary.saveObjects","appKey": "YOUR_APP_KEY","token": "${Session.token}",
            "appVersion": "0.9","params":[""".trimIndent()
            val writer = FileWriter(f,false)
            writer.write(js)
            writer.close()

            // Append mode keeps the header just written.
            val fos = FileOutputStream(f, true)
            val bos = BufferedOutputStream(fos, 65536)
            println("LABEL:::::::::::::::::::::::::::::: "+constructionDiaryReport.label)
            // Serializes this object, so every property above becomes a key. use closes the
            // writer, and with it the buffered and file streams.
            OutputStreamWriter(bos).use { mapper.toJson(this, it) }
            bos.close()
            fos.close()

            val writer2 = FileWriter(f,true)
            val js2 = "]}"
            writer2.write(js2)
            writer2.close()
        } catch (e: Exception) {
            RemoteLog.error(ctx,"ConstructionDiary.parse","error while parsing into JSON",e)
        }


        return f.path
    }

    companion object {
        /**
         * Builds or updates the local report from one server object. Every key read with get must
         * be present and numeric values must parse, or JSONException or NumberFormatException
         * propagates to the caller.
         */
        @Suppress("UNCHECKED_CAST")
        fun fromJson(ctx: Context, json: JSONObject): ConstructionDiaryReport {
            var constructionDiaryReport: ConstructionDiaryReport
            val refID = BaseObject.getRefID(ctx, json.get("ID").toString().toLong())
            // A ref ID of 0 means the server ID is unknown locally. A new report is then linked to
            // its diary, and through the diary to the project's ref ID and server ID.
            if (refID == 0L){
                constructionDiaryReport = ConstructionDiaryReport()
                constructionDiaryReport.constructionDiaryRefID = BaseObject.getRefID(ctx, json.get("ConstructionDiary.ID").toString().toLong())
                constructionDiaryReport.projectRefID = ConstructionDiary.getProjectRefId(ctx, constructionDiaryReport.constructionDiaryRefID)
                constructionDiaryReport.projectID = BaseObject.getID(ctx, constructionDiaryReport.projectRefID)
                // The visitor and activity lists are filled before matching, because the loops
                // below only update entries that already exist and never add visitors, activities
                // or workers.
                constructionDiaryReport.visitors.initialize(ctx)
                constructionDiaryReport.activities.initialize(ctx)
            }
            else
                constructionDiaryReport = ConstructionDiaryReport.load(ctx, refID)

            constructionDiaryReport.ID = json.get("ID").toString().toLong()
            constructionDiaryReport.UID = json.get("UID").toString()
            constructionDiaryReport.type = json.get("Type").toString()
            constructionDiaryReport.label = json.get("Label").toString()
            constructionDiaryReport.weather = json.get("Weather").toString().toInt()
            constructionDiaryReport.startTime = json.get("StartTime").toString().toLong()
            // reportDate is derived from startTime, so the two stay consistent.
            constructionDiaryReport.reportDate = getStringDateFromUnix(constructionDiaryReport.startTime)
            constructionDiaryReport.endTime = json.get("EndTime").toString().toLong()
            constructionDiaryReport.temperature = json.get("Temperature").toString().toInt()
            constructionDiaryReport.additionalVisitors = json.get("AdditionalVisitors").toString()
            constructionDiaryReport.specialIncidents = json.get("SpecialIncidents").toString()

            // "[3, 5]" loses its brackets and is split on commas and spaces into "3", "", "5". A
            // visitor with ID 5 is then checked, and every visitor not listed is unchecked.
            val visitors = json.get("Visitors").toString().replace("[", "").replace("]", "").split(",", " ")
            for (v in constructionDiaryReport.visitors)
                v.checked = (visitors.contains(v.ID.toString()))
            if (constructionDiaryReport.visitors.isNotEmpty())
                // The last visitor's label receives the additional-visitors text.
                constructionDiaryReport.visitors[constructionDiaryReport.visitors.size - 1].label = json.get("AdditionalVisitors").toString()

            val activities = JSONArray(json.get("Activities").toString())
            for (i in 0..activities.length() - 1) {
                val jsonActivity = activities.getJSONObject(i)
                // JSON activities are matched to local ones by address ID; a JSON activity with no
                // local match is ignored.
                val address = jsonActivity.get("Address").toString().toLong()
                for (activity in constructionDiaryReport.activities){
                    if (activity.addressID == address) {
                        activity.ID = jsonActivity.get("ID").toString().toLong()
                        activity.UID = jsonActivity.get("UID").toString()
                        activity.label = jsonActivity.get("Label").toString()
                        activity.description = jsonActivity.get("Description").toString()
                        activity.equipment = jsonActivity.get("Equipment").toString()

                        val workers = JSONArray(jsonActivity.get("Workers").toString())
                        for (u in 0..workers.length() - 1) {
                            val worker = workers.getJSONObject(u)
                            // A qualification unknown locally yields 0 and that worker entry is
                            // skipped. Otherwise every local worker with that qualification ref ID
                            // is overwritten.
                            val qualID = BaseObject.getRefID(ctx, worker.get("Qualification").toString().toLong())
                            if (qualID > 0) {
                                for (w in activity.workers) {
                                    if (w.qualificationRefID == qualID) {
                                        w.ID = worker.get("ID").toString().toLong()
                                        w.UID = worker.get("UID").toString()
                                        w.label = worker.get("Label").toString()
                                        w.numberOfWorkers = worker.get("NumberOfWorkers").toString().toInt()
                                    }
                                }
                            }
                        }
                    }
                }
            }
            constructionDiaryReport.mediaPackages.getIDs()
            val folders = JSONArray(json.get("Folders").toString())
            var foldersIDs = ArrayList<Long>()

            for (i in 0..folders.length() - 1){
                val jsonFolder = folders.getJSONObject(i)
                // Collected so that the pass after this loop can find local folders that the
                // server no longer lists.
                val folderID = jsonFolder.get("ID").toString().toLong()
                foldersIDs.add(folderID)
                var f : MediaPackage? = null
                // A folder known locally is looked up by its server ID in the report's packages;
                // if it is not among them, f stays null and the folder is skipped.
                if (BaseObject.getRefID(ctx, folderID) != 0L) {
                    for (o in constructionDiaryReport.mediaPackages){
                        if (o.ID == folderID){
                            f = o
                            break
                        }
                    }
                }
                else {
                    // An unknown folder becomes a new package attached to the report.
                    f = MediaPackage(constructionDiaryReport)
                    constructionDiaryReport.mediaPackages.add(f)
                }
                if (f != null) {
                    f.ID = jsonFolder.get("ID").toString().toLong()
                    f.UID = jsonFolder.get("UID").toString()

                    f.label = jsonFolder.get("Label").toString()
                    // Media IDs are parsed like Visitors, and empty pieces are skipped. Only IDs
                    // unknown locally become new MediaItems with just their ID set, and known
                    // items are left untouched.
                    val folder = jsonFolder.get("Media").toString().replace("[", "").replace("]", "").split(",", " ")
                    if (folder.isNotEmpty()) {
                        for (fo in folder) {
                            if (fo.length > 0) {
                                val i = BaseObject.getRefID(ctx, fo.toLong())
                                if (i == 0L) {
                                    val med = MediaItem(f)
                                    med.ID = fo.toLong()
                                    f.items.add(med)
                                }
                            }
                        }
                    }
                }
            }
            // Local packages missing from the JSON are dropped. Local IDs 10 and 11 against JSON
            // folders [10] remove package 11.
            val mediaPackageIDs = constructionDiaryReport.mediaPackages.getIDs()
            for (id in mediaPackageIDs)
            {
                if (!foldersIDs.contains(id))
                {
                    var foundPackage : MediaPackage? = null
                    for (mp in constructionDiaryReport.mediaPackages){
                        if (mp.ID == id) {
                            foundPackage = mp
                            break
                        }
                    }
                    if (foundPackage != null){
                        constructionDiaryReport.mediaPackages.remove(foundPackage)
                        // The package is removed from the report's list and then deleted through
                        // its own delete(ctx).
                        foundPackage.delete(ctx)
                    }
                }
            }

            return constructionDiaryReport
        }
    }
}
