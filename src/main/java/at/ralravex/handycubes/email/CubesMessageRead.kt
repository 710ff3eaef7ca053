package at.ralravex.handycubes.email

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import at.ralravex.handycubes.CubeUser
import at.ralravex.handycubes.Khttp
import at.ralravex.handycubes.R
import at.ralravex.handycubes.base.ActivityBaseObject
import at.ralravex.handycubes.base.Base
import at.ralravex.handycubes.base.ConnectedObjectType
import at.ralravex.handycubes.base.CubeActionObject
import at.ralravex.handycubes.base.Document
import at.ralravex.handycubes.base.RemoteLog
import at.ralravex.handycubes.base.RightDrawerAdapter
import at.ralravex.handycubes.base.Session
import at.ralravex.handycubes.utils.NotificationHelper
import at.ralravex.handycubes.utils.getEmailDateFromUnix
import at.ralravex.handycubes.utils.getEmailTimeFromUnix
import at.ralravex.handycubes.utils.getInitials
import at.ralravex.handycubes.utils.getNiceStringDateTimeFromUnix
import at.ralravex.handycubes.utils.getStringDateFromUnix
import at.ralravex.handycubes.utils.isUnixFromToday
import at.ralravex.handycubes.utils.toast

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import net.cachapa.expandablelayout.ExpandableLayout

class CubesMessageRead : Base() {
    private val cubes_message_read_toolbar: Toolbar get() = findViewById(R.id.cubes_message_read_toolbar)
    private val connectedObjectsRecycler: RecyclerView get() = findViewById(R.id.connectedObjectsRecycler)
    private val cm_read_from: TextView get() = findViewById(R.id.cm_read_from)
    private val cm_read_initials: TextView get() = findViewById(R.id.cm_read_initials)
    private val cm_read_subject: TextView get() = findViewById(R.id.cm_read_subject)
    private val cm_text: TextView get() = findViewById(R.id.cm_text)
    private val cm_read_datetime: TextView get() = findViewById(R.id.cm_read_datetime)
    private val senderFrom: TextView get() = findViewById(R.id.senderFrom)
    private val senderTo: TextView get() = findViewById(R.id.senderTo)
    private val senderDate: TextView get() = findViewById(R.id.senderDate)
    private val objectText: TextView get() = findViewById(R.id.objectText)
    private val objectTextView: ExpandableLayout get() = findViewById(R.id.objectTextView)
    private val objectTableView: TableLayout get() = findViewById(R.id.objectTableView)
    private val attachmentText: TextView get() = findViewById(R.id.attachmentText)
    private val attachmentTextView: ExpandableLayout get() = findViewById(R.id.attachmentTextView)
    private val attachmentTableView: TableLayout get() = findViewById(R.id.attachmentTableView)
    private val senderinfoExpandableLayout: ExpandableLayout get() = findViewById(R.id.senderinfoExpandableLayout)
    private val senderinfoCM: ImageView get() = findViewById(R.id.senderinfoCM)

    companion object {
        /** The menu's items for [message], here and in the Messages 2.0 reader. */
        fun menuItemClicked(activity: Activity, message: CubesMessageObject, item: MenuItem) {
            when(item.itemId) {
                R.id.cm_read_forward -> {
                    GlobalScope.launch {
                        var original = CubesMessageObject()
                        try {
                            original = CubesMessageObject.getCubesMessageObjectByID(activity, message.ID)
                        } catch (ex:Exception) {}
                        var forward = ""
                        forward += "\n\n-------- Ursprüngliche Nachricht --------" +
                                "\nVon: ${CubeUser.getUserNameByID(activity, original.userCreated)} - ${getStringDateFromUnix(message.dateCreated)}" +
                                "\nBetreff: ${message.label}\n\n" +
                                "${original.description}"
                        var temp = CubesMessageObject()
                        temp.label = "WG: ${message.label}"
                        temp.connectedObjects = original.connectedObjects
                        temp.reverseConnectedObjects = original.reverseConnectedObjects
                        temp.reverseConnectedObjects.add(Document.getDocumentById(original.ID))
                        temp.description = forward
                        temp.parentMessageID = message.ID
                        temp.dateCreated = message.dateCreated
                        InstanceHolder.addObjectForKey(temp, "CubesMessageObject")
                        ContextCompat.startActivity(activity, Intent(activity, CubesMessageBuild::class.java), null)
                    }
                }
                R.id.cm_replyall -> {
                    GlobalScope.launch {
                        var original = CubesMessageObject()
                        try {
                            original = CubesMessageObject.getCubesMessageObjectByID(activity, message.ID)
                        } catch (ex:Exception) {}
                        var replyall = ""
                        replyall += "\n\n-------- Ursprüngliche Nachricht --------" +
                                "\nVon: ${CubeUser.getUserNameByID(activity, original.userCreated)} - ${getStringDateFromUnix(message.dateCreated)}" +
                                "\nBetreff: ${message.label}\n\n" +
                                "${original.description}"
                        var temp = CubesMessageObject()
                        temp.label = "AW: ${message.label}"
                        temp.connectedObjects = original.connectedObjects
                        temp.reverseConnectedObjects = original.reverseConnectedObjects
                        temp.reverseConnectedObjects.add(Document.getDocumentById(original.ID))
                        temp.description = replyall
                        temp.parentMessageID = message.ID
                        temp.assignedUserIDs = (listOf(original.userCreated) + original.assignedUserIDs).filter { it != Session.userId }.distinct().toMutableList()
                        InstanceHolder.addObjectForKey(temp, "CubesMessageObject")
                        ContextCompat.startActivity(activity, Intent(activity, CubesMessageBuild::class.java), null)
                    }
                }
                R.id.cm_reply -> {
                    GlobalScope.launch {
                        var original = CubesMessageObject()
                        try {
                            original = CubesMessageObject.getCubesMessageObjectByID(activity, message.ID)
                            original.assignedUserIDs.remove(CubeUser.getIdByUserName(activity, Session.user))
                        } catch (ex:Exception) {}
                        var reply = ""
                        reply += "\n\n-------- Ursprüngliche Nachricht --------" +
                                "\nVon: ${CubeUser.getUserNameByID(activity, original.userCreated)} - ${getStringDateFromUnix(message.dateCreated)}" +
                                "\nBetreff: ${message.label}\n\n" +
                                "${original.description}"
                        var temp = CubesMessageObject()
                        temp.label = "AW: ${message.label}"
                        temp.parentMessageID = message.ID
                        temp.connectedObjects = original.connectedObjects
                        temp.reverseConnectedObjects = original.reverseConnectedObjects
                        temp.reverseConnectedObjects.add(Document.getDocumentById(original.ID))
                        temp.description = reply
                        temp.assignedUserIDs.add(message.userCreated)
                        InstanceHolder.addObjectForKey(temp, "CubesMessageObject")
                        ContextCompat.startActivity(activity, Intent(activity, CubesMessageBuild::class.java), null)
                    }
                }
                R.id.cm_markasunread -> {
                    GlobalScope.launch {
                        try {
                            var readState = CubesMessageObjectReadStatus()
                            readState.ID = message.ID
                            readState.assignmentStatus = 0
                            Khttp.sendObject(activity, readState.toJson())
                        } catch (ex:java.lang.Exception) {RemoteLog.error(activity, "Email.CubesMessageRead.OnCreate", "couldn't set readStatus", ex)}
                    }
                    toast(activity, "wurde als ungelesen markiert!")
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                finish()
            }
        }
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.cubes_message_menu, menu)
        return true
    }

    var message : CubesMessageObject = CubesMessageObject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val inflater = LayoutInflater.from(this)
        val decorView = window.decorView
        val rootView = decorView.rootView
        val layout = rootView.findViewById<ConstraintLayout>(R.id.inflateableView) as ViewGroup
        inflater.inflate(R.layout.activity_cubes_message_read, layout)

        setSupportActionBar(cubes_message_read_toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setTitle("")

        val loading = findViewById<ConstraintLayout>(R.id.loading)
        loading.visibility = View.VISIBLE

        // The message is taken here, so onStart can show it while the connected object types load.
        if(InstanceHolder.hasObject("CubesMessageObject")) {
            message = InstanceHolder.getObjectForKey("CubesMessageObject") as CubesMessageObject
        }
        GlobalScope.async {
            var cubeAction = CubeActionObject()
            cubeAction.name = "RalraVex.Data.Base.Actions.GetConnectedObjectTypes"
            cubeAction.parameters.add(CubeActionObject.Parameter("ID",message.ID))
            try {
                val types = ConnectedObjectType.parseJson(Khttp.cubeAction(this@CubesMessageRead,cubeAction))
                runOnUiThread {
                    connectedObjectsRecycler.layoutManager = LinearLayoutManager(this@CubesMessageRead)
                    connectedObjectsRecycler.adapter = RightDrawerAdapter(this@CubesMessageRead,types,message.ID)
                }
            } catch (ex : Exception) {
                RemoteLog.error(this@CubesMessageRead, "CubesMessage.Read", "error while loading connectedObjectsAdapter", ex)
            }

            runOnUiThread { loading.visibility = View.INVISIBLE }
        }

        cubes_message_read_toolbar.setOnMenuItemClickListener {
            menuItemClicked(this, message, it!!)
            true
        }
    }

    override fun onStart() {
        super.onStart()

        cm_read_from.text = CubeUser.getUserNameByID(this, message.userCreated)
        cm_read_initials.text = getInitials(cm_read_from.text.toString())
        cm_read_subject.text = message.label
        cm_text.text = message.description

        var content = message.description

        println(content)

        if (isUnixFromToday(message.dateCreated * 1000)) {
            cm_read_datetime.text =  getEmailTimeFromUnix(message.dateCreated * 1000)
        } else {
            cm_read_datetime.text =  getEmailDateFromUnix(message.dateCreated * 1000)
        }
        senderFrom.text = CubeUser.getUserNameByID(this, message.userCreated)

        var list = arrayListOf<String>()
        for(id in message.assignedUserIDs) {
            list.add(CubeUser.getUserNameByID(this,id))
        }
        senderTo.text = list.joinToString(separator = ", ")
        senderDate.text = getNiceStringDateTimeFromUnix(message.dateCreated)
        if(message.reverseConnectedObjects.isNotEmpty()) {
            objectText.text = "Gehört zu (${message.reverseConnectedObjects.size})"
            objectText.tag = "down"
            objectTextView.expand()
            objectText.setOnClickListener {
                if(objectText.tag == "down") {
                    // abwärtspfeil ist gedrückt worden
                    objectText.tag = "up"
                    objectText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.cubebluewhite,0, R.drawable.up_gray,0)
                    objectTableView.removeAllViews()
                    var tableRow : TableRow? = null
                    for(baseO in message.reverseConnectedObjects) {
                        tableRow = TableRow(this)

                        var layout = LayoutInflater.from(this).inflate(R.layout.file_filetype_item, tableRow, false)
                        layout.findViewById<TextView>(R.id.item_filename).text = baseO.label
                        layout.findViewById<TextView>(R.id.item_filezise).text = baseO.type.split(".")[baseO.type.split(".").lastIndex]

                        layout.findViewById<ImageView>(R.id.item_more).setImageResource(0)
                        layout.setOnClickListener {
                            when(baseO.type) {
                                "RalraVex.Data.EMail.EMailMessage" -> {
                                    toast(this@CubesMessageRead,"Email wird geöffnet")
                                    GlobalScope.launch {
                                        var email = EmailObject()
                                        var jso = Khttp.getDataObject(this@CubesMessageRead,getDataObjectforEmail(baseO.ID))
                                        if(jso != null) {
                                            email.parseEmailFromJson(this@CubesMessageRead, jso)
                                            InstanceHolder.addObjectForKey(email,"EmailRead")
                                        }
                                        val i = Intent(this@CubesMessageRead, Read::class.java)
                                        i.putExtra("ID", baseO.ID)
                                        ContextCompat.startActivity(this@CubesMessageRead, i, null)
                                    }
                                }
                                "RalraVex.Data.Dms.Document" -> {
                                    toast(this@CubesMessageRead,"wird heruntergeladen...")
                                    GlobalScope.launch {
                                        var filepath = Document.downloadDocumentById(this@CubesMessageRead, baseO.ID)
                                        if (filepath.isNotEmpty()) {
                                            val intent = Intent(Intent.ACTION_VIEW)
                                            val data = Uri.parse(filepath)
                                            intent.setDataAndType(data, "*/*")
                                            val pI = PendingIntent.getActivity(this@CubesMessageRead, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                                            var nh = NotificationHelper(this@CubesMessageRead)
                                            var n = filepath.split("/")[filepath.split("/").lastIndex]
                                            var nb = nh.getChannelNotification("Download abgeschlossen", n, pI)
                                            nh.manager.notify(123, nb.build())
                                        }
                                    }
                                }
                                "RalraVex.Data.Base.CubesMessage" -> {
                                    toast(this@CubesMessageRead,"Cubes-Nachricht wird geöffnet")
                                    GlobalScope.launch {
                                        InstanceHolder.addObjectForKey(CubesMessageObject.getCubesMessageObjectByID(this@CubesMessageRead, baseO.ID),"CubesMessageObject")
                                        ContextCompat.startActivity(this@CubesMessageRead, Intent(this@CubesMessageRead,CubesMessageRead::class.java), null)
                                    }
                                }
                                else -> {
                                    InstanceHolder.addObjectForKey(baseO, "BaseObject")
                                    val newIntent = Intent(this@CubesMessageRead, ActivityBaseObject::class.java)
                                    startActivity(newIntent)
                                }
                            }
                        }
                        tableRow.addView(layout)
                        objectTableView.addView(tableRow)
                    }
                } else {
                    // Aufwärtspfeil wird gedrückt
                    objectText.tag = "down"
                    objectText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.cubebluewhite,0, R.drawable.down_gray,0)
                    objectTableView.removeAllViews()
                }
            }
        }
        if(message.connectedObjects.isNotEmpty()) {
            attachmentText.text = "Anhänge (${message.connectedObjects.size})"
            attachmentText.tag = "down"
            attachmentTextView.expand()
            attachmentText.setOnClickListener {
                if(attachmentText.tag == "down") {
                    // abwärtspfeil ist gedrückt worden
                    attachmentText.tag = "up"
                    attachmentText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.attach_horizontal_blue,0, R.drawable.up_gray,0)
                    attachmentTableView.removeAllViews()
                    var tableRow : TableRow? = null
                    for(doc in message.connectedObjects) {
                        tableRow = TableRow(this)

                        var layout = LayoutInflater.from(this).inflate(R.layout.file_filetype_item, tableRow, false)
                        layout.findViewById<TextView>(R.id.item_filename).text = doc.label

                        if(doc.type.contains("Dms.Document")) {
                            if(doc.filesize > 999) {
                                layout.findViewById<TextView>(R.id.item_filezise).text = "${String.format("%.2f",(doc.filesize.toFloat() / 1000.0))}MB"
                            } else {
                                layout.findViewById<TextView>(R.id.item_filezise).text = "${doc.filesize}kB"
                            }
                            layout.findViewById<ImageView>(R.id.item_filetype_image).setImageResource(Document.getImageByExtension(doc.extension))
                        } else {
                            layout.findViewById<TextView>(R.id.item_filezise).text = doc.type
                            layout.findViewById<ImageView>(R.id.item_more).visibility = View.INVISIBLE
                            layout.findViewById<ImageView>(R.id.item_filetype_image).setImageResource(R.drawable.unknown_filetype)
                        }

                        layout.setOnClickListener {
                            if(doc.type.contains("Dms.Document")) {
                                toast(this@CubesMessageRead,"wird heruntergeladen...")
                                GlobalScope.launch {
                                    var filepath = Document.downloadDocumentById(this@CubesMessageRead, doc.ID)
                                    if (filepath.isNotEmpty()) {
                                        val intent = Intent(Intent.ACTION_VIEW)
                                        val data = Uri.parse(filepath)
                                        intent.setDataAndType(data, "*/*")
                                        val pI = PendingIntent.getActivity(this@CubesMessageRead, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                                        var nh = NotificationHelper(this@CubesMessageRead)
                                        var n = filepath.split("/")[filepath.split("/").lastIndex]
                                        var nb = nh.getChannelNotification("Download abgeschlossen", n, pI)
                                        nh.manager.notify(123, nb.build())
                                    }
                                }
                            } else {
                                InstanceHolder.addObjectForKey(doc, "BaseObject")
                                val newIntent = Intent(this@CubesMessageRead, ActivityBaseObject::class.java)
                                startActivity(newIntent)
                            }
                        }

                        tableRow!!.addView(layout)
                        attachmentTableView.addView(tableRow)
                    }
                } else {
                    // Aufwärtspfeil wird gedrückt
                    attachmentText.tag = "down"
                    attachmentText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.attach_horizontal_blue,0, R.drawable.down_gray,0)
                    attachmentTableView.removeAllViews()
                }
            }
        }
        cm_read_from.setOnClickListener {
            senderinfoExpandableLayout.toggle()
            if(senderinfoExpandableLayout.isExpanded) {
                senderinfoCM.setImageResource(R.drawable.up_gray)
            } else {
                senderinfoCM.setImageResource(R.drawable.down_gray)
            }
        }
        senderinfoCM.setOnClickListener {
            senderinfoExpandableLayout.toggle()
            if(senderinfoExpandableLayout.isExpanded) {
                senderinfoCM.setImageResource(R.drawable.up_gray)
            } else {
                senderinfoCM.setImageResource(R.drawable.down_gray)
            }
        }
    }
}
