/*
 * Shows one email in an activity: sender, subject, date, HTML body, recipients, attachments and a
 * side list of connected object types. onCreate places activity_read into the base screen's
 * container and wires the toolbar. It then takes the email from InstanceHolder or loads it by ID,
 * and starts a background request for the connected object types behind a loading overlay.
 * onStart, which Android runs after onCreate, fills every view from that email. The companion's
 * menuItemClicked turns toolbar and popup choices into reply, forward, read-state, inbox and
 * Cubes-message actions, and needs only an activity and an EmailObject.
 */
package at.ralravex.handycubes.email

import android.app.Activity
import android.content.Intent
import android.app.PendingIntent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Base64
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import at.ralravex.handycubes.Khttp
import at.ralravex.handycubes.R
import at.ralravex.handycubes.base.ActivityConnection
import at.ralravex.handycubes.base.ActivityManager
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
import at.ralravex.handycubes.utils.isUnixFromToday
import at.ralravex.handycubes.utils.toast
import at.ralravex.handycubes.utils.userThread

import java.io.File

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import net.cachapa.expandablelayout.ExpandableLayout

/**
 * Builds on Base, whose layout must contain the ConstraintLayout inflateableView; the only state
 * of its own is the shown email.
 */
class Read : Base() {
    /**
     * Set in onCreate from InstanceHolder "EmailRead", or fetched by the "ID" extra when none is
     * held there.
     */
    lateinit var email: EmailObject

    /**
     * Placed in the companion so callers can run the toolbar actions with any Activity, without an
     * instance of Read.
     */
    companion object {
        /** The toolbar's items for [email], here and in the Messages 2.0 reader. */
        fun menuItemClicked(activity: Activity, email: EmailObject, item: MenuItem) {
            // Item ids not matched here fall through and do nothing.
            when (item.itemId) {
                // Opens ActivityConnection with the email's ID in the "ID" extra, then shows a
                // short toast.
                R.id.homeAsUp -> {
                    val intent = Intent(activity, ActivityConnection::class.java)
                    intent.putExtra("ID", email.ID)
                    activity.startActivity(intent)
                    activity.toast("Connection")
                }
                R.id.reply -> {
                    // Only email.ID is passed, so the reply is built from the ID, not from the
                    // already loaded EmailObject.
                    userThread(true) { EmailObject.onReply(activity, email.ID) }
                }
                R.id.email_preview_read_menu -> {
                    // The popup is anchored to the view that carries the same id as the clicked
                    // toolbar item.
                    val v: View = activity.findViewById(item.itemId)
                    val popupMenu = PopupMenu(activity, v)
                    popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                        override fun onMenuItemClick(pitem: MenuItem): Boolean {
                            when (pitem.itemId) {
                                // The toast goes through runOnUiThread because the block runs
                                // inside userThread and not in the click handler itself.
                                R.id.email_read_markasunread ->
                                    userThread(true,false,null,"setReadStatus") {
                                        Khttp.setReadStatus(activity,true, id = email.ID)
                                        activity.runOnUiThread {
                                            activity.toast("Email wurde als ungelesen markiert!")
                                        }
                                    }
                                R.id.email_read_replyall -> {
                                userThread(true) { EmailObject.onReplyAll(activity, email.ID) }
                            }
                                R.id.email_read_forward -> {
                                userThread(true) { EmailObject.forward(activity, email.ID) }
                            }
                                R.id.email_read_removeinbox -> {
                                    userThread(true,false,null,Session.user) {
                                        // The toast appears only when removefromInbox returns
                                        // true; on false the user gets no message.
                                        val removed = Khttp.removefromInbox(activity, email.ID)
                                        if (removed) activity.runOnUiThread {
                                            activity.toast("Email wurde aus dem Posteingang entfernt!")
                                        }
                                    }
                                }
                            // Builds a new CubesMessageObject that copies the email's label and
                            // reverse connected objects. It then adds a Document that describes
                            // this email as its one connected object.
                            R.id.email_read_cubes -> {
                                val c = CubesMessageObject()
                                c.label = email.label
                                for (reverseObject in email.reverseConnectedObjects) {
                                    c.reverseConnectedObjects.add(reverseObject)
                                }
                                val doc = Document().apply {
                                    ID = email.ID
                                    type = "RalraVex.Data.EMail.EMailMessage"
                                    label = email.label
                                    typeLabel = "E-Mail-Nachricht"
                                    // The Document's filename is taken from email.description, not
                                    // from the label.
                                    filename = email.description
                                }
                                c.connectedObjects.add(doc)
                                // The object is stored under the key "CubesMessageObject" before
                                // CubesMessageBuild starts, so it is already held when that
                                // activity opens.
                                InstanceHolder.addObjectForKey(c,"CubesMessageObject")
                                val intent = Intent(activity,CubesMessageBuild::class.java)
                                ContextCompat.startActivity(activity, intent, null)
                            }
                            }
                            // Returns true for every popup item, unknown ids included, so the
                            // click always counts as handled.
                            return true
                        }
                    })
                    popupMenu.inflate(R.menu.email_preview__menu)
                    //force display of icons
                    try {
                        // Reaches PopupMenu's private mPopup field by reflection to call
                        // setForceShowIcon(true). Any exception is swallowed and the finally block
                        // still shows the popup, so if reflection fails the menu just has no
                        // icons.
                        val fields = PopupMenu::class.java.getDeclaredField("mPopup")
                        fields.isAccessible = true
                        var mPopup = fields.get(popupMenu)
                        mPopup.javaClass
                            .getDeclaredMethod("setForceShowIcon", Boolean::class.java)
                            .invoke(mPopup, true)
                    } catch (e: Exception) { } finally {
                        popupMenu.show()
                    }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.email_preview_toolbar, menu)
        return true
    }

    /**
     * Only the home button acts here: onBackPressed and then finish. Every item returns true, so
     * none reaches the superclass handler.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null && item.itemId == android.R.id.home) {
            onBackPressed()
            finish()
            return true
        } else return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //define layout
        val inflater = LayoutInflater.from(this)
        // The root view is found through the window's decor view, and activity_read is inflated
        // into Base's inflateableView instead of being set with setContentView.
        val decorView = window.decorView
        val rootView = decorView.rootView
        val layout = rootView.findViewById<ConstraintLayout>(R.id.inflateableView)
        inflater.inflate(R.layout.activity_read, layout as ViewGroup)

        setSupportActionBar(findViewById<Toolbar>(R.id.email_read_toolbar))
        // The !! throws if setSupportActionBar left no action bar, so the toolbar with this id
        // must be in activity_read.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.title = ""

        // The listener reads email only when the user taps, which is after onCreate has assigned
        // it below, so the lateinit is set by then.
        findViewById<Toolbar>(R.id.email_read_toolbar)!!.setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                menuItemClicked(this@Read, email, item)
                return true
            }
        })

        //init object
        if (InstanceHolder.hasObject("EmailRead")) {
            // The held object must be an EmailObject or the cast throws. Without a held object and
            // without the "ID" extra, the lookup uses ID 0.
            email = InstanceHolder.getObjectForKey("EmailRead") as EmailObject
        } else email = EmailObject().getEmailObjectByID(this, intent.getLongExtra("ID", 0))
        // The overlay becomes visible before the background fetch and is hidden as its last step,
        // whether the fetch worked or failed.
        findViewById<ConstraintLayout>(R.id.loading).visibility = View.VISIBLE

        //connected objects control
        GlobalScope.async {
            val cubeAction = CubeActionObject().apply {
                name = "RalraVex.Data.Base.Actions.GetConnectedObjectTypes"
            }
            cubeAction.parameters.add(CubeActionObject.Parameter("ID",email.ID))
            try {
                runOnUiThread { findViewById<RecyclerView>(R.id.connectedObjectsRecycler).layoutManager = LinearLayoutManager(this@Read) }
                val adapter = RightDrawerAdapter(this@Read, ConnectedObjectType.parseJson(Khttp.cubeAction(this@Read, cubeAction)),
                    email.ID)
                runOnUiThread { findViewById<RecyclerView>(R.id.connectedObjectsRecycler).adapter = adapter }
            } catch (e: Exception) {
                RemoteLog.error(this@Read, "Email.Read", "error while loading connectedObjectsAdapter", e)
            }
            runOnUiThread { findViewById<ConstraintLayout>(R.id.loading).visibility = View.INVISIBLE }
        }

        //expand sender info
        findViewById<TextView>(R.id.email_read_from).setOnClickListener {
            findViewById<ExpandableLayout>(R.id.senderinfoExpandableLayout).toggle()
            if (findViewById<ExpandableLayout>(R.id.senderinfoExpandableLayout).isExpanded) {
                findViewById<ImageView>(R.id.expandSenderInfo).setImageResource(R.drawable.up_gray)
            }
            else {
                findViewById<ImageView>(R.id.expandSenderInfo).setImageResource(R.drawable.down_gray)
            }
        }

        findViewById<ImageView>(R.id.expandSenderInfo).setOnClickListener {
            findViewById<ExpandableLayout>(R.id.senderinfoExpandableLayout).toggle()
            if (findViewById<ExpandableLayout>(R.id.senderinfoExpandableLayout).isExpanded) {
                findViewById<ImageView>(R.id.expandSenderInfo).setImageResource(R.drawable.up_gray)
            }
            else {
                findViewById<ImageView>(R.id.expandSenderInfo).setImageResource(R.drawable.down_gray)
            }
        }

        //reverse connected objects
        ActivityManager.showReverseConnectedObjectsControl(this@Read, email.reverseConnectedObjects)
    }

    override fun onStart() {
        super.onStart()

        // The email is set in onCreate, so its fields are shown at once; the loading overlay stays
        // until the connected object types have come.
        val name = email.from?.name
        val address = email.from?.email
        // Initials come from the name when it has text, otherwise from the address. If both are
        // null or empty, the initials view keeps its layout text.
        if (name.isNullOrEmpty()) {
            if (!address.isNullOrEmpty()) {
                findViewById<TextView>(R.id.email_read_initials).text = getInitials(address)
            }
        } else {
            findViewById<TextView>(R.id.email_read_initials).text = getInitials(name)
        }
        // Name and address go on two lines of the same TextView.
        findViewById<TextView>(R.id.email_read_from).text = "$name\n$address"
        findViewById<TextView>(R.id.email_read_subject).text = email.label
        // A message received today shows only its time, any other day only its date.
        if (isUnixFromToday(email.receivedTime*1000)) {
            // These three helpers take ms, so they get receivedTime*1000, e.g. 1500000000 becomes
            // 1500000000000. getNiceStringDateTimeFromUnix gets the unscaled value.
            findViewById<TextView>(R.id.read_datetime).text = getEmailTimeFromUnix(email.receivedTime*1000)
        } else {
            findViewById<TextView>(R.id.read_datetime).text = getEmailDateFromUnix(email.receivedTime*1000)
        }

        // Base64, so that "%" and "#" in the HTML are not read as URL escapes and fragment.
        findViewById<WebView>(R.id.email_webview).loadData(Base64.encodeToString(email.bodyHtmlWithEmbeddedImages.toByteArray(), Base64.NO_WRAP), "text/html; charset=UTF-8", "base64")

        findViewById<TextView>(R.id.senderFrom).text = email.from?.email

        var an = ArrayList<String>()
        for (r in email.recipients) {
            if (r.addressType == EmailAddressObject.eAddressType.An.i) an.add(r.email)
        }
        findViewById<TextView>(R.id.senderTo).text = an.joinToString(", ")

        var cc = ArrayList<String>()
        for (r in email.recipients) {
            if (r.addressType == EmailAddressObject.eAddressType.CC.i) cc.add(r.email)
        }
        // The CC and BCC sections are expanded only when their list is non-empty and never
        // collapsed here. Their label and text are set either way.
        if (cc.isNotEmpty()) findViewById<ExpandableLayout>(R.id.cc_expandableLayout).expand()
        findViewById<TextView>(R.id.leftText).text = "CC"
        findViewById<TextView>(R.id.rightText).text = cc.joinToString(", ")

        var bcc = ArrayList<String>()
        for (r in email.recipients) {
            if (r.addressType == EmailAddressObject.eAddressType.BCC.i) bcc.add(r.email)
        }
        if (bcc.isNotEmpty()) findViewById<ExpandableLayout>(R.id.bcc_expandableLayout).expand()
        findViewById<TextView>(R.id.leftText2).text = "BCC"
        findViewById<TextView>(R.id.rightText2).text = bcc.joinToString(", ")

        findViewById<TextView>(R.id.senderDate).text = getNiceStringDateTimeFromUnix(email.receivedTime)

        //set attachments
        if (email.attachments.isNotEmpty()) {
            findViewById<TextView>(R.id.attachmentText).text = "Anhänge (${email.attachments.size})"
            findViewById<TextView>(R.id.attachmentText).tag = "down"
            findViewById<ExpandableLayout>(R.id.attachmentTextView).expand()
            findViewById<TextView>(R.id.attachmentText).setOnClickListener {
                // On "down" the rows are rebuilt from email.attachments each time. removeAllViews
                // runs first so that opening the list again does not add the rows twice.
                if (findViewById<TextView>(R.id.attachmentText).tag == "down") {
                    findViewById<TextView>(R.id.attachmentText).tag = "up"
                    findViewById<TextView>(R.id.attachmentText).setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.attach_horizontal_blue,0,R.drawable.up_gray,0)

                    findViewById<TableLayout>(R.id.attachmentTableView).removeAllViews()
                    for (attachment in email.attachments) {
                        val trow = TableRow(this@Read)
                        val child = LayoutInflater.from(this@Read).inflate(R.layout.file_filetype_item,trow,false)
                        child.findViewById<TextView>(R.id.item_filename).text = attachment.label
                        // Sizes are taken as kB: above 999 they are divided by 1000 and shown with
                        // two decimals, e.g. 1536 gives "1.54MB" and 512 gives "512kB".
                        // String.format uses the default locale, so the separator may be a comma.
                        if (attachment.filesize > 999) {
                            child.findViewById<TextView>(R.id.item_filezise).text = String.format("%.2f",attachment.filesize.toFloat()/1000.0)+"MB"
                        } else {
                            child.findViewById<TextView>(R.id.item_filezise).text = "${attachment.filesize}kB"
                        }
                        child.findViewById<ImageView>(R.id.item_filetype_image).setImageResource(Document.getImageByExtension(attachment.extension))
                        // A tap shows a toast at once and downloads in a coroutine.
                        // downloadDocumentById returns a file path, and an empty path means no
                        // notification is posted.
                        child.setOnClickListener {
                            toast("wird heruntergeladen...")
                            GlobalScope.launch {
                                val f = Document.downloadDocumentById(this@Read, attachment.ID)
                                if (f.isNotEmpty()) {
                                    //create and send notification
                                    val viewIntent = Intent("android.intent.action.VIEW")
                                    val fileUri = FileProvider.getUriForFile(this@Read, "at.ralravex.handycubes.fileprovider", File(f))
                                    viewIntent.setDataAndType(fileUri, "*/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                                    val pendingIntent = PendingIntent.getActivity(this@Read, 1, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT)

                                    val n = NotificationHelper(this@Read)
                                    // The notification text is the last path segment, e.g.
                                    // "/data/files/report.pdf" gives "report.pdf".
                                    val nb = n.getChannelNotification("Download abgeschlossen",f.split("/")[f.split("/").lastIndex],pendingIntent)
                                    // Every finished download uses notification id 123, so a newer
                                    // one replaces the previous one and does not stack.
                                    n.manager.notify(123, nb.build())
                                }
                            }
                        }
                        trow.addView(child)
                        findViewById<TableLayout>(R.id.attachmentTableView).addView(trow)
                    }
                } else {
                    // On "up" the arrow turns back to down and all rows are removed; they are
                    // rebuilt on the next open.
                    findViewById<TextView>(R.id.attachmentText).tag = "down"
                    findViewById<TextView>(R.id.attachmentText).setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.attach_horizontal_blue,0,R.drawable.down_gray,0)

                    findViewById<TableLayout>(R.id.attachmentTableView).removeAllViews()
                }
            }
        }
    }
}
