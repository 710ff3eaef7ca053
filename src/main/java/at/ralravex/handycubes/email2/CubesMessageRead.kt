/*
 * Shows one message on a read screen: either an internal Cubes message or an e-mail, depending on
 * the type string in the StartParameters that the intent carries. onCreate inflates the read
 * layout into the base container, sets up the toolbar, shows the loading overlay and starts one of
 * two loaders. Each loader fetches its object on a GlobalScope coroutine and stores it in the
 * message or email field. It then fills the views on the UI thread and hides the overlay. The menu
 * methods branch on the same type string and pass those fields to the matching handler, so until
 * loading finishes they pass the default empty objects.
 */
package at.ralravex.handycubes.email2

import android.app.Activity
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.support.constraint.ConstraintLayout
import android.webkit.WebView
import at.ralravex.handycubes.CubeUser
import at.ralravex.handycubes.R
import at.ralravex.handycubes.base.ActivityManager
import at.ralravex.handycubes.base.Base
import at.ralravex.handycubes.base.RemoteLog
import at.ralravex.handycubes.base.StartParameters
import at.ralravex.handycubes.email.CubesMessageObject
import at.ralravex.handycubes.email.EmailAddressObject
import at.ralravex.handycubes.email.EmailObject
import at.ralravex.handycubes.email.Read
import at.ralravex.handycubes.email.CubesMessageRead as EmailCubesMessageRead
import at.ralravex.handycubes.utils.getEmailDateFromUnix
import at.ralravex.handycubes.utils.getEmailTimeFromUnix
import at.ralravex.handycubes.utils.getInitials
import at.ralravex.handycubes.utils.getNiceStringDateTimeFromUnix
import at.ralravex.handycubes.utils.isUnixFromToday
import at.ralravex.handycubes.utils.toast
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import net.cachapa.expandablelayout.ExpandableLayout

class CubesMessageRead : Base() {

    /**
     * Replaced in onCreate by the intent extra; its type decides the layout branch and the menu,
     * and its id decides which object is fetched.
     */
    var startParameters: StartParameters = StartParameters()
    /**
     * Keeps its default value until loadCubesMessage assigns the fetched message;
     * onOptionsItemSelected hands this field to the menu handler.
     */
    var message: CubesMessageObject = CubesMessageObject()
    /**
     * The e-mail counterpart of message: set by loadEMail and read by onOptionsItemSelected.
     */
    var email: EmailObject = EmailObject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val inflater = LayoutInflater.from(this)
        // The read layout is inflated into this container from the base layout; if no view has
        // R.id.inflateableView, the cast to ViewGroup throws.
        val layout =
            this.window.decorView.rootView.findViewById<ConstraintLayout>(R.id.inflateableView)
        inflater.inflate(R.layout.activity_read, layout as ViewGroup)

        // The toolbar only exists after the inflate above, and the supportActionBar!! calls below
        // depend on this call having set it.
        setSupportActionBar(findViewById(R.id.email_preview_toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)

        if (intent.hasExtra("startparameters")) {
            // The extra must be a serialized StartParameters stored under "startparameters"; any
            // other type makes the cast throw.
            startParameters = intent.extras!!.getSerializable("startparameters") as StartParameters
        } else {
            toast(this, "Fehler beim laden der Nachricht.")
            finish()
        }

        val loading: ConstraintLayout = findViewById(R.id.loading)
        // The overlay stays visible until the end of a loader's UI block hides it.
        loading.visibility = View.VISIBLE

        // An exact string match picks the Cubes message branch; every other type value is treated
        // as an e-mail.
        if (startParameters.type == "RalraVex.Data.Base.CubesMessage") {
            loadCubesMessage(this)
            supportActionBar!!.setTitle("CubesNachricht")
        } else {
            loadEMail(this)
            supportActionBar!!.setTitle("E-Mail-Nachricht")
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                // The toolbar's up arrow behaves like the back button.
                onBackPressed();finish()
            }
            // The other items of the menu onCreateOptionsMenu chose, as the two e-mail readers handle them.
            else -> if (item != null) {
                if (startParameters.type == "RalraVex.Data.Base.CubesMessage") EmailCubesMessageRead.menuItemClicked(this, message, item)
                else Read.menuItemClicked(this, email, item)
            }
        }
        // Returns true for every item, including a null one.
        return true
    }

    /**
     * The menu is chosen by the same type test as in onCreate, so the handler in
     * onOptionsItemSelected gets items from the menu it expects.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        if (startParameters.type == "RalraVex.Data.Base.CubesMessage") {
            inflater.inflate(R.menu.cubes_message_menu, menu)
        } else {
            inflater.inflate(R.menu.email_preview_toolbar, menu)
        }
        return true
    }

    private fun loadCubesMessage(ctx: Activity) {
        // The fetch runs off the main thread and the async result is never awaited, so every view
        // access in this coroutine goes through runOnUiThread.
        GlobalScope.async {
            try {
                // Assigning the field, not a local, lets the menu handler act on the loaded
                // message.
                message = CubesMessageObject.getCubesMessageObjectByID(ctx, startParameters.id)
            } catch (e: Exception) {
                RemoteLog.error(ctx, "MessageRead.OnCreate", "error while loading message", e)
                runOnUiThread { toast(this@CubesMessageRead, "Fehler beim Laden der Nachtricht!") }
                finish()
            }

            // All view updates are posted to the UI thread; any exception while filling them is
            // logged, shown as a toast and closes the screen.
            runOnUiThread {
                try {
                    findViewById<TextView>(R.id.email_read_from).text =
                        CubeUser.getUserNameByID(ctx, message.userCreated)
                    // The initials come from the name just written to the sender view, so they
                    // follow whatever getUserNameByID returned.
                    findViewById<TextView>(R.id.email_read_initials).text =
                        getInitials(findViewById<TextView>(R.id.email_read_from).text.toString())
                    findViewById<TextView>(R.id.email_read_subject).text = message.label
                    // The HTML is Base64-encoded with NO_WRAP and passed with the "base64"
                    // encoding, so characters such as # or % reach the WebView unchanged. Kotlin's
                    // toByteArray() defaults to UTF-8, which matches the declared charset.
                    findViewById<WebView>(R.id.email_webview).loadData(
                        Base64.encodeToString(message.description.toByteArray(), Base64.NO_WRAP),
                        "text/html; charset=UTF-8",
                        "base64"
                    )
                    // dateCreated is in seconds: the time/date helpers and isUnixFromToday get it
                    // multiplied by 1000 (1700000000 becomes 1700000000000),
                    // getNiceStringDateTimeFromUnix gets it unscaled. Today's entries show only a
                    // time, older ones a date.
                    if (isUnixFromToday(message.dateCreated * 1000)) findViewById<TextView>(R.id.read_datetime).text =
                        getEmailTimeFromUnix(message.dateCreated * 1000)
                    else findViewById<TextView>(R.id.read_datetime).text =
                        getEmailDateFromUnix(message.dateCreated * 1000)
                    // The expanded sender details repeat the creator's name with a second lookup.
                    findViewById<TextView>(R.id.senderFrom).text =
                        CubeUser.getUserNameByID(ctx, message.userCreated)

                    // Each assigned user id is turned into a name and the names are joined with ",
                    // ". Two ids give "NameA, NameB", and no assigned users leaves the field
                    // empty.
                    val users: MutableList<String> = mutableListOf()
                    for (user in message.assignedUserIDs) {
                        users.add(CubeUser.getUserNameByID(ctx, user))
                    }
                    findViewById<TextView>(R.id.senderTo).text = users.joinToString(", ")
                    findViewById<TextView>(R.id.senderDate).text =
                        getNiceStringDateTimeFromUnix(message.dateCreated)
                    // The sender line becomes clickable only after its data is filled in.
                    setExpandedListener()

                    showConnectedObjects(ctx, message.ID)
                    // The reverse-connected list is taken from the loaded message, so this must
                    // run after the fetch above.
                    ActivityManager.showReverseConnectedObjectsControl(ctx, message.reverseConnectedObjects)

                    // INVISIBLE hides the overlay but keeps its space in the layout.
                    findViewById<ConstraintLayout>(R.id.loading).visibility = View.INVISIBLE

                } catch (e: Exception) {
                    RemoteLog.error(ctx, "MessageRead.OnCreate", "error while loading message", e)
                    toast(this@CubesMessageRead, "Fehler beim Laden der Nachtricht!")
                    finish()
                }
            }
        }
    }

    private fun loadEMail(ctx: Activity) {
        GlobalScope.async {
            try {
                // Assigns the email field for the menu handler, in the same way as
                // loadCubesMessage.
                email = EmailObject().getEmailObjectByID(ctx, startParameters.id)
            } catch (e: Exception) {
                RemoteLog.error(ctx, "MessageRead.OnCreate", "error while loading message", e)
                runOnUiThread { toast(this@CubesMessageRead, "Fehler beim Laden der Nachtricht!") }
                finish()
            }

            runOnUiThread {
                try {
                    val from = email.from
                    val name = from?.name
                    val emailAddress = from?.email

                    // initials from the sender name, or from the address if there is no name
                    if (name == null || name.isEmpty()) {
                        if (emailAddress != null && emailAddress.isNotEmpty())
                            findViewById<TextView>(R.id.email_read_initials).text =
                                getInitials(emailAddress)
                    } else {
                        findViewById<TextView>(R.id.email_read_initials).text = getInitials(name)
                    }

                    // The name goes on the first line and the address on the second.
                    val emailAddressTxt = "$name\n$emailAddress"
                    findViewById<TextView>(R.id.email_read_from).text = emailAddressTxt
                    findViewById<TextView>(R.id.email_read_subject).text = email.label

                    findViewById<WebView>(R.id.email_webview).loadData(
                        Base64.encodeToString(email.bodyHtmlWithEmbeddedImages.toByteArray(), Base64.NO_WRAP),
                        "text/html; charset=UTF-8",
                        "base64"
                    )
                    // receivedTime is in seconds and is scaled by 1000 for these helpers, as in
                    // loadCubesMessage. Today's mail shows a time, older mail a date.
                    if (isUnixFromToday(email.receivedTime * 1000)) findViewById<TextView>(R.id.read_datetime).text =
                        getEmailTimeFromUnix(email.receivedTime * 1000)
                    else findViewById<TextView>(R.id.read_datetime).text =
                        getEmailDateFromUnix(email.receivedTime * 1000)
                    // The details section shows only the sender's address, not the name.
                    findViewById<TextView>(R.id.senderFrom).text = email.from?.email
                    var toString: String

                    // The recipients are split by addressType into To, CC and BCC in three passes.
                    // The same list is reused and cleared between passes.
                    val users: MutableList<String> = mutableListOf()
                    for (user in email.recipients) {
                        if (user.addressType == EmailAddressObject.eAddressType.An.i) users.add(
                            user.email
                        )
                    }
                    toString = users.joinToString(", ")
                    findViewById<TextView>(R.id.senderTo).text = toString

                    users.clear()
                    for (user in email.recipients) {
                        if (user.addressType == EmailAddressObject.eAddressType.CC.i) users.add(
                            user.email
                        )
                    }
                    // The CC row expands only when there is at least one CC address; otherwise it
                    // is left as it is, with empty text.
                    if (users.isNotEmpty()) findViewById<ExpandableLayout>(R.id.cc_expandableLayout).expand()
                    toString = users.joinToString(", ")
                    findViewById<TextView>(R.id.leftText).text = "CC"
                    findViewById<TextView>(R.id.rightText).text = toString


                    users.clear()
                    for (user in email.recipients) {
                        if (user.addressType == EmailAddressObject.eAddressType.BCC.i) users.add(
                            user.email
                        )
                    }
                    // Same rule for BCC: the row expands only if a BCC address exists.
                    if (users.isNotEmpty()) findViewById<ExpandableLayout>(R.id.bcc_expandableLayout).expand()
                    toString = users.joinToString(", ")
                    findViewById<TextView>(R.id.leftText2).text = "BCC"
                    findViewById<TextView>(R.id.rightText2).text = toString

                    // Unlike the scaled calls above, this helper gets receivedTime in seconds,
                    // unscaled.
                    findViewById<TextView>(R.id.senderDate).text =
                        getNiceStringDateTimeFromUnix(email.receivedTime)

                    showConnectedObjects(ctx, email.ID)
                    ActivityManager.showReverseConnectedObjectsControl(ctx, email.reverseConnectedObjects)
                    // Here the listener is attached after the connected-object controls, while the
                    // Cubes branch attaches it before them. Both do so only after the data is
                    // shown.
                    setExpandedListener()
                    findViewById<ConstraintLayout>(R.id.loading).visibility = View.INVISIBLE
                } catch (e: Exception) {
                    RemoteLog.error(ctx, "MessageRead.OnCreate", "error while loading message", e)
                    toast(this@CubesMessageRead, "Fehler beim Laden der Nachtricht!")
                    finish()
                }
            }
        }
    }

    /**
     * Each tap on the sender line toggles the details. The arrow icon follows the state read after
     * the toggle: up_gray when expanded, down_gray when collapsed.
     */
    fun setExpandedListener() {
        findViewById<TextView>(R.id.email_read_from).setOnClickListener {
            findViewById<ExpandableLayout>(R.id.senderinfoExpandableLayout).toggle()
            if (findViewById<ExpandableLayout>(R.id.senderinfoExpandableLayout).isExpanded)
                findViewById<ImageView>(R.id.expandSenderInfo).setImageResource(R.drawable.up_gray)
            else findViewById<ImageView>(R.id.expandSenderInfo).setImageResource(R.drawable.down_gray)
        }
    }

}
