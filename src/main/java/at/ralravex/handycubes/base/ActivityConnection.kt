/*
 * Lets the user link the object named by the "ID" extra to other objects and security folders,
 * pick users to notify, and send the result to the server. onCreate loads the object's existing
 * links, runs three searches whose rows the parse methods turn into entries on the shared
 * connectionObject, and ticks entries that are already linked. The neighbor and favorites
 * checklists share one entry list, and each entry's visibility records which search produced it.
 * Pressing connect gathers the ticked entries and named users into connectionObject, serializes it
 * with Jackson in a background coroutine and, on success, leaves the screen.
 */
package at.ralravex.handycubes.base

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.AppCompatMultiAutoCompleteTextView
import android.support.v7.widget.CardView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.MultiAutoCompleteTextView
import android.widget.TextView

import at.ralravex.handycubes.BaseObject
import at.ralravex.handycubes.CubeUser
import at.ralravex.handycubes.Khttp
import at.ralravex.handycubes.R
import at.ralravex.handycubes.email.EmailObject
import at.ralravex.handycubes.email.Inbox
import at.ralravex.handycubes.utils.decodeToBitmap
import at.ralravex.handycubes.utils.getInitials
import at.ralravex.handycubes.utils.hideKeyboard
import at.ralravex.handycubes.utils.keyboardIsOpen
import at.ralravex.handycubes.utils.toast

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

import net.cachapa.expandablelayout.ExpandableLayout

import org.json.JSONArray

class ActivityConnection : Base() {

    /**
     * Both adapters wrap the same revConnectedObjects list, and each is handed the other one when
     * it is built.
     */
    var neighborAdapter : ArrayAdapter<ReverseConnectedObject>? = null
    var favoritesAdapter : ArrayAdapter<ReverseConnectedObject>? = null
    /**
     * State shared by onCreate, the parse methods, getSelectedUserIDs and the connect handler; the
     * handler serializes it as the request body.
     */
    val connectionObject = ConnectionObject()
    /**
     * Backs the autocomplete adapter; getCubesUser appends to it, so a second call would list
     * every name twice.
     */
    var userNames: MutableList<String> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val inflater = LayoutInflater.from(this)
        val inflateableView = window.decorView.rootView.findViewById<ConstraintLayout>(R.id.inflateableView)
        // The screen's layout is placed inside the inflateableView container that the Base layout
        // provides.
        inflater.inflate(R.layout.activity_connection, inflateableView as ViewGroup)

        // A missing extra yields ID 0, which is still used for every request below.
        val objectID = intent.getLongExtra("ID", 0)
        connectionObject.ID = objectID

        // The request asks only for the IDs of the object's reverse-connected objects and security
        // folders.
        val item = DataObject()
        item.id = objectID
        val obj = DataObject.Property("ReverseConnectedObjects")
        obj.properties.add(DataObject.Property("ID"))
        item.properties.add(obj)
        val folders = DataObject.Property("SecurityFolders")
        folders.properties.add(DataObject.Property("ID"))
        item.properties.add(folders)

        val resp = Khttp.getDataObject(this, item)

        if (resp != null) {
            for (i in 0 until resp.length()) {
                val o = resp.getJSONObject(i)
                val reverseConnectedObjects = o.get("ReverseConnectedObjects") as JSONArray
                val permissionsObjects = o.get("SecurityFolders") as JSONArray
                for (j in 0 until reverseConnectedObjects.length()) {
                    val ro = reverseConnectedObjects.getJSONObject(j)
                    val x = Document()
                    x.ID = ro.getLong("ID")
                    connectionObject.reverseConnectedObjects.add(x)
                }

                // Security folder IDs go into the same reverseConnectedObjects list as connected
                // objects, so the marking loops below match both the checklist entries and the
                // permissions against this one list.
                for (j in 0 until permissionsObjects.length()) {
                    val ro = permissionsObjects.getJSONObject(j)
                    val x = Document()
                    x.ID = ro.getLong("ID")
                    connectionObject.reverseConnectedObjects.add(x)
                }
            }
        }

        // Neighborhood search for the object; parseNeighbor turns each row into an entry with
        // visibility 1.
        val searchObject1 = Search()
        searchObject1.queryFullName = "RalraVex.Data.EMail.EMailMessageNeighborhoodQuery"
        searchObject1.parameters.add(Search.Parameter("ID",objectID))
        searchObject1.columns.add(Search.Column("ID"))
        searchObject1.columns.add(Search.Column("Label"))
        searchObject1.columns.add(Search.Column("TypeLabel"))
        val res = Khttp.search(this, searchObject1)

        // A null result (failed search, offline) leaves the list empty.
        if (res != null) parseNeighbor(res)

        // Favorite projects of the current user; this must run after the neighbor search, because
        // parseFavorites checks entries already present to tell favorites that are also neighbors.
        val searchObject = Search()
        searchObject.queryFullName = "RalraVex.Data.Base.BaseObjectQuery"
        searchObject.parameters.add(Search.Parameter("FavoriteEnvironmentID","CurrentCubeUser"))
        searchObject.parameters.add(Search.Parameter("DataObjectType","RalraVex.Data.Pms.Project"))
        searchObject.columns.add(Search.Column("ID"))
        searchObject.columns.add(Search.Column("Label"))
        searchObject.columns.add(Search.Column("TypeLabel"))

        val result = Khttp.search(this, searchObject)

        if (result != null) parseFavorites(result)

        // Security folders usable for email messages, with the user's add and remove rights per
        // folder.
        val searchPermissions = Search()
        searchPermissions.queryFullName = "RalraVex.Data.Base.SecurityFolderQuery"
        searchPermissions.parameters.add(Search.Parameter("DataObjectType","RalraVex.Data.EMail.EMailMessage"))
        searchPermissions.columns.add(Search.Column("ID"))
        searchPermissions.columns.add(Search.Column("Label"))
        searchPermissions.columns.add(Search.Column("IsAllowedToAdd"))
        searchPermissions.columns.add(Search.Column("IsAllowedToRemove"))

        val permissionsResult = Khttp.search(this, searchPermissions)

        if (permissionsResult != null) parsePermissions(permissionsResult)

        // The four sections act as an accordion: each header collapses the other three and toggles
        // its own, and the neighbor section starts open.
        findViewById<ExpandableLayout>(R.id.expandableLayout).toggle() //expand
        findViewById<TextView>(R.id.neighborExpandable).setOnClickListener {
            findViewById<ExpandableLayout>(R.id.expandableLayoutFav).collapse()
            findViewById<ExpandableLayout>(R.id.expandableLayout33).collapse()
            findViewById<ExpandableLayout>(R.id.expandableLayout2).collapse()
            findViewById<ExpandableLayout>(R.id.expandableLayout).toggle() //expand
        }

        findViewById<TextView>(R.id.textView4).setOnClickListener {
            findViewById<ExpandableLayout>(R.id.expandableLayout).collapse()
            findViewById<ExpandableLayout>(R.id.expandableLayout33).collapse()
            findViewById<ExpandableLayout>(R.id.expandableLayout2).collapse()
            findViewById<ExpandableLayout>(R.id.expandableLayoutFav).toggle() //expand
        }

        findViewById<TextView>(R.id.textView6).setOnClickListener {
            findViewById<ExpandableLayout>(R.id.expandableLayout).collapse()
            findViewById<ExpandableLayout>(R.id.expandableLayoutFav).collapse()
            findViewById<ExpandableLayout>(R.id.expandableLayout33).collapse()
            findViewById<ExpandableLayout>(R.id.expandableLayout2).toggle() //expand
        }

        findViewById<TextView>(R.id.textView7).setOnClickListener {
            findViewById<ExpandableLayout>(R.id.expandableLayout).collapse()
            findViewById<ExpandableLayout>(R.id.expandableLayoutFav).collapse()
            findViewById<ExpandableLayout>(R.id.expandableLayout2).collapse()
            findViewById<ExpandableLayout>(R.id.expandableLayout33).toggle() //expand
        }

        // An entry is ticked when its ID matches any loaded link; this compares every entry with
        // every link, and a duplicate link just sets the flag again.
        for (ro in connectionObject.revConnectedObjects) {
            for (re in connectionObject.reverseConnectedObjects) {
                if (ro.ID == re.ID) {
                    ro.checked = true
                }
            }
        }

        for (ro in connectionObject.permissions) {
            for (re in connectionObject.reverseConnectedObjects) {
                if (ro.ID == re.ID) {
                    ro.checked = true
                }
            }
        }

        // Both checklists get the same entries and differ only in the mode number passed, 1 for
        // neighbors and 2 for favorites.
        neighborAdapter = ReverseConnectedAdapter(this, connectionObject.revConnectedObjects, 1, favoritesAdapter)

        findViewById<ListView>(R.id.checklistNeighbor).adapter = neighborAdapter

        favoritesAdapter = ReverseConnectedAdapter(this, connectionObject.revConnectedObjects, 2, neighborAdapter)

        findViewById<ListView>(R.id.checklistFav).adapter = favoritesAdapter

        findViewById<ListView>(R.id.permissionListView).adapter = PermissionAdapter(this, connectionObject.permissions)

        findViewById<FloatingActionButton>(R.id.connect).setOnClickListener {

            // The loading overlay stays visible until the failure paths hide it or the activity
            // finishes.
            findViewById<ConstraintLayout>(R.id.loading).visibility = View.VISIBLE // Zeigt den Ladebildschrim beim connecten

            // The building and sending run off the main thread, so every view change afterwards
            // goes through runOnUiThread.
            GlobalScope.async {
                // launch new coroutine in background and continue
                try {
                    // Clearing the list and refilling it from the ticked entries replaces the
                    // loaded links. For example, loaded links {5, 7} with 7 unticked and 9 ticked
                    // give {5, 9}; a loaded ID that is in neither checklist, such as a security
                    // folder ID, drops out here.
                    connectionObject.reverseConnectedObjects.removeAll(connectionObject.reverseConnectedObjects)
                    for (ro in connectionObject.revConnectedObjects) {
                        if (ro.checked) {
                            connectionObject.reverseConnectedObjects.add(ro)
                        }
                    }

                    // Ticked folders are added by ID to securityFolders, which is not cleared
                    // first, so each press appends to what is already there.
                    for (po in connectionObject.permissions) {
                        if (po.checked) {
                            connectionObject.securityFolders.add(po.ID)
                        }
                    }

                    // Fills connectionObject.notifyUsers from the notification field before
                    // serialization.
                    getSelectedUserIDs()

                    // These property names are left out by the filter registered under
                    // "serializer" below.
                    val propertiesToSkip = arrayOf("id", "baseObjectValues", "notifyUsers", "revConnectedObjects", "securityFolders", "permissions", "filesize", "categoryIDs", "connectedObjects", "sync", "id", "uid", "label", "type", "refID", "RefID", "filename", "extension") // all the fields of the object you do not want to send

                    // A Jackson filter only applies to classes whose @JsonFilter id is
                    // "serializer"; any other class is written with all its properties.
                    val filter = SimpleFilterProvider().addFilter("serializer", SimpleBeanPropertyFilter.serializeAllExcept(*propertiesToSkip));
                    val mapper = ObjectMapper().setFilterProvider(filter)
                    // NON_EMPTY omits null values and empty strings and collections, so an empty
                    // list never appears in the JSON.
                    mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY)

                    val objectStr = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(connectionObject)
                    println(objectStr)
                    val succ = Khttp.sendObject(this@ActivityConnection, objectStr)

                    if (succ) {
                        runOnUiThread {
                            // finish only schedules the activity's end, so the rest of this block
                            // still runs and can start the inbox.
                            finish()
                            val type = BaseObject.getTypeByID(this@ActivityConnection, objectID)
                            when(type){
                                "RalraVex.Data.EMail.EMailMessage" -> {
                                    val email = EmailObject()
                                    email.ID = objectID
                                    email.queueForSend = true
                                    Khttp.sendObject(this@ActivityConnection, email.toJson())
                                    val intent = Intent(this@ActivityConnection, Inbox::class.java)
                                    startActivity(intent)
                                }
                                else -> onBackPressed()
                            }
                        }
                    }
                    else {
                        // A false result from sendObject hides the overlay and shows the same
                        // error toast as an exception does.
                        runOnUiThread {
                            findViewById<ConstraintLayout>(R.id.loading).visibility = View.INVISIBLE
                            toast(this@ActivityConnection, "Fehler beim senden des Objekts")
                        }
                    }

                } catch (err: Exception) {
                    // An exception while building or sending the object is logged remotely and
                    // shown to the user like a failed send.
                    RemoteLog.error(this@ActivityConnection, "ActivityConnection.connect.setOnClickListener ","can not set connection", err)
                    runOnUiThread {
                        findViewById<ConstraintLayout>(R.id.loading).visibility = View.INVISIBLE
                        toast(this@ActivityConnection, "Fehler beim senden des Objekts")
                    }
                }
            }
        }

        val adapter = getCubesUser()

        // The comma tokenizer lets the field hold several names, which getSelectedUserIDs later
        // splits on commas.
        findViewById<AppCompatMultiAutoCompleteTextView>(R.id.benachtichtigungs_field).setAdapter(adapter)

        findViewById<AppCompatMultiAutoCompleteTextView>(R.id.benachtichtigungs_field).setTokenizer(MultiAutoCompleteTextView.CommaTokenizer())

        findViewById<AppCompatMultiAutoCompleteTextView>(R.id.benachtichtigungs_field).setOnClickListener {
            findViewById<AppCompatMultiAutoCompleteTextView>(R.id.benachtichtigungs_field).showDropDown()
        }
        // When the field loses focus and the keyboard is open, the keyboard is hidden.
        findViewById<AppCompatMultiAutoCompleteTextView>(R.id.benachtichtigungs_field).setOnFocusChangeListener { view: View, b: Boolean ->
            if(!b){
                if(keyboardIsOpen(this)) {
                    hideKeyboard(view, this)
                }
            }
        }
    }

    /**
     * Builds the autocomplete adapter from all known users' names, sorted, with rows that show the
     * user's picture or their initials.
     */
    private fun getCubesUser(): ArrayAdapter<String> {

        val cubeUserList = CubeUser.getAllUsersWithoutImage(this)

        for (i in cubeUserList){
            val name = i.name
            userNames.add(name)
        }

        userNames.sort()

        val adapter = object : ArrayAdapter<String>(this, R.layout.autocomplete_layout, R.id.Text, userNames) {

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

                // The base adapter fills R.id.Text with the name, and the row is then found by
                // that text.
                var view = super.getView(position, convertView, parent)

                val text = view.findViewById<TextView>(R.id.Text)
                val initials = view.findViewById<TextView>(R.id.initials)
                val profileCard = view.findViewById<CardView>(R.id.cardView)
                val userImage = view.findViewById<ImageView>(R.id.PicOfUser)
                val onlineDot = view.findViewById<ImageView>(R.id.onlineCardView)

                val s = text.text.toString()
                initials.text =  getInitials(s)

                var bitmap : Bitmap? = null

                // Users are matched by name, so with duplicate names the last matching user's
                // image wins; the image is decoded again each time a row is drawn.
                cubeUserList.forEach {
                    if(it.name == s){
                        bitmap = decodeToBitmap(this@ActivityConnection, it.image)
                    }
                }

                // With no matching user or no decodable image the initials are shown and the
                // picture card is hidden; otherwise it is the reverse.
                if(bitmap == null){
                    initials.visibility = View.VISIBLE
                    profileCard.visibility = View.INVISIBLE
                }
                else{
                    initials.visibility = View.INVISIBLE
                    userImage.setImageBitmap(bitmap)
                    profileCard.visibility = View.VISIBLE
                }

                return view
            }
        }
        return adapter
    }

    /**
     * Reads the neighbor search rows into entries with visibility 1. On an exception it logs
     * remotely and keeps the entries added so far.
     */
    fun parseNeighbor(data: JSONArray){
        try {
            var innerArray : JSONArray? = null

            for (i in 0 until data.length()) {
                val src = data.getJSONObject(i)

                // opt gives null when "Rows" is absent, so such a result is skipped. If several
                // results carry "Rows", the last one is used.
                if (src.opt("Rows") != null) {
                    innerArray = src.get("Rows") as JSONArray
                }
            }
            if(innerArray != null) {

                for (i in 0 until innerArray.length()) {
                    val src = innerArray.getJSONObject(i)
                    val temp = ReverseConnectedObject()
                    temp.ID = src.getLong("ID")
                    temp.label = src.getString("Label")
                    temp.typeLabel = src.getString("TypeLabel")
                    temp.visibility=1
                    connectionObject.revConnectedObjects.add(temp)
                }
            }

        } catch (err: Exception) {
            RemoteLog.error(this, "ConnectionObject.parseObject", "error in method parseNeighbor()", err)
        }
    }

    /**
     * Merges favorite rows into the entry list. For example, ID 12 already added as a neighbor
     * becomes visibility 3, while ID 20 found only here is added with visibility 2; errors are
     * logged and partial results kept.
     */
    fun parseFavorites(data: JSONArray){
        try {
            var innerArray : JSONArray? = null

            for (i in 0 until data.length()) {
                val src = data.getJSONObject(i)
                // The same rule as in parseNeighbor applies: the last "Rows" wins, and a result
                // without the key is skipped.
                if (src.opt("Rows") != null) {
                    innerArray = src.get("Rows") as JSONArray
                }
            }
            if(innerArray != null) {
                for (i in 0 until innerArray.length()) {
                    val src = innerArray.getJSONObject(i)
                    // Matches by ID against entries from parseNeighbor and earlier favorite rows,
                    // so a favorite listed twice becomes visibility 3.
                    if(connectionObject.revConnectedObjects.firstOrNull { it.ID == src.getLong("ID") } == null){
                        val temp = ReverseConnectedObject()
                        temp.ID = src.getLong("ID")
                        temp.label = src.getString("Label")
                        temp.typeLabel = src.getString("TypeLabel")
                        temp.visibility=2
                        connectionObject.revConnectedObjects.add(temp)
                        println("FAV " + temp.label + "    " + temp.visibility)
                    }
                    else{
                        val temp = connectionObject.revConnectedObjects.first { it.ID == src.getLong("ID") }
                        temp.visibility=3
                        println("FAV " + temp.label + "    " + temp.visibility)
                    }
                }
            }

        } catch (err: Exception) {
            RemoteLog.error(this, "ConnectionObject.parseObject", "error in method parseFavorites()", err)
        }
    }

    /**
     * Reads security folder rows into permission entries with their add and remove rights; the
     * last "Rows" array wins, and errors are logged with the rows read so far kept.
     */
    fun parsePermissions(data: JSONArray){
        try {
            var innerArray : JSONArray? = null

            for (i in 0 until data.length()) {
                val src = data.getJSONObject(i)

                if (src.opt("Rows") != null) {
                    innerArray = src.get("Rows") as JSONArray
                }
            }
            if(innerArray != null) {

                for (i in 0 until innerArray.length()) {
                    val src = innerArray.getJSONObject(i)
                    val temp = PermissionObject()
                    temp.ID = src.getLong("ID")
                    temp.label = src.getString("Label")
                    // getBoolean throws when a row lacks the value, and the catch then stops
                    // parsing at that row.
                    temp.isAllowedToAdd = src.getBoolean("IsAllowedToAdd")
                    temp.isAllowedToRemove = src.getBoolean("IsAllowedToRemove")
                    connectionObject.permissions.add(temp)
                }
            }

        } catch (err: Exception) {
            RemoteLog.error(this, "ConnectionObject.parseObject", "error in method parsePermissions()", err)
        }
    }

    /**
     * Adds the ID of every user whose name matches, ignoring case, any comma-separated part of the
     * notification field after trimming. For "Name One, name two" both parts match their users; a
     * name typed twice adds its ID twice, and users sharing a name are all added.
     */
    fun getSelectedUserIDs(){
        val cubeUserList = CubeUser.getAllUsersWithoutImage(this)
        val notifyUser = findViewById<AppCompatMultiAutoCompleteTextView>(R.id.benachtichtigungs_field).text.split(',')
        for (i in cubeUserList){
            for(j in notifyUser){
                if(i.name.equals(j.trim(), true)){
                    connectionObject.notifyUsers.add(i.ID)
                }
            }
        }
    }
}
