/*
 * Stand-in for the app's JSON command server, written from the requests the app sends and the
 * fields it reads; nothing in it comes from the real server. It keeps every object in memory,
 * seeded from stubs/server/seed.json, and computes each answer from that store and from what
 * earlier requests changed. It listens on 127.0.0.1 on a free port, in-process:
 *   val server = StandInServer.start(); server.url; server.objects("EMailMessage"); server.stop()
 *
 * Store model: every object is a JSONObject with ID, UID, Type (and usually Label, TypeLabel).
 * A number in a reference field (UserCreated, Address, TargetObject, ...) is the ID of another
 * object; dotted paths such as "UserCreated.Label" follow such numbers. Links between objects are
 * objects of type Connection (SourceObject -> TargetObject). Dates are kept as epoch millis.
 */
package standin.server

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class StandInServer private constructor(seed: JSONObject) {

    companion object {
        const val PATH = "/ClientApi/ExecuteJsonCommand"
        const val BASE = "RalraVex.Data.Base.BaseObject"
        const val CONNECTION = "RalraVex.Data.Base.Connection"
        const val CUBE_USER = "RalraVex.Data.Base.CubeUser"
        const val CUBES_MESSAGE = "RalraVex.Data.Base.CubesMessage"
        const val CUSTOMER_LOG = "RalraVex.Data.Base.CustomerLog"
        const val ENUMERATION = "RalraVex.Data.Base.Enumeration"
        const val SECURITY_FOLDER = "RalraVex.Data.Base.SecurityFolder"
        const val FOLDER = "RalraVex.Data.Base.Folder"
        const val PROJECT = "RalraVex.Data.Pms.Project"
        const val ADDRESS = "RalraVex.Data.Crm.Address"
        const val CONTACT_INFO = "RalraVex.Data.Crm.ContactInfo"
        const val PHONE_CALL = "RalraVex.Data.Crm.PhoneCall"
        const val STAMP = "RalraVex.Data.Crm.TimeRecordStamp"
        const val STAMP_TYPES = "RalraVex.Data.Crm.TimeRecordStamp.StampType"
        const val DIARY = "RalraVex.Data.Construction.ConstructionDiary"
        const val DIARY_REPORT = "RalraVex.Data.Construction.ConstructionDiaryReport"
        const val DOCUMENT = "RalraVex.Data.Dms.Document"
        const val EMAIL = "RalraVex.Data.EMail.EMailMessage"
        const val NEIGHBORHOOD = "RalraVex.Data.EMail.EMailMessageNeighborhoodQuery"

        /** The seed in the project (the working dir of tests and of the start). */
        fun start(): StandInServer = start(File("stubs/server/seed.json"))

        fun start(seed: File): StandInServer = StandInServer(JSONObject(seed.readText())).also { it.listen() }

        /** The password hash as the app sends it (SHA-256, Base64; the app's copy ends in a newline). */
        fun hash(password: String): String =
            Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(password.toByteArray()))

        // query -> (type of its rows, "" = any; order when the request gives none)
        private val QUERIES = mapOf(
            "RalraVex.Data.Base.EnumerationQuery" to (ENUMERATION to "Label"),
            "RalraVex.Data.Base.BaseObjectQuery" to ("" to "Label"),
            NEIGHBORHOOD to ("" to "Label"),
            "RalraVex.Data.Base.SecurityFolderQuery" to (SECURITY_FOLDER to "Label"),
            "RalraVex.Data.Base.CubesMessageQuery" to (CUBES_MESSAGE to "DateCreated desc"),
            "RalraVex.Data.EMail.EMailFolderQuery" to (EMAIL to "ReceivedTime desc"),
            "RalraVex.Data.EMail.EMailMessageQuery" to (EMAIL to "DateCreated desc"),
            "RalraVex.Data.Base.ConnectionQuery" to (CONNECTION to "TargetObject.Label"),
            "RalraVex.Data.Tms.ChecklistEntryQuery" to ("RalraVex.Data.Tms.ChecklistEntry" to "Index"),
            "RalraVex.Data.Base.CustomerLogQuery" to (CUSTOMER_LOG to "ClientTimeStamp desc"),
            "RalraVex.Data.Base.CustomerLog" to (CUSTOMER_LOG to "ClientTimeStamp desc"),
            "RalraVex.Data.Crm.AddressQuery" to (ADDRESS to "Label"),
            "RalraVex.Data.Crm.ContactInfoAutoCompleteQuery" to (CONTACT_INFO to "Value"),
            "RalraVex.Data.Crm.PhoneCallQuery" to (PHONE_CALL to "StartTime desc"))
        private val CONTROL = setOf("orderby", "pagesize", "maximumresultrows")
        private val DATES = setOf("SentTime", "ReceivedTime", "DateCreated", "StartTime", "EndTime", "ClientTimeStamp", "Time")
        // fields holding the ID of another object: asked for without sub-properties they come back as {ID, Type, Label}
        private val REFS = setOf("UserCreated", "User", "Address", "Contact", "Document", "Caller", "Receiver", "Project",
            "ParentObject", "SourceObject", "TargetObject", "ContactInfoType", "StampType", "EMailAccount", "Checklist",
            "ChecklistEntryParent", "Qualification", "ConstructionDiary")
        private val LISTS = setOf("Recipients", "Attachments", "Assignments", "SecurityFolders", "ContactInfos",
            "ConnectedObjects", "ReverseConnectedObjects", "Folders", "Entries")
        private val EMBEDDED = setOf("Recipients", "From", "ReplyTo", "Assignments")
        private val ADDRESS_TYPES = listOf("Sender", "From", "To", "CC", "BCC", "ReplyTo", "Redirect")
        private val CALL_TYPES = listOf("None" to "Unbekannt", "Incoming" to "Eingehend", "Outgoing" to "Ausgehend", "Missed" to "Verpasst")
        private val LABEL_PROPS = JSONArray().put(JSONObject().put("name", "Label")).put(JSONObject().put("name", "TypeLabel"))
    }

    private val store = LinkedHashMap<Long, JSONObject>()
    private val tokens = HashMap<String, Long>()
    private val requests = ArrayList<JSONObject>()
    private var seq = 0L          // modification counter: each change stamps the object (_ts), syncTS is its value
    private var nextId = 10000L
    private var me = 0L           // the user of the request being answered (requests are answered one at a time)
    private lateinit var http: HttpServer
    private lateinit var pool: ExecutorService
    lateinit var url: String
        private set

    init {
        for (key in seed.keys()) {
            val list = seed.optJSONArray(key) ?: continue
            for (i in 0 until list.length()) list.getJSONObject(i).let { if (!it.has("UID")) it.put("UID", UUID.nameUUIDFromBytes("${id(it)}".toByteArray()).toString()); normalize(it); touch(it); store[id(it)] = it }
        }
        nextId = maxOf(nextId, (store.keys.maxOrNull() ?: 0L) + 1)
    }

    // ---- access for tests and the start ----

    /** Copies of the stored objects of a type: full name, or its last part ("EMailMessage"). */
    fun objects(type: String): List<JSONObject> = synchronized(this) { store.values.filter { isType(it, type) }.map { JSONObject(it.toString()) } }

    /** A copy of one stored object, or null. */
    fun obj(id: Long): JSONObject? = synchronized(this) { store[id]?.let { JSONObject(it.toString()) } }

    /** Every JSON request answered so far, in order: {action, params, success, error}. */
    val log: List<JSONObject> get() = synchronized(this) { requests.toList() }

    fun stop() { http.stop(0); pool.shutdownNow() }

    private fun listen() {
        http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        // any path ending in the endpoint, so a url with a prefix (".../CubesWebService/ClientApi/...") works too
        http.createContext("/") { ex ->
            if (!ex.requestURI.path.endsWith(PATH)) { ex.sendResponseHeaders(404, -1); ex.close(); return@createContext }
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val out = synchronized(this) { answer(body) }.toString().toByteArray(Charsets.UTF_8)
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(200, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
        pool = Executors.newCachedThreadPool { r -> Thread(r, "standin-server").apply { isDaemon = true } }
        http.executor = pool
        http.start()
        url = "http://127.0.0.1:${http.address.port}$PATH"
    }

    // ---- the actions ----

    private fun answer(body: String): JSONObject {
        val req = try { JSONObject(body) } catch (e: Exception) { return fail("the request is no JSON object: ${e.message}") }
        val action = req.optString("action")
        val res = try { run(action.lowercase(), req) } catch (e: Exception) { fail("${e.javaClass.simpleName}: ${e.message}") }
        requests.add(JSONObject().put("action", action).put("params", JSONObject(body).opt("params") ?: JSONObject.NULL)
            .put("success", res.optBoolean("success")).put("error", res.opt("error") ?: JSONObject.NULL))
        return res
    }

    private fun run(action: String, req: JSONObject): JSONObject {
        val params = req.opt("params")
        val p = (params as? JSONArray)?.optJSONObject(0) ?: params as? JSONObject ?: JSONObject()
        if (action == "base.login") return login(p)
        me = tokens[req.optString("token")] ?: return fail("invalid or missing token")
        return when (action) {
            "base.getuserdata" -> store[me]!!.let { u ->
                ok(JSONObject().put("success", true).put("UserID", me).put("Name", u.optString("Name"))
                    .put("InboxID", u.optLong("InboxID")).put("EMailAccountIDs", u.optJSONArray("EMailAccountIDs") ?: JSONArray())
                    .put("Company", u.optString("Company")).put("Image", u.optString("Photo")).toString()) }
            "base.getusers" -> ok(JSONArray(all(CUBE_USER).map { u -> JSONObject().put("ID", id(u)).put("UID", u.optString("UID"))
                .put("Label", u.optString("Label")).put("Name", u.optString("Name")).put("Photo", u.opt("Photo") ?: JSONObject.NULL) }).toString())
            "crm.getattendancedatasource" -> attendance()
            "constructiondiary.getobjectsmodifiedsince" -> modifiedSince(p)
            "base.search", "email.inbox" -> search(p)
            "base.getdataobject" -> store[num(p.ci("id"))]?.let { ok(JSONArray().put(render(it, p.ci("properties") as? JSONArray))) }
                ?: fail("no object ${p.ci("id")}")
            "email.setreadstatus" -> mails(p) { it.put("UnRead", num(p.ci("status")) == 0L) }
            "email.removefrominbox" -> mails(p) { m -> m.optJSONArray("Folders")?.let { f ->
                m.put("Folders", JSONArray((0 until f.length()).map { f.get(it) }.filter { num(it) != store[me]!!.optLong("InboxID") })) } }
            "base.executecubeaction" -> cubeAction(p)
            "base.log" -> insert(JSONObject(p.toString()).put("Type", CUSTOMER_LOG).put("Label", p.optString("ErrorKey")))
                .let { ok(JSONObject().put("success", true).put("ID", id(it)).toString()) }
            "base.saveobjects", "constructiondiary.saveobjects" -> {
                val list = params as? JSONArray ?: JSONArray().put(p)
                val result = JSONArray()
                for (i in 0 until list.length()) save(list.getJSONObject(i), null, result)
                ok(JSONObject().put("success", true).put("result", result.toString()).toString())
            }
            else -> fail("unknown action $action")
        }
    }

    private fun login(p: JSONObject): JSONObject {
        val name = p.ci("username")?.toString()?.trim() ?: ""
        val user = all(CUBE_USER).firstOrNull { it.optString("Login").isNotEmpty() && it.optString("Login").equals(name, true) }
            ?: return fail("unknown user $name")
        if (user.optString("PasswordHash").trim() != p.ci("password")?.toString()?.trim()) return fail("wrong password")
        val token = UUID.randomUUID().toString()
        tokens[token] = id(user)
        return ok(JSONObject().put("success", true).put("token", token).put("UserID", id(user)).toString())
    }

    /** Users whose latest time stamp is of a stamp type with Value "1" (arrive) are present. */
    private fun attendance(): JSONObject {
        val present = all(CUBE_USER).filter { u ->
            all(STAMP).filter { it.optLong("User") == id(u) }.maxWithOrNull(compareBy({ it.optLong("Time") }, { id(it) }))
                ?.let { store[it.optLong("StampType")]?.optString("Value") == "1" } == true }
        val items = JSONArray(present.map { JSONObject().put("CubeUserID", id(it)).put("Label", it.optString("Label")) })
        return JSONObject().put("success", true).put("Groups", JSONArray().put(JSONObject().put("Label", "Anwesend").put("Items", items)))
    }

    /** Objects of the asked type stamped after `since`; an address comes once per project it is linked to. */
    private fun modifiedSince(p: JSONObject): JSONObject {
        val type = p.ci("type")?.toString() ?: ""
        val since = num(p.ci("since"))
        val out = JSONArray()
        if (type == ADDRESS) {
            for (c in all(CONNECTION)) {
                val a = store[c.optLong("TargetObject")] ?: continue
                val pr = store[c.optLong("SourceObject")] ?: continue
                if (isType(a, ADDRESS) && isType(pr, PROJECT) && (ts(a) > since || ts(c) > since)) out.put(flat(a).put("Project", id(pr)))
            }
        } else for (o in store.values) if (o.optString("Type") == type && ts(o) > since) out.put(flat(o).also { f ->
            if (type == PROJECT) f.put("ParentObject.Label", resolve(o, "ParentObject.Label") ?: JSONObject.NULL)
            if (type == DIARY) f.put("Project.ID", resolve(o, "Project.ID") ?: JSONObject.NULL)
        })
        return ok(out.toString()).put("syncTS", seq)
    }

    private fun search(s: JSONObject): JSONObject {
        val query = s.ci("QueryFullName")?.toString() ?: ""
        val (type, order) = QUERIES[query] ?: return fail("unknown query $query")
        val pa = s.ci("Parameters") as? JSONArray ?: JSONArray()
        val ps = (0 until pa.length()).map { pa.getJSONObject(it) }.map { (it.ci("Name")?.toString() ?: "") to it.ci("Value") }
        fun param(n: String) = ps.firstOrNull { it.first.equals(n, true) }?.second
        var rows = if (query == NEIGHBORHOOD) neighborhood(num(param("ID"))) else store.values.filter { type == "" || isType(it, type) }
        rows = rows.filter { o -> ps.all { (n, v) -> (query == NEIGHBORHOOD && n == "ID") || matches(o, n, v) } }
        val by = (param("OrderBy")?.toString()?.takeIf { it.isNotBlank() } ?: order).trim().split(Regex("\\s+"))
        val cmp = Comparator<JSONObject> { a, b -> compare(resolve(a, by[0]), resolve(b, by[0])) }
        rows = rows.sortedWith(if (by.getOrNull(1).equals("desc", true)) cmp.reversed() else cmp)
            .take(num(param("MaximumResultRows") ?: s.ci("MaximumResultRows") ?: 500).toInt())
        val size = maxOf(1L, num(param("Pagesize") ?: s.ci("PageSize") ?: 30)).toInt()
        val page = num(s.ci("Page")).toInt()
        val columns = (s.ci("Columns") as? JSONArray)?.let { c -> (0 until c.length()).mapNotNull { c.getJSONObject(it).ci("Name")?.toString() } }
            ?: listOf("ID", "Label")
        val phone = type == PHONE_CALL
        val out = JSONArray(rows.drop(page * size).take(size).map { o -> JSONObject().also { r -> columns.forEach { r.put(it, cell(o, it, phone)) } } })
        return ok(JSONArray().put(JSONObject().put("Rows", out).put("LastPage", (page + 1) * size >= rows.size)
            .put("Page", page).put("TotalRows", rows.size)))
    }

    /** One search parameter against one object. */
    private fun matches(o: JSONObject, name: String, v: Any?): Boolean = when {
        v == null || v == JSONObject.NULL || v == "" || name.lowercase() in CONTROL -> true
        name == "Label" || name == "Value" -> str(resolve(o, name)).contains(str(v), true)
        name == "ErrorKey" -> str(resolve(o, name)).startsWith(str(v), true)
        name == "DataObjectType" && isType(o, SECURITY_FOLDER) -> o.optJSONArray("DataObjectTypes")?.let { inList(v, it) } ?: true
        name == "DataObjectType" -> o.optString("Type") == v
        name == "TargetObjectNamespace" -> resolve(o, "TargetObject.Type") == v
        name == "FavoriteEnvironmentID" -> inList(o.opt("ID"), store[me]?.optJSONArray("Favorites") ?: JSONArray())
        name == "UserIDs" -> (o.optJSONArray("Assignments") ?: JSONArray()).let { a -> (0 until a.length()).any { inList(a.getJSONObject(it).opt("User"), v) } }
        name == "FolderID" -> inList(v, o.optJSONArray("Folders") ?: JSONArray())
        name == "SourceID" -> eq(o.opt("SourceObject"), v)
        name == "TargetID" -> eq(o.opt("TargetObject"), v)
        name.endsWith("IDs") -> inList(resolve(o, name.removeSuffix("IDs").ifEmpty { "ID" }), v)   // IDs, EMailAccountIDs
        name.endsWith("ID") && name.length > 2 -> eq(resolve(o, name.removeSuffix("ID")), v)      // UserCreatedID
        v is JSONArray -> inList(resolve(o, name.removeSuffix("e")), v)                            // MessageStatuse, SpamStatuse
        else -> eq(resolve(o, name), v)
    }

    /** Objects around an e-mail: its links, the addresses of its sender and recipients and their links. */
    private fun neighborhood(id: Long): List<JSONObject> {
        val mail = store[id] ?: return emptyList()
        val ids = LinkedHashSet(links(id, true) + links(id, false))
        val mails = listOfNotNull(mail.optJSONObject("From")?.optString("Email")) +
            (mail.optJSONArray("Recipients")?.let { r -> (0 until r.length()).map { r.getJSONObject(it).optString("Email") } } ?: emptyList())
        for (info in all(CONTACT_INFO)) if (mails.any { it.isNotBlank() && it.equals(info.optString("Value"), true) }) {
            val a = info.optLong("Address")
            ids += a; ids += links(a, true); ids += links(a, false)
        }
        ids -= id
        return ids.mapNotNull { store[it] }.filter { !isType(it, CONNECTION) }
    }

    private fun mails(p: JSONObject, change: (JSONObject) -> Unit): JSONObject {
        val ids = p.ci("ids") as? JSONArray ?: JSONArray()
        val found = (0 until ids.length()).map { store[num(ids.get(it))] }
        if (found.isEmpty() || found.any { it == null || !isType(it, EMAIL) })
            return ok(JSONObject().put("success", false).put("error", "no such e-mail in $ids"))
        found.forEach { change(it!!); touch(it) }
        return ok(JSONObject().put("success", true))
    }

    private fun cubeAction(p: JSONObject): JSONObject {
        val name = p.ci("Name")?.toString() ?: ""
        val pa = p.ci("Parameters") as? JSONArray ?: JSONArray()
        fun arg(n: String) = (0 until pa.length()).map { pa.getJSONObject(it) }.firstOrNull { it.ci("Name") == n }?.ci("Value")
        return when (name.substringAfterLast('.')) {
            "GetConnectedObjectTypes" -> {
                val id = num(arg("ID"))
                if (store[id] == null) return fail("no object $id")
                val items = links(id, true).mapNotNull { store[it] }.groupBy { it.optString("Type") }.map { (t, l) ->
                    JSONObject().put("text", t).put("tagvalue", JSONObject().put("Count", l.size).put("Label", typeLabel(t)).toString()) }
                ok(JSONObject().put("success", true).put("Items", JSONArray(items)))
            }
            "GetBodyHtmlForEMailMessage" -> {
                var text = (arg("ID")?.let { store[num(it)]?.optString("BodyHtml") } ?: "") + store[me]!!.optString("Signature")
                if (str(arg("AsPlainText")) == "true")
                    text = text.replace(Regex("(?i)<br\\s*/?>|</p>|</div>"), "\n").replace(Regex("<[^>]*>"), "").trim()
                text = text.replace("\n", arg("NewLineSymbol")?.toString() ?: "\n")
                ok(JSONObject().put("success", true).put("Items", JSONArray().put(JSONObject().put("text", "Signatur").put("tagvalue", text))))
            }
            "CreateTimeRecordStamp" -> {
                val type = store[num(arg("StampTypeID"))]?.takeIf { it.optString("Namespace") == STAMP_TYPES }
                    ?: return ok(JSONObject().put("success", false).put("error", "unknown stamp type ${arg("StampTypeID")}"))
                val stamp = insert(JSONObject().put("Type", STAMP).put("Label", type.optString("Label")).put("StampType", id(type))
                    .put("User", me).put("Time", System.currentTimeMillis()).put("Client", arg("Client") ?: "")
                    .put("Longitude", arg("Longitude") ?: "").put("Latitude", arg("Latitude") ?: ""))
                ok(JSONObject().put("success", true).put("ID", id(stamp)).put("Items", JSONArray()))
            }
            else -> fail("unknown cube action $name")
        }
    }

    // ---- saving what the app sends ----

    /** Stores one object the app sent (new when its ID is unknown, else merged) and, recursively, the objects nested in it. */
    private fun save(inc: JSONObject, key: String?, result: JSONArray): Long {
        val old = store[num(inc.opt("ID"))]
        val o = old ?: JSONObject().put("ID", nextId++).put("UID", inc.optString("UID").ifBlank { UUID.randomUUID().toString() })
            .put("Type", inc.optString("Type").ifBlank { if (key == "Activities") DIARY_REPORT + "Activity" else BASE })
            .put("UserCreated", me).put("DateCreated", System.currentTimeMillis())
        val id = id(o)
        store[id] = o
        for (k in inc.keys().asSequence().toList()) {
            val v = inc.get(k)
            when {
                k == "ID" || k == "RefId" || k == "UID" || (k == "Type" && old != null) -> {}
                k == "ConnectedObjects" -> items(v).forEach { e -> connect(id, if (e is JSONObject && store[num(e.opt("ID"))] == null) save(e, k, result) else num((e as? JSONObject)?.opt("ID") ?: e)) }
                k == "ReverseConnectedObjects" -> items(v).forEach { connect(num((it as? JSONObject)?.opt("ID") ?: it), id) }
                k == "Attachments" -> o.put(k, JSONArray(items(v).map { e -> JSONObject().put("ID", nextId++).put("Type", "RalraVex.Data.EMail.EMailAttachment")
                    .put("Document", if (e is JSONObject) save(e, k, result) else num(e)) }))
                k in EMBEDDED -> o.put(k, v.also { if (it is JSONArray) items(it).forEach { e -> if (e is JSONObject && num(e.opt("ID")) == 0L) e.put("ID", nextId++) } })
                // the diary and status report uploads send a folder's not yet sent documents only: they join those it holds
                (k == "Data" || k == "Items") && isType(o, FOLDER) -> o.put(k, JSONArray((items(o.optJSONArray(k)) + items(v).map { if (it is JSONObject) save(it, k, result) else it }).distinctBy { num(it) }))
                v is JSONObject && (v.has("Type") || v.has("RefId")) -> o.put(k, save(v, k, result))
                v is JSONArray && items(v).any { it is JSONObject && (it.has("Type") || it.has("RefId")) } ->
                    o.put(k, JSONArray(items(v).map { if (it is JSONObject) save(it, k, result) else it }))
                else -> o.put(k, v)
            }
        }
        effects(o, old == null)
        normalize(o)
        touch(o)
        if (inc.has("RefId")) result.put(JSONObject().put("ID", id).put("UID", o.optString("UID")).put("RefId", inc.get("RefId")))
        return id
    }

    /** What the server does on its own when an object is stored. */
    private fun effects(o: JSONObject, new: Boolean) {
        val id = id(o)
        o.optJSONArray("Entries")?.let { e -> items(e).forEach { store[num(it)]?.put("Checklist", id) } }
        o.optJSONArray("Folders")?.let { f -> items(f).mapNotNull { store[num(it)] }.filter { isType(it, FOLDER) && it.optBoolean("CreateConnection", true) }
            .forEach { folder -> items(folder.optJSONArray("Items") ?: folder.optJSONArray("Data") ?: JSONArray()).forEach { connect(id, num(it)) } } }
        if (new && num(o.opt("ParentObject")) != 0L && store[num(o.opt("ParentObject"))] != null) connect(num(o.opt("ParentObject")), id)
        if (new && isType(o, DIARY_REPORT)) all(DIARY).firstOrNull { it.optLong("Project") == o.optLong("Project") }?.let {
            o.put("ConstructionDiary", id(it)); connect(id(it), id) }
        if (isType(o, CUBES_MESSAGE)) {
            val assigned = o.remove("AssignedUserIDs") as? JSONArray
            if (assigned != null) o.put("Assignments", JSONArray(items(assigned).map { u -> assignment(o, num(u)) }))
            (o.remove("AssignmentStatus"))?.let { s -> assignment(o, me).put("Status", num(s)) }
        }
        if (isType(o, EMAIL)) {
            if (new) {
                val account = store[store[me]?.optJSONArray("EMailAccountIDs")?.optLong(0) ?: 0L]
                for ((k, v) in listOf("MessageStatus" to 0, "TransferStatus" to 0, "SpamStatus" to 0, "IsTemplate" to false, "UnRead" to false))
                    if (!o.has(k)) o.put(k, v)
                if (!o.has("From")) o.put("From", JSONObject().put("Email", account?.optString("Email") ?: "").put("Name", store[me]?.optString("Name") ?: ""))
                if (account != null) o.put("EMailAccount", id(account))
            }
            if (o.remove("QueueForSend") == true) {
                o.put("MessageStatus", 1).put("TransferStatus", 1).put("SentTime", System.currentTimeMillis())
                // a recipient with an account here gets the mail in that account's inbox
                for (r in items(o.optJSONArray("Recipients"))) for (account in all("EMailAccount").filter { it.optString("Email").equals((r as JSONObject).optString("Email"), true) }) {
                    val inbox = all("EMailFolder").firstOrNull { it.optLong("EMailAccount") == id(account) } ?: continue
                    insert(JSONObject(o.toString()).put("Folders", JSONArray().put(id(inbox))).put("EMailAccount", id(account)).put("MessageStatus", 2)
                        .put("TransferStatus", 0).put("UnRead", true).put("ReceivedTime", System.currentTimeMillis()))
                }
            }
        }
        if (isType(o, PHONE_CALL)) {
            if (!o.has("CubeUser")) o.put("CubeUser", me)
            val number = o.optString("PhoneNumber").filter { it.isDigit() }.takeLast(8)
            val address = all(CONTACT_INFO).firstOrNull { number.length >= 6 && it.optString("Value").filter { c -> c.isDigit() }.takeLast(8) == number }
                ?.optLong("Address") ?: 0L
            // the side the app left open (0) is the user or the address with that number
            val out = o.optString("CallType") == "Outgoing"
            if (num(o.opt("Caller")) == 0L) o.put("Caller", if (out) me else address)
            if (num(o.opt("Receiver")) == 0L) o.put("Receiver", if (out) address else me)
        }
        val notify = o.remove("NotifyUsers")
        val users = if (notify is JSONArray) notify else if (notify == true) o.optJSONArray("Receivers") ?: JSONArray() else JSONArray()
        if (users.length() > 0) {
            val m = insert(JSONObject().put("Type", CUBES_MESSAGE).put("Label", "Neu: " + o.optString("Label").ifBlank { typeLabel(o.optString("Type")) })
                .put("Description", o.optString("Description")))
            m.put("Assignments", JSONArray(items(users).map { assignment(m, num(it)) }))
            connect(id(m), id)
        }
    }

    private fun assignment(m: JSONObject, user: Long): JSONObject {
        val list = m.optJSONArray("Assignments") ?: JSONArray().also { m.put("Assignments", it) }
        return items(list).map { it as JSONObject }.firstOrNull { it.optLong("User") == user }
            ?: JSONObject().put("ID", nextId++).put("Type", CUBES_MESSAGE + "Assignment").put("User", user).put("Status", 0).also { list.put(it) }
    }

    /** Stores an object the server makes itself. */
    private fun insert(o: JSONObject): JSONObject {
        o.put("ID", nextId++).put("UID", UUID.randomUUID().toString()).put("UserCreated", me)
        if (!o.has("DateCreated")) o.put("DateCreated", System.currentTimeMillis())
        normalize(o); touch(o); store[id(o)] = o
        return o
    }

    private fun connect(source: Long, target: Long) {
        if (source == 0L || target == 0L || source == target || store[source] == null || store[target] == null) return
        if (all(CONNECTION).any { it.optLong("SourceObject") == source && it.optLong("TargetObject") == target }) return
        insert(JSONObject().put("Type", CONNECTION).put("SourceObject", source).put("TargetObject", target))
    }

    /** Dates to millis, recipient types to their names, documents' size and extension. */
    private fun normalize(o: JSONObject) {
        for (k in DATES) if (o.has(k)) o.put(k, millis(o.get(k)) ?: JSONObject.NULL)
        o.optJSONArray("Recipients")?.let { r -> items(r).forEach { e ->
            (e as? JSONObject)?.opt("AddressType")?.let { t -> if (t is Number) e.put("AddressType", ADDRESS_TYPES.getOrElse(t.toInt()) { "To" }) } } }
        o.opt("CallType")?.let { t -> if (t is Number) o.put("CallType", CALL_TYPES.getOrElse(t.toInt()) { CALL_TYPES[0] }.first) }
        if (isType(o, DOCUMENT)) {
            val data = (o.opt("DataBase64") ?: o.opt("Binary")) as? String
            if (data != null) {
                val bytes = try { Base64.getMimeDecoder().decode(data).size } catch (e: Exception) { 0 }
                o.put("Size", bytes).put("SizeKB", (bytes + 1023) / 1024)
            }
            if (o.optString("Extension").isBlank()) {
                val label = o.optString("Label")
                o.put("Extension", if (label.contains('.')) "." + label.substringAfterLast('.')
                    else o.optString("MimeType").substringAfter('/', "").let { if (it.isEmpty()) "" else ".$it" })
            }
        }
    }

    // ---- reading the store ----

    /** A property of an object, stored or computed from the store. */
    private fun prop(o: JSONObject, name: String): Any? {
        val id = o.optLong("ID")
        return when (name) {
            "ConnectedObjects" -> JSONArray(links(id, true))
            "ReverseConnectedObjects" -> JSONArray(links(id, false))
            "ConnectionsCount" -> links(id, true).size
            "ReverseConnectionsCount" -> links(id, false).size
            "AttachmentCount" -> o.optJSONArray("Attachments")?.length() ?: 0
            "ContactInfos" -> o.opt(name) ?: JSONArray(all(CONTACT_INFO).filter { it.optLong("Address") == id }.map { id(it) })
            "~DisplayName" -> o.optString("Name").ifBlank { o.optString("Email") }
            "DataObjectType" -> o.opt("Type")
            "TypeLabel" -> o.optString("TypeLabel").ifBlank { typeLabel(o.optString("Type")) }
            "Subject" -> o.opt("Subject") ?: o.opt("Label")
            "DataBase64" -> o.opt("DataBase64") ?: o.opt("Binary")
            "AddressText" -> o.opt(name) ?: if (!isType(o, ADDRESS)) null else
                listOf(o.optString("Street"), "${o.optString("ZipCode")} ${o.optString("CityLabel")}".trim()).filter { it.isNotBlank() }.joinToString(", ")
            "AssignmentStatus" -> o.optJSONArray("Assignments")?.let { a -> items(a).map { it as JSONObject }.firstOrNull { it.optLong("User") == me } }
                ?.let { if (it.optLong("Status") == 0L) "ungelesen" else "gelesen" } ?: "gelesen"
            "PasswordHash" -> null
            else -> o.ci(name)?.takeIf { it != JSONObject.NULL }
        }
    }

    /** A dotted path ("UserCreated.Label"): a number on the way is the ID of the next object. */
    private fun resolve(o: JSONObject?, path: String): Any? {
        var cur: Any? = o
        for (seg in path.split('.')) cur = prop(deref(cur) ?: return null, seg)
        return cur
    }

    private fun deref(v: Any?): JSONObject? = when (v) { is JSONObject -> v; is Number -> store[v.toLong()]; else -> null }

    /** The object as base.getdataobject gives it: ID, Type and the asked properties, nested ones as asked, dates in epoch seconds. */
    private fun render(o: JSONObject, props: JSONArray?): JSONObject {
        val out = JSONObject().put("ID", o.opt("ID") ?: JSONObject.NULL).put("Type", o.opt("Type") ?: JSONObject.NULL)
        for (i in 0 until (props?.length() ?: 0)) {
            val pr = props!!.getJSONObject(i)
            val name = pr.ci("name")?.toString() ?: continue
            val sub = (pr.ci("properties") as? JSONArray)?.takeIf { it.length() > 0 }
            val v = resolve(o, name)
            val last = name.substringAfterLast('.')
            when {
                sub != null && v is JSONArray -> out.put(name, JSONArray(items(v).mapNotNull { deref(it) }.map { render(it, sub) }))
                sub != null -> deref(v)?.let { out.put(name, render(it, sub)) } ?: run { if (name in LISTS) out.put(name, JSONArray()) }
                v is Number && last in REFS -> out.put(name, deref(v)?.let { render(it, LABEL_PROPS) } ?: JSONObject.NULL)
                v == null && name in LISTS -> out.put(name, JSONArray())
                last in DATES && v is Number -> out.put(name, v.toLong() / 1000)
                else -> out.put(name, v ?: JSONObject.NULL)
            }
        }
        return out
    }

    /** A search cell: dates as text (the call list reads them as UTC "dd.MM.yyyy HH:mm:ss"), call types as their German names. */
    private fun cell(o: JSONObject, column: String, phone: Boolean): Any {
        val v = resolve(o, column) ?: return JSONObject.NULL
        val last = column.substringAfterLast('.')
        return when {
            last in DATES && v is Number -> format(if (phone) "dd.MM.yyyy HH:mm:ss" else "yyyy-MM-dd'T'HH:mm:ss", phone).format(java.util.Date(v.toLong()))
            last == "CallType" -> CALL_TYPES.firstOrNull { it.first == v }?.second ?: v
            else -> v
        }
    }

    /** Scalar fields only, for the answers the app maps onto its classes with Gson. */
    private fun flat(o: JSONObject) = JSONObject().also { f ->
        for (k in o.keys()) { val v = o.get(k)
            if (!k.startsWith("_") && k != "PasswordHash" && k !in REFS && v !is JSONObject && v !is JSONArray) f.put(k, v) }
        if (!f.has("TypeLabel")) f.put("TypeLabel", typeLabel(o.optString("Type")))
    }

    private fun links(id: Long, forward: Boolean): List<Long> = all(CONNECTION)
        .filter { it.optLong(if (forward) "SourceObject" else "TargetObject") == id }
        .map { it.optLong(if (forward) "TargetObject" else "SourceObject") }.filter { store[it] != null }.distinct()

    private fun typeLabel(type: String) = store.values.firstOrNull { it.optString("Type") == type && it.optString("TypeLabel").isNotBlank() }
        ?.optString("TypeLabel") ?: type.substringAfterLast('.')

    // ---- small helpers ----

    private fun all(type: String) = store.values.filter { isType(it, type) }
    private fun isType(o: JSONObject, type: String) = o.optString("Type").let { it == type || it.endsWith(".$type") }
    private fun id(o: JSONObject) = o.optLong("ID")
    private fun ts(o: JSONObject) = o.optLong("_ts")
    private fun touch(o: JSONObject) { o.put("_ts", ++seq) }
    private fun items(a: Any?): List<Any> = (a as? JSONArray)?.let { l -> (0 until l.length()).map { l.get(it) } } ?: emptyList()
    private fun ok(data: Any) = JSONObject().put("success", true).put("data", data)
    private fun fail(error: String) = JSONObject().put("success", false).put("error", error)
    private fun JSONObject.ci(key: String): Any? = if (has(key)) opt(key) else keys().asSequence().firstOrNull { it.equals(key, true) }?.let { opt(it) }

    private fun num(v: Any?): Long = when (v) { is Number -> v.toLong(); is String -> v.trim().toDoubleOrNull()?.toLong() ?: 0L; else -> 0L }
    private fun str(v: Any?): String = when (v) {
        null, JSONObject.NULL, false -> ""
        is Number -> if (v.toDouble() == 0.0) "" else if (v.toDouble() % 1 == 0.0) v.toLong().toString() else v.toString()
        else -> v.toString()
    }
    /** Equal as the app means it: numbers by value, unset the same as 0 / false / "". */
    private fun eq(a: Any?, b: Any?) = str(a) == str(b)
    private fun inList(a: Any?, list: Any?) = items(list as? JSONArray ?: JSONArray().put(list)).any { eq(a, it) }
    private fun compare(a: Any?, b: Any?): Int = when {
        a == null && b == null -> 0
        a == null -> 1
        b == null -> -1
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        else -> a.toString().compareTo(b.toString(), true)
    }

    private fun format(pattern: String, utc: Boolean) = SimpleDateFormat(pattern, Locale.GERMANY).also { if (utc) it.timeZone = TimeZone.getTimeZone("UTC") }
    private fun millis(v: Any?): Long? = when (v) {
        is Number -> v.toLong().let { if (it in 1 until 100_000_000_000L) it * 1000 else it }
        is String -> v.trim().toLongOrNull()?.let { millis(it) } ?: listOf("yyyy-MM-dd'T'HH:mm:ss", "dd.MM.yyyy HH:mm:ss", "yyyy-MM-dd")
            .firstNotNullOfOrNull { p -> try { format(p, false).parse(v.trim())?.time } catch (e: Exception) { null } }
        else -> null
    }
}
