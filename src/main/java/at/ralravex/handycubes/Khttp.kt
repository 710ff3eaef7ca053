/*
 * Talks to one server endpoint, read from the "url" setting, by sending requests through khttp and
 * copying the answers into the local database and the shared Session state. Most requests are JSON
 * text with an action name, an app key, an app version and, after login, the Session.token.
 * Replies are checked for HTTP 200 and a "success" flag, often twice: once on the outer object and
 * once on a nested "data" object. The four sync methods keep a per-type "Since" timestamp in the
 * settings repository and advance it only after a whole batch has been stored. get runs them in an
 * order where projects come before the addresses and diaries that refer to them. Most failures are
 * caught and sent to RemoteLog, so callers mostly see false, null or nothing rather than
 * exceptions.
 */
package at.ralravex.handycubes

import android.content.Context
import android.os.StrictMode
import android.util.Log

import at.ralravex.handycubes.base.CubeActionObject
import at.ralravex.handycubes.base.DataObject
import at.ralravex.handycubes.base.RemoteLog
import at.ralravex.handycubes.base.Search
import at.ralravex.handycubes.base.Session
import at.ralravex.handycubes.base.User
import at.ralravex.handycubes.diary.ConstructionDiary
import at.ralravex.handycubes.diary.project_overview
import at.ralravex.handycubes.utils.internetAvailable
import at.ralravex.handycubes.utils.toast
import at.ralravex.handycubes.utils.userThread

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder

import java.io.File

import khttp.responses.Response

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.jetbrains.anko.db.update
import org.jetbrains.anko.runOnUiThread
import org.json.JSONArray
import org.json.JSONObject

/**
 * All members live in the companion object, so callers use Khttp.name(...) without an instance;
 * the class itself holds no per-instance state.
 */
class Khttp {

    companion object {

        // permits network access on the main thread
        var allow: StrictMode.ThreadPolicy = StrictMode.ThreadPolicy.Builder()
            .permitNetwork().build()

        /**
         * Evaluated once, when the companion is first initialized, so the thread that first
         * touches Khttp gets the permissive policy; the stored value itself is only Unit. Other
         * threads need allowNetworkOnMainThread.
         */
        val allowed = StrictMode.setThreadPolicy(allow)

        // the server sends PascalCase names (Label, CityLabel, Namespace) for the app's camelCase fields
        val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create()

        /**
         * Compared against every response's statusCode. It can be read from outside but only set
         * here. Any other code, including other 2xx codes, is treated as failure.
         */
        var HTTP_OK = 200
            private set
        /**
         * Text form of a JSON true. setReadStatus uses it to accept a "success" value that arrives
         * either as a boolean or as the string "true".
         */
        var TRUE = "true"
            private set
        /**
         * StrictMode thread policies apply per thread, so this must run on the thread that will
         * make the blocking network calls before those calls are made.
         */
        fun allowNetworkOnMainThread() {
            StrictMode.setThreadPolicy(allow)
        }

        /**
         * Uploads the file at filepath as the raw request body with a 400 second timeout. On HTTP
         * 200 it copies the server's ID and UID for each returned item onto the local BASEOBJECT
         * row whose RefID matches the item's RefId. Unlike sendObject it checks no success flag; a
         * missing "data" or "result" key throws and ends in the catch. Returns true only on 200
         * with a parsable result.
         */
        fun post(ctx: Context, filepath: String): Boolean {
            return try {
                val file = File(filepath)
                val r = khttp.post(
                        url = ctx.settingsRepository.getValue("url", ""),
                        data = file,
                        timeout = 400.0)
                if (r.statusCode == HTTP_OK) {
                    val resp = r.jsonObject
                    // The "data" member holds JSON as text, so it is parsed a second time to reach
                    // "result", which is itself text holding an array.
                    val res = JSONObject(resp.getString("data"))
                    val result = JSONArray(res.getString("result"))
                    // For an empty result the range 0..-1 is empty and no row changes, yet true is
                    // still returned.
                    for (i in 0..result.length() - 1) {
                        val item = result.getJSONObject(i)
                        ctx.database.use {
                            // RefId is joined into the where clause as a number; a RefId with no
                            // matching row updates nothing and raises no error. Example: an item
                            // with ID 500, UID u1 and RefId 12 sets ID 500 and UID u1 on the row
                            // with RefID 12.
                            update("BASEOBJECT", "ID" to item.getLong("ID"), "UID" to item.getString("UID")).whereArgs("RefID = " + item.getLong("RefId")).exec()
                        }
                    }
                    return true
                } else {
                    RemoteLog.info(ctx, "ConstructionDiary.post.http-statusCode", "http code not 200")
                }
                false
            } catch (e: Exception) {
                RemoteLog.error(ctx, "ConstructionDiary.post.catch", "error in post method", e)
                false
            }
        }

        /**
         * Starts one coroutine on GlobalScope and runs the sync calls one after another inside it,
         * ignoring their results. The Job is returned at once, so the caller is not blocked; the
         * end of the work is signalled only through project_overview.threadrunning.
         */
        fun get(ctx: Context, action: String) = GlobalScope.launch {
            // Projects run first because getAddress and getConstructionDiary look up project
            // refIDs through BaseObject.getRefID, and a diary whose project has no positive refID
            // yet is skipped.
            Khttp.getProjects(ctx)
            Khttp.getEnumeration(ctx)
            Khttp.getAddress(ctx)
            Khttp.getConstructionDiary(ctx)
            Khttp.getusers(ctx)
            // Uses search instead of the Since timestamp, so all stamp types are fetched on every
            // run.
            Khttp.loadTimeStampEnumeration(ctx)

            // Reached once all six calls return. Most of their work sits inside try blocks that
            // catch Exception, so a failed sync usually still lets this flag be cleared.
            project_overview.threadrunning = false
        }

        /**
         * Asks the server for projects changed since the stored timestamp, saves each one locally,
         * then stores the server's syncTS as the next timestamp. Returns false only when an
         * exception is caught. Being offline, a non-200 status, or a reply without success and
         * data all fall through to true, and in those cases the timestamp is left unchanged.
         */
        fun getProjects(ctx: Context): Boolean {
            // The request is built as text in two parts: the first opens the params array and the
            // second closes both the array and the object, so the two parts must be changed
            // together.
            var jsonObjekt = """
            {
                "action": "${actions.constructionDiary_getObjectsModifiedSince()}",
                "appKey": "APP_KEY_PLACEHOLDER",
                "token": "${Session.token}",
                "appVersion": "0.9",
                "params":[
                """.trimIndent()
            // The key joins the action name, the type name and ".Since", so each synced type has
            // its own timestamp. The default "0" yields "since": 0 on the first sync. The value is
            // inserted without quotes, so the syncTS saved from the server must itself be valid
            // JSON in that position.
            val since = ctx.settingsRepository.getValue(actions.base_getObjectsModifiedSince() + params.Project() + ".Since", "0")
            jsonObjekt +=
                """
                      {
                          "type": "${params.Project()}","since": $since}]}""".trimIndent()

            try {
                // When offline nothing is sent and the method returns true from its last line.
                if (internetAvailable(ctx)) {
                    // The timeout is 200 seconds; khttp blocks the calling thread until the reply
                    // arrives or the timeout expires.
                    val resp = khttp.post(
                            url = ctx.settingsRepository.getValue("url", ""),
                            data = jsonObjekt,
                            timeout = 200.0)
                    if (resp.statusCode == HTTP_OK) {
                        val res = resp.jsonObject
                        // Both a true success flag and a data member are needed; otherwise nothing
                        // is stored and the timestamp stays as it was.
                        if (res.getBoolean("success") && res.has("data")) {
                            // data may arrive as an array or as text; turning it into a string and
                            // parsing it again handles both.
                            val data = JSONArray(res.get("data").toString())
                            for (i in 0..data.length() - 1) {
                                val it = data.getJSONObject(i)
                                // Checked for every item before it is saved. If the open database
                                // does not belong to Session.user, the exception is caught below
                                // and false is returned. Items saved earlier in the loop stay
                                // saved, and the Since timestamp is not advanced, so the next run
                                // asks for the same range again.
                                if (ctx.database.databaseName != Session.user) {
                                    throw Exception("ERRRRRROR")
                                }
                                // The reply may contain other types; only items whose trimmed Type
                                // equals the project type are stored.
                                if (it.getString("Type").trim() == params.Project()) {
                                    val project: Project = gson.fromJson(it.toString(), Project::class.java)
                                    // The dotted key is read by hand. A JSON null comes back from
                                    // getString as the text "null" and is stored as an empty
                                    // label. A missing key throws and aborts the whole batch.
                                    project.ParentObjectLabel = if (it.getString("ParentObject.Label") != "null") it.getString("ParentObject.Label") else ""
                                    project.refID = BaseObject.getRefID(ctx, project.ID)
                                    project.save(ctx)
                                }
                            }
                            // Saved only after the whole loop has succeeded. If the loop fails
                            // partway, the next call fetches the same range again, and rows saved
                            // before the failure are received a second time.
                            ctx.settingsRepository.save(Settings(actions.base_getObjectsModifiedSince() + params.Project() + ".Since", res.get("syncTS").toString()))
                            return true
                        }
                    }
                }
            } catch (e: Exception) {
                RemoteLog.error(ctx, "ConstructionDiary.khttp.getProject", "error storing data", e)
                return false
            }
            return true
        }

        /**
         * Uses the same request and timestamp scheme as getProjects, here for addresses. Each
         * address is also linked to its project through a Connection from the project's refID to
         * the address's refID. The return rule is the same: false only when an exception is
         * caught.
         */
        fun getAddress(ctx: Context): Boolean {
            var jsonObjekt = """
            {
                "action": "${actions.constructionDiary_getObjectsModifiedSince()}",
                "appKey": "APP_KEY_PLACEHOLDER",
                "token": "${Session.token}",
                "appVersion": "0.9",
                "params":[
                """.trimIndent()
            val since = ctx.settingsRepository.getValue(actions.base_getObjectsModifiedSince() + params.Address() + ".Since", "0")
            jsonObjekt +=
                    """
                      {
                          "type": "${params.Address()}","since": $since}]}""".trimIndent()
            try {
                if (internetAvailable(ctx)) {
                    val resp = khttp.post(
                            url = ctx.settingsRepository.getValue("url", ""),
                            data = jsonObjekt,
                            timeout = 200.0)
                    if (resp.statusCode == HTTP_OK) {
                        val res = resp.jsonObject
                        if (res.getBoolean("success") && res.has("data")) {
                            val data = JSONArray(res.getString("data"))
                            for (i in 0..data.length() - 1) {
                                val it = data.getJSONObject(i)
                                if (ctx.database.databaseName != Session.user) {
                                    throw Exception("ERRRRRROR")
                                }
                                if (it.getString("Type").trim() == params.Address()) {
                                    val address: Address = gson.fromJson(it.toString(), Address::class.java)
                                    address.refID = BaseObject.getRefID(ctx, address.ID)
                                    address.save(ctx)
                                    // The project is given by its server ID in the "Project"
                                    // member; getLong throws if that member is missing or not
                                    // numeric, which aborts the batch.
                                    val pid = it.getLong("Project")
                                    val refid = BaseObject.getRefID(ctx, pid)
                                    // The existence check stops repeated syncs of the same address
                                    // from adding a second connection to the same project.
                                    if(!Connection.exists(ctx, refid, address.refID)){
                                        val connection = Connection(refid, address.refID)
                                        connection.save(ctx)
                                    }
                                }
                            }
                            ctx.settingsRepository.save(Settings(actions.base_getObjectsModifiedSince() + params.Address() + ".Since", res.get("syncTS").toString()))
                            return true
                        }
                    }
                }
            } catch (e: Exception) {
                RemoteLog.error(ctx, "ConstructionDiary.khttp.getAddress", "error storing data", e)
                return false
            }
            return true
        }

        /**
         * Uses the same scheme, here for construction diaries. A diary is stored only when its
         * project already has a positive local refID, which is why get runs getProjects first.
         * Skipped diaries still count as synced, because the timestamp moves past them.
         */
        fun getConstructionDiary(ctx: Context): Boolean {
            var jsonObjekt = """
            {
                "action": "${actions.constructionDiary_getObjectsModifiedSince()}",
                "appKey": "APP_KEY_PLACEHOLDER",
                "token": "${Session.token}",
                "appVersion": "0.9",
                "params":[
                """.trimIndent()
            val since = ctx.settingsRepository.getValue(actions.base_getObjectsModifiedSince() + params.ConstructionDiary() + ".Since", "0")
            jsonObjekt +=
                    """
                      {
                          "type": "${params.ConstructionDiary()}","since": $since}]}""".trimIndent()
            try {
                if (internetAvailable(ctx)) {
                    val resp = khttp.post(
                            url = ctx.settingsRepository.getValue("url", ""),
                            data = jsonObjekt,
                            timeout = 200.0)
                    if (resp.statusCode == HTTP_OK) {
                        val res = resp.jsonObject
                        if (res.getBoolean("success") && res.has("data")) {
                            val data = JSONArray(res.get("data").toString())
                            for (i in 0..data.length() - 1) {
                                val it = data.getJSONObject(i)
                                if (ctx.database.databaseName != Session.user) {
                                    throw Exception("ERRRRRROR")
                                }
                                if (it.getString("Type").trim() == params.ConstructionDiary()) {
                                    // "Project.ID" is read through get and toString, so both a
                                    // number and numeric text parse; any other text makes toLong
                                    // throw and aborts the batch. Example: "Project.ID": 42
                                    // becomes "42" and then 42L.
                                    val refid = BaseObject.getRefID(ctx, it.get("Project.ID").toString().toLong())
                                    if (refid > 0) {
                                        val constructionDiary: ConstructionDiary = gson.fromJson(it.toString(), ConstructionDiary::class.java)
                                        constructionDiary.refID = BaseObject.getRefID(ctx, constructionDiary.ID)
                                        // Ties the diary to the local project row instead of the
                                        // server ID.
                                        constructionDiary.projectRefID = refid
                                        constructionDiary.configuration
                                        constructionDiary.save(ctx)
                                    }
                                }
                            }
                            ctx.settingsRepository.save(Settings(actions.base_getObjectsModifiedSince() + params.ConstructionDiary() + ".Since", res.get("syncTS").toString()))
                            return true
                        }
                    }
                }
            } catch (e: Exception) {
                RemoteLog.error(ctx, "ConstructionDiary.khttp.getConstructionDiary", "error storing data", e)
                return false
            }
            return true
        }

        /**
         * Uses the same scheme, here for enumeration entries. Each entry is stored exactly as gson
         * maps it, with only the refID set by hand.
         */
        fun getEnumeration(ctx: Context): Boolean {
            var jsonObjekt = """
            {
                "action": "${actions.constructionDiary_getObjectsModifiedSince()}",
                "appKey": "APP_KEY_PLACEHOLDER",
                "token": "${Session.token}",
                "appVersion": "0.9",
                "params":[
                """.trimIndent()
            val since = ctx.settingsRepository.getValue(actions.base_getObjectsModifiedSince() + params.Enumeration() + ".Since", "0")
            jsonObjekt +=
                    """
                      {
                          "type": "${params.Enumeration()}","since": $since}]}""".trimIndent()
            try {
                if (internetAvailable(ctx)) {
                    val resp = khttp.post(
                            url = ctx.settingsRepository.getValue("url", ""),
                            data = jsonObjekt,
                            timeout = 200.0)
                    if (resp.statusCode == HTTP_OK) {
                        val res = resp.jsonObject
                        if (res.getBoolean("success") && res.has("data")) {
                            val data = JSONArray(res.get("data").toString())
                            for (i in 0..data.length() - 1) {
                                val it = data.getJSONObject(i)
                                if (ctx.database.databaseName != Session.user) {
                                    throw Exception("ERRRRRROR")
                                }
                                if (it.getString("Type").trim() == params.Enumeration()) {
                                    val enumeration: Enumeration = gson.fromJson(it.toString(), Enumeration::class.java)
                                    enumeration.refID = BaseObject.getRefID(ctx, enumeration.ID)
                                    enumeration.save(ctx)
                                }
                            }
                            ctx.settingsRepository.save(Settings(actions.base_getObjectsModifiedSince() + params.Enumeration() + ".Since", res.get("syncTS").toString()))
                            return true
                        }
                    }
                }
            } catch (e: Exception) {
                RemoteLog.error(ctx, "ConstructionDiary.khttp.getEnumeration", "error storing data", e)
                return false
            }
            return true
        }


        /**
         * Fetches the entries of one fixed enumeration namespace through search instead of the
         * Since timestamp, and saves each entry as an Enumeration with that namespace set by hand.
         * It returns nothing, and errors are only logged.
         */
        fun loadTimeStampEnumeration(ctx: Context) {
            try {
                val search = Search()
                // The query name, the parameter and the two columns must match what the server
                // query expects; the rows are read back by the column names ID and Label.
                search.queryFullName = "RalraVex.Data.Base.EnumerationQuery"
                search.parameters.add(Search.Parameter("Namespace", "RalraVex.Data.Crm.TimeRecordStamp.StampType"))
                search.columns.add(Search.Column("ID"))
                search.columns.add(Search.Column("Label"))

                // search returns null on any failure, in which case nothing is stored.
                val data = Khttp.search(ctx, search)
                if (data != null) {
                    var rows: JSONArray? = null
                    // If several result objects carry Rows, only the last one is kept. get throws
                    // when Rows is missing, which ends the method in the catch.
                    for (i in 0 until data.length()) {
                        val it = data.getJSONObject(i)
                        if (it.get("Rows") != null) {
                            rows = it.get("Rows") as JSONArray
                        }
                    }
                    if (rows != null) {
                        for (i in 0 until rows.length()) {
                            val it = rows.getJSONObject(i)

                            val temp = Enumeration()
                            temp.ID = it.getLong("ID")
                            temp.label = it.getString("Label")
                            // Set here because the query returns only ID and Label; it must equal
                            // the Namespace parameter sent above.
                            temp.namespace = "RalraVex.Data.Crm.TimeRecordStamp.StampType"

                            temp.refID = BaseObject.getRefID(ctx, temp.ID)
                            temp.save(ctx)
                        }
                    }
                }

            } catch (e: Exception) {
                RemoteLog.error(ctx, "load TimeStamp enumerations", "error while parsing data", e)
            }
        }

        /**
         * Sends the credentials. On success it stores the returned token in Session.token, writes
         * the local User row with name, password and token, and records lastUser. Every returned
         * map has Success and Error. Refused is present only when the server answered 200 and
         * declined, which separates a refusal from a network or parse failure.
         */
        fun login(ctx: Context, user: String, pwd: String): HashMap<String, Any>{
            try {
                // Built with JSONObject, so the user name and password are escaped, unlike the
                // string templates used by the other requests.
                val jsonObjekt = JSONObject()
                    .put("action", actions.base_login())
                    .put("appKey", "APP_KEY_PLACEHOLDER")
                    .put("appVersion", "0.9")
                    .put("params", JSONObject().put("username", user).put("password", pwd))
                    .toString()

                // No timeout is passed, so khttp's default applies.
                val resp = khttp.post(url = ctx.settingsRepository.getValue("url", ""), data = jsonObjekt)
                if (resp.statusCode == HTTP_OK) {
                    val res = resp.jsonObject
                    if (res.getBoolean("success")) {
                        // data holds nested JSON text, and its own success flag decides whether
                        // the login succeeded.
                        val data = JSONObject(res.getString("data"))
                        if (data.getBoolean("success") == true) {
                            val token = data.getString("token")
                            Session.token = token
                            // exists decides between update and insert, so a returning user's row
                            // is updated rather than inserted again.
                            if (User.exists(ctx, user)) {
                                User.update(ctx, User(user, pwd, Session.token))
                            } else {
                                User.insert(ctx, User(user, pwd, Session.token))
                            }
                            ctx.settingsRepository.save(Settings("lastUser", user))
                            return hashMapOf("Success" to true, "Error" to "")
                        }
                    }
                    // The server answered and refused the credentials.
                    return hashMapOf("Success" to false, "Error" to "login fehlgeschlagen", "Refused" to true)
                }
            } catch (e: Exception) {
                RemoteLog.error(ctx, "ConstructionDiary.login", "error on login", e)
                return hashMapOf("Success" to false, "Error" to "login fehlgeschlagen")
            }
            // Reached only when the status is not 200. There is no Refused key, so this result
            // looks the same as a caught exception.
            return hashMapOf("Success" to false, "Error" to "login fehlgeschlagen")
        }

        /**
         * Asks the attendance data source for present users and sets onlineStatus to 1 on each
         * CubeUser in list whose ID appears in any group's Items. It changes the list in place and
         * never resets other users, so statuses set earlier stay. Groups is read from the top
         * level of the reply, without the success and data layers used by the other calls.
         */
        fun getOnlineStatus(ctx: Context, list: List<CubeUser>){
            try {
                var jsonObjekt = """{"action": "crm.getattendancedatasource","appKey": "APP_KEY_PLACEHOLDER","token": "${Session.token}","appVersion": "0.9","params":[]}""".trimMargin()

                val r = khttp.post(url = ctx.settingsRepository.getValue("url", ""), data = jsonObjekt)
                if (r.statusCode == HTTP_OK) {
                    val res = r.jsonObject
                    var data: JSONArray? = null
                    var rows: JSONArray? = null
                    if (res.has("Groups")) {
                        data = res.get("Groups") as JSONArray
                    }
                    if (data != null) {
                        for (i in 0 until data.length()) {
                            // Each group must have an Items array; a group without one throws and
                            // stops the marking for all later groups.
                            rows = data.getJSONObject(i).get("Items") as JSONArray
                            for (j in 0 until rows.length()) {
                                val id = rows.getJSONObject(j).getLong("CubeUserID")
                                // Every user is checked against every item, so the cost grows with
                                // groups times items times users. Duplicate entries in list are
                                // all marked.
                                for(user in list){
                                    if (user.ID == id){
                                        user.onlineStatus = 1
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                RemoteLog.error(ctx, "Khttp.getonlinestatus",  "error getting data", e)
            }
        }

        /**
         * Loads the signed-in user's server data inside userThread. It copies UserID, InboxID and
         * the e-mail account IDs into Session, and the company and image into the local USER row.
         * This happens only when a local User row exists for Session.user. inbox reads
         * Session.inboxid, so this must have run first for the inbox query to target the right
         * folder.
         */
        fun userdata(ctx: Context) {
            userThread(wait = true, user = Session.user) {
                try {
                    val jsonObjekt = """{"action": "base.getUserData","appKey": "APP_KEY_PLACEHOLDER","token": "${Session.token}","appVersion": "0.9"}"""
                    val resp = khttp.post(url = ctx.settingsRepository.getValue("url", ""), data = jsonObjekt)
                    if (resp.statusCode == HTTP_OK) {
                        val res = resp.jsonObject
                        if (res.getBoolean("success")) {
                            val data = JSONObject(res.getString("data"))
                            if (data.getBoolean("success") && User.exists(ctx, Session.user)) {
                                val image = data.getString("Image")
                                Session.userId = data.getLong("UserID")
                                Session.inboxid = data.getLong("InboxID")

                                val emailaccountids = data.getJSONArray("EMailAccountIDs")
                                // Cleared before refilling, so a repeated call replaces the IDs
                                // instead of appending duplicates. A failure while reading the
                                // array elements leaves the list partly filled.
                                Session.emailaccountids.clear()
                                for (i in 0..emailaccountids.length()-1){
                                    Session.emailaccountids.add(emailaccountids.getLong(i))
                                }

                                ctx.database.use {
                                    // The user value is bound through anko's named argument in
                                    // whereArgs instead of being joined into the text.
                                    update("USER",
                                        "COMPANYNAME" to data.getString("Company"),
                                        "IMAGE" to image
                                    ).whereArgs("USER = {user}", "user" to Session.user).exec()
                                }
                            }
                        }
                    }
                }catch (e: Exception) {
                    RemoteLog.error(ctx, "ConstructionDiary.userdata", "error getting userdata", e)
                }
            }
        }

        /**
         * Fetches every server user and saves each one as a CubeUser with ID, label, name and
         * photo. There is no Since timestamp, so all users are fetched on every call. A missing
         * field in any entry throws, which leaves later entries unsaved and keeps earlier ones.
         */
        fun getusers(ctx: Context){
            try {
                val jsonObjekt = """{"action": "base.getusers","appKey": "APP_KEY_PLACEHOLDER","token": "${Session.token}","appVersion": "0.9"}"""
                val resp = khttp.post(
                        url = ctx.settingsRepository.getValue("url", ""),
                        data = jsonObjekt)
                if (resp.statusCode == HTTP_OK) {
                    val res = resp.jsonObject
                    if (res.getBoolean("success")) {
                        if (res.has("data")) {
                            val data = JSONArray(res.getString("data"))
                            for (i in 0 until data.length()) {
                                val it = data.getJSONObject(i)
                                val user = CubeUser()
                                user.ID = it.getLong("ID")
                                user.label = it.getString("Label")
                                user.name = it.getString("Name")
                                user.image = it.getString("Photo")
                                user.refID = BaseObject.getRefID(ctx, user.ID)
                                user.save(ctx)
                            }
                        }
                    }
                }
            }catch (e: Exception) {
                RemoteLog.error(ctx, "ConstructionDiary.getuser", "error getting cubesusers", e)
            }
        }

        /**
         * Sends one Search, serialized by its toJson, as the only param and returns the data array
         * of the reply. It returns null when the status is not 200, success is false, data is an
         * object, or anything throws. res is declared outside the try so the catch can log the
         * last parsed reply; it stays empty if the failure happened before parsing.
         */
        fun search(ctx: Context, search: Search): JSONArray? {
            var res = JSONObject()
            return try {
                val jsonObjekt =
                    "{\"action\": \"" + actions.search() + "\", \"appKey\": \"APP_KEY_PLACEHOLDER\", \"token\": \"" + Session.token + "\", \"appVersion\": \"0.9\",\n" +
                            "                \"params\": [ " + search.toJson() + "]" +
                            "}"
                // the request itself carries the session token, so only the search is logged
                Log.e("search", "${search.toJson()}")
                var data: JSONArray? = null
                // Sent as a GET that carries the JSON request text as its data, like the other
                // query calls below.
                val resp = khttp.get(ctx.settingsRepository.getValue("url", ""), data = jsonObjekt)

                if (resp.statusCode == HTTP_OK) {
                    res = resp.jsonObject
                    Log.e("search", res.toString())
                    if (res.getBoolean("success")) {
                        // A data object is logged as an error with a fresh Exception for the stack
                        // trace, and the method returns null.
                        if (res.get("data") is JSONObject) {
                            RemoteLog.error(ctx, "Email.Khttp.Search", "${res.get("data")}", Exception())
                        } else {
                            // Any type other than an array or an object, such as text, fails this
                            // cast and ends in the catch.
                            data = res.get("data") as JSONArray
                        }
                    }
                }
                data
            } catch (e: Exception) {
                RemoteLog.error(ctx, "Email.Khttp.Search", "error while fetching data resp: ${res}", e)
                null
            }
        }

        /**
         * Requests one page of messages from the folder in Session.inboxid with a fixed set of
         * columns; Page, PageSize and MaximumResultRows are inserted as numbers. Returns the data
         * array, or null on a non-200 status, a false success flag, or any exception, including a
         * data value that is not an array.
         */
        fun inbox(ctx: Context, Page: Int, PageSize: Int, MaximumResultRows: Int): JSONArray? {
            var jsonObjekt = """
                {
                    "action": "${actions.email()}",
                    "appKey": "APP_KEY_PLACEHOLDER",
                    "token": "${Session.token}",
                    "appVersion": "0.9",
                    "params": [
                        {
                          "QueryFullName": "RalraVex.Data.EMail.EMailFolderQuery",
                          "ResultType": "RalraVex.Data.EMail.EMailMessage",
                          "Page": $Page,
                          "PageSize": $PageSize,
                          "MaximumResultRows": $MaximumResultRows,
                          "Columns": [
                            {
                              "Name": "ID",
                              "Type": "System.Int64"
                            },
                            {
                              "Name": "Subject",
                              "Type": "System.String"
                            },
                            {
                              "Name": "SentTime",
                              "Type": "System.DateTime"
                            },
                            {
                              "Name": "From.~DisplayName",
                              "Type": "System.String"
                            },
                            {
                              "Name": "AttachmentCount",
                              "Type": "System.Int32"
                            },
                            {
                              "Name": "UnRead",
                              "Type": "System.Boolean"
                            },
                            {
                              "Name": "ReverseConnectionsCount",
                              "Type": "System.Int32"
                            },
                            {
                              "Name": "ReceivedTime",
                              "Type": "System.DateTime"
                            },
                              {
                              "Name": "BodyText",
                              "Type": "System.String"
                            }
                          ],
                          "Parameters": [
                            {
                              "Name": "FolderID",
                              "Value": ${Session.inboxid}
                            }
                          ]
                        }
                    ]
                    }
                    """.trimIndent()

            return try {
                var data: JSONArray? = null
                val resp = khttp.get(ctx.settingsRepository.getValue("url", ""), data = jsonObjekt)
                if (resp.statusCode == HTTP_OK) {
                    val res = resp.jsonObject
                    if (res.getBoolean("success")) {
                        data = res.get("data") as JSONArray
                    }
                }
                data
            } catch (e: Exception) {
                RemoteLog.error(ctx, "Email.Khttp.Search", "error while fetching data", e)
                null
            }
        }

        /**
         * method to get data of type dataObject needs dataObject as param
         * returns JSONArray if successfull else returns null
         */
        fun getDataObject(ctx: Context, dataObject: DataObject): JSONArray?{
            // Uses the same outer layout as the other calls but with appVersion 1.0; the toJson
            // output of dataObject becomes the only param.
            var jsonObjekt = """{"appKey": "APP_KEY_PLACEHOLDER", "token": "${Session.token}",
                "appVersion": "1.0",
                "action": "base.getdataobject",
                "params": [
                ${dataObject.toJson()}]}""".trimIndent()

            var res: JSONObject = JSONObject()
            return try {
                val resp = khttp.get(ctx.settingsRepository.getValue("url", ""), data = jsonObjekt)
                if (resp.statusCode == HTTP_OK) {
                    res = resp.jsonObject
                    if (res != null && res.getBoolean("success")) {
                        // A data value that is not an array throws ClassCastException, which is
                        // caught below, and the logged message then includes the whole reply.
                        val data = res.get("data") as JSONArray
                        data
                    }else{
                        null
                    }
                }else {
                    null
                }
            } catch (e: Exception) {
                RemoteLog.error(ctx, "Khttp.getObject", "error while fetching data resp:" + res, e)
                null
            }
        }

        /**
         * set readstatus of email with id to unRead as true or false
         */
        fun setReadStatus(ctx: Context, unRead: Boolean, id: Long): Boolean {
            // Maps the flag to the server's number: unRead true sends status 0 and false sends 1.
            // Example: marking message 77 as read means unRead false, which sends status 1 with
            // ids [77].
            var status = 1
            if (unRead) {
                status = 0
            }
            val jsonObjekt = """{"appKey": "APP_KEY_PLACEHOLDER", "token": "${Session.token}",
                "appVersion": "1.0",
                "action": "email.setreadstatus",
                "params": [
                    {
                      "status": $status,
                      "ids": [
                        $id]}]}""".trimIndent()
            return try {
                val resp = khttp.get(ctx.settingsRepository.getValue("url", ""), data = jsonObjekt)

                if (resp.statusCode == HTTP_OK) {
                    val res = resp.jsonObject
                    // Compared as text with TRUE, so both a boolean true and the text "true" pass.
                    if (res != null && res.get("success").toString() == TRUE) {
                        // The inner data object carries the result of the status change; only its
                        // own success flag being true gives true.
                        var data = res.get("data") as JSONObject
                        if (data != null && data.getBoolean("success")) {
                            return true
                        }
                    }
                }
                false
            } catch (e: Exception) {
                RemoteLog.error(ctx, "Email.Khttp.setReadStatus", "error while fetching data", e)
                false
            }
        }

        /**
         * executes a cubeAction on the server
         * needs cubeActionObject  and returns JsonArray
         */
        fun cubeAction(ctx: Context, cubeActionObject: CubeActionObject): JSONArray? {
            // Runs a server-side action described by cubeActionObject and returns the Items array
            // from the reply's data object, or null when any layer is missing, false or fails.
            // exceptionData keeps the text of data so that a later failure can be logged with it.
            var resp: Response
            var res: JSONObject
            var exceptionData: String =""
            var jsonObjekt = """{"appKey": "APP_KEY_PLACEHOLDER", "token": "${Session.token}",
                "appVersion": "1.0",
                "action": "base.executecubeaction",
                "params": [${cubeActionObject.toJson()}]}""".trimIndent()
            return try {
                resp = khttp.get(ctx.settingsRepository.getValue("url", ""), data = jsonObjekt)

                if (resp.statusCode == HTTP_OK) {
                    res = resp.jsonObject
                    if (res.getBoolean("success")) {
                        var data = res.get("data") as JSONObject
                        exceptionData = data.toString()
                        var rows: JSONArray? = null
                        // A JSON null in Items reads back as the text "null" through getString, so
                        // both an absent Items and a null Items give null instead of a failed
                        // cast.
                        if(data.has("Items") && data.getString("Items") != "null"){
                            rows = data.get("Items") as JSONArray
                        }
                        if (rows != null) {
                            rows
                        }else{
                            null
                        }
                    } else {
                        null
                    }
                }else{
                    null
                }
            }catch (e: Exception) {
                RemoteLog.error(ctx, "Khttp.cubeAction", "error while fetching data: " + exceptionData, e)
                null
            }
        }

        /**
         * Executes the CreateTimeRecordStamp action with the given stamp type ID, a fixed client
         * name and empty coordinates. Returns true only when both the outer and the inner success
         * flags are true.
         */
        fun sendTimeRecord(ctx: Context, stamptypeid: Long): Boolean {
            var jsonObjekt = """{"appKey": "APP_KEY_PLACEHOLDER", "token": "${Session.token}",
                "appVersion": "1.0",
                "action": "base.executecubeaction",
                "params": [{
                    "Name": "RalraVex.Data.Crm.Actions.CreateTimeRecordStamp",
                    "Parameters": [ {
                                        "Name":"StampTypeID",
                                        "Type": "System.Int64",
                                        "Value": $stamptypeid
                                     },
                                     {
                                        "Name": "Client",
                                        "Type": "System.String",
                                        "Value": "handyCubes"
                                      },
                                      {
                                        "Name": "Longitude",
                                        "Type": "System.String",
                                        "Value": ""
                                    },
                                    {
                                        "Name": "Latitude",
                                        "Type": "System.String",
                                        "Value": ""
                                    }
                                    ]
                                                }]
                }""".trimIndent()

            return try {
                val resp = khttp.get(ctx.settingsRepository.getValue("url", ""), data = jsonObjekt)

                if (resp.statusCode == HTTP_OK) {
                    val res = resp.jsonObject
                    if (res != null && res.getBoolean("success")) {
                        var data = res.get("data") as JSONObject
                        if (data != null && data.getBoolean("success")) {
                            return true
                        }
                    }
                }
                false
            } catch (e: Exception) {
                RemoteLog.error(ctx, "Khttp.sendTimeRecord", "error while fetching data", e)
                false
            }
        }

        /**
         * Asks the server to remove one message from the inbox. When the outer success flag is
         * true but the inner data reports false, the inner object's text is thrown as an exception
         * message so the catch logs it, and false is returned.
         */
        fun removefromInbox(ctx: Context, id: Long): Boolean {
            val jsonObjekt = """{"appKey": "APP_KEY_PLACEHOLDER", "token": "${Session.token}",
                "appVersion": "1.0",
                "action": "email.removefrominbox",
                "params": [
                    {
                      "ids": [
                        $id]}]}""".trimIndent()

            return try {
                val resp = khttp.get(ctx.settingsRepository.getValue("url", ""), data = jsonObjekt)
                if (resp.statusCode == HTTP_OK) {
                    val res = resp.jsonObject
                    if (res.getBoolean("success")) {
                        var data = res.get("data") as JSONObject
                        if (data != null && !data.getBoolean("success")) {
                            throw Exception(data.toString())
                        }
                        return true
                    }
                }
                false
            } catch (e: Exception) {
                RemoteLog.error(ctx, "Email.Khttp.setReadStatus", "error while fetching data", e)
                false
            }
        }

        /**
         * method to send a log to the server
         */
        fun sendRemoteLog(ctx: Context, log: RemoteLog): Boolean {
            // Sends one RemoteLog entry as a base.log request and returns whether both success
            // flags were true. When offline it returns false at once, without building the
            // request.
            if(!internetAvailable(ctx)){
                return false
            }
            var jsonObjekt = ""
            try {
                // String fields go through JSONObject.quote, which adds quotes and escapes, so
                // messages containing quotes or line breaks stay valid JSON. Level and
                // ClientTimeStamp are inserted raw and must already be JSON numbers.
                jsonObjekt = """{"action": "base.log", "appKey": "APP_KEY_PLACEHOLDER", "token": "${Session.token}", "appVersion": "0.9",
                "params": [{"ErrorKey": ${JSONObject.quote(log.errorKey)}, "Text": ${JSONObject.quote(log.text)}, "Message": ${JSONObject.quote(log.message)}, "MachineName": ${JSONObject.quote(log.machineName)},
                          "User": ${JSONObject.quote(log.user)}, "Comment": ${JSONObject.quote(log.comment)}, "Level": ${log.level}, "ClientTimeStamp": ${log.clientTimeStamp},
                          "Version": ${JSONObject.quote(log.version)}, "Parameters": ${JSONObject.quote(log.parameters)}}]}""".trimIndent()

            }catch (e: Exception){
                // Failures here and in the send below are shown as toasts on the UI thread instead
                // of being passed to RemoteLog.error.
                ctx.runOnUiThread {
                    toast(this, "Fehler 1 !")
                }
                return false
            }

            return try {
                val resp = khttp.post(url = ctx.settingsRepository.getValue("url", ""), data = jsonObjekt)
                if (resp.statusCode == HTTP_OK) {
                    val res = resp.jsonObject
                    if (res != null && res.getBoolean("success")) {
                        val data = JSONObject(res.getString("data"))
                        if (data.getBoolean("success") == true) {
                            true
                        }else{
                            false
                        }
                    }else {
                        false
                    }
                }else {
                    false
                }
            } catch (e: Exception) {
                ctx.runOnUiThread {
                    // The toast shows the log entry's own message.
                    toast(this, log.message)
                }
                false
            }
        }

        /**
         * Saves objects on the server. objectString is placed unchanged inside the params array,
         * so it must be valid JSON for one or more array elements. On full success it writes the
         * server's ID and UID back to each BASEOBJECT row by RefId, as post does, and returns
         * true.
         */
        fun sendObject(ctx: Context, objectString: String): Boolean {
            val jsonObjekt = "{\"action\": \"" + actions.base_saveObjects() + "\", \"appKey\": \"APP_KEY_PLACEHOLDER\", \"token\": \"" + Session.token + "\", \"appVersion\": \"0.9\",\n" +
                    "                \"params\": [ " + objectString + "]" +
                    "}"
            return try {
                val resp = khttp.post(url = ctx.settingsRepository.getValue("url", ""), data = jsonObjekt)

                if (resp.statusCode == HTTP_OK) {
                    val res = resp.jsonObject
                    if (res != null && res.getBoolean("success")) {
                        val data = JSONObject(res.getString("data"))
                        if (data.getBoolean("success") == true) {
                            // result is JSON text inside data, so it is parsed again. Every item
                            // needs ID, UID and RefId, or the loop throws and later rows are not
                            // updated.
                            val result = JSONArray(data.getString("result"))
                            for (i in 0..result.length() - 1) {
                                val item = result.getJSONObject(i)
                                ctx.database.use {
                                    // Each item gets its own database use block, so updates made
                                    // before a failure are kept.
                                    update("BASEOBJECT", "ID" to item.getLong("ID"), "UID" to item.getString("UID")).whereArgs("RefID = " + item.getLong("RefId")).exec()
                                }
                            }
                            true
                        }else{
                            false
                        }
                    }else {
                        false
                    }
                }else {
                    false
                }
            } catch (e: Exception) {
                RemoteLog.error(ctx, "Email.Khttp.sendObject", "error while sending data", e)
                false
            }
        }
    }
}
