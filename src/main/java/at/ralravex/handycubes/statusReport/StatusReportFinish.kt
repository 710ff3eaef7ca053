/*
 * Shows the last step of a status report, where the entry taken from InstanceHolder gets a
 * free-text description and a list of recipients. Recipients are picked from all CubeUser records
 * through a comma-separated autocomplete dropdown. onCreate reads the entry, loads the users and
 * wires the listeners. The cubesUser getter turns the user list into a sorted name adapter, and
 * getSelectedIDs maps the typed names back to user IDs. Saving needs at least one matched
 * recipient, then stores the entry and opens StatusReportSearch, while the up button hands the
 * entry back to StatusReportFiles.
 */
package at.ralravex.handycubes.statusReport

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.v7.app.ActionBar
import android.support.v7.widget.AppCompatMultiAutoCompleteTextView
import android.support.v7.widget.CardView
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.MultiAutoCompleteTextView
import android.widget.TextView

import at.ralravex.handycubes.CubeUser
import at.ralravex.handycubes.R
import at.ralravex.handycubes.base.Base
import at.ralravex.handycubes.base.RemoteLog
import at.ralravex.handycubes.email.InstanceHolder
import at.ralravex.handycubes.utils.decodeToBitmap
import at.ralravex.handycubes.utils.getInitials
import at.ralravex.handycubes.utils.hideKeyboard
import at.ralravex.handycubes.utils.keyboardIsOpen
import at.ralravex.handycubes.utils.toast

class StatusReportFinish : Base() {

    /**
     * All users, loaded in onCreate and re-sorted by name on each read of cubesUser, so
     * getSelectedIDs returns IDs in name order.
     */
    var list: List<CubeUser> = emptyList()
    /**
     * Backing names for the recipient adapter, cleared and refilled on each read of cubesUser.
     */
    var array: MutableList<String> = ArrayList()
    var statusReportObject = StatusReportEntry()

    /**
     * Up button: closes this screen and passes the current entry, with any description already
     * copied in, to StatusReportFiles under the key "statusreportentry". It returns true for every
     * item.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            finish()
            InstanceHolder.addObjectForKey(statusReportObject, "statusreportentry")
            val startMain = Intent(this, StatusReportFiles::class.java)
            startActivity(startMain)
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val inflater = LayoutInflater.from(this)
        // Inflates the screen's content into the inflateableView container found under the
        // window's root view, instead of calling setContentView.
        inflater.inflate(R.layout.activity_qualiticheck_finish, window.decorView.rootView.findViewById<ConstraintLayout>(R.id.inflateableView) as ViewGroup)

        setSupportActionBar(findViewById(R.id.qualitycheck_finish_toolbat))
        val actionBar: ActionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setHomeButtonEnabled(true)

        // The cast fails if the stored value is null or not a StatusReportEntry.
        statusReportObject = InstanceHolder.getObjectForKey("QualitiCheckObject") as StatusReportEntry
        actionBar.title = statusReportObject.parentObjectLabel

        list = emptyList()
        list = CubeUser.getAllUsers(this)

        // Tapping the icon hides the soft keyboard, hides the icon again and copies the current
        // text into the entry's description. Errors go to RemoteLog.
        findViewById<ImageView>(R.id.besondereTextStatusReport).setOnClickListener {
            //keyboard soft verstecken
            try {
                hideKeyboard(it, this@StatusReportFinish)
                val iconSpecialIncidents = findViewById<ImageView>(R.id.besondereTextStatusReport)
                iconSpecialIncidents.visibility = View.INVISIBLE
                statusReportObject.description = findViewById<AppCompatMultiAutoCompleteTextView>(R.id.statusreport_information).text.toString()
            } catch (exep : Exception) {
                RemoteLog.error(this, "StatusreportFinish.onCreate", "error onclick statureport_information", exep)
            }
        }

        findViewById<AppCompatMultiAutoCompleteTextView>(R.id.statusreport_information).setOnTouchListener { _, _ ->
            try {
                // The keyboard is checked one second after the touch, giving it time to open, and
                // the icon is shown only if it is open then. Returning false lets the text field
                // handle the touch itself.
                Handler().postDelayed({
                    if(keyboardIsOpen(this)) {
                        val iconSpecialIncidents = findViewById<ImageView>(R.id.besondereTextStatusReport)
                        iconSpecialIncidents.visibility = View.VISIBLE
                    }
                }, 1000)
                false
            } catch (e: Exception) {
                RemoteLog.error(this, "ConstructionDiary.specialindcidentsOnTouchListene", "error ontouch specialincidents", e)
                false
            }
        }

        val adapter = cubesUser
        findViewById<AppCompatMultiAutoCompleteTextView>(R.id.qualitycheck_to).setAdapter(adapter)
        // The comma tokenizer lets several names be picked into one field, and getSelectedIDs
        // splits on the same comma.
        findViewById<AppCompatMultiAutoCompleteTextView>(R.id.qualitycheck_to).setTokenizer(MultiAutoCompleteTextView.CommaTokenizer())

        findViewById<AppCompatMultiAutoCompleteTextView>(R.id.qualitycheck_to).setOnClickListener {
            findViewById<AppCompatMultiAutoCompleteTextView>(R.id.qualitycheck_to).showDropDown()
        }

        // getSelectedIDs is evaluated twice, once to check and once to store. removeAt(0) drops
        // the first folder and throws if folders is empty. sync is set to 2 before save.
        findViewById<Button>(R.id.buttonsave).setOnClickListener {
            // If no recipient name matches, nothing is saved and the screen stays with the input.
            if (getSelectedIDs().isNotEmpty()) {
                statusReportObject.description = findViewById<AppCompatMultiAutoCompleteTextView>(R.id.statusreport_information).text.toString()
                statusReportObject.receivers = getSelectedIDs()
                statusReportObject.folders.removeAt(0)
                statusReportObject.sync = 2
                statusReportObject.save(this)
            } else {
                toast(this, "Mindestens 1 Empfänger muss ausgewählt sein!")
                return@setOnClickListener
            }
            finish()
            val startMain = Intent(this, StatusReportSearch::class.java)
            startActivity(startMain)
        }
    }

    /**
     * Compares every trimmed comma-separated piece case-insensitively with every user's name.
     * Example: "anna, Bob, " gives "anna", "Bob" and a blank piece, so users Anna (ID 3) and Bob
     * (ID 7) yield [3, 7] and the blank matches nothing. A name typed twice adds its ID twice.
     */
    fun getSelectedIDs(): MutableList<Long> {
        val idList = mutableListOf<Long>()
        val selectedNames = findViewById<AppCompatMultiAutoCompleteTextView>(R.id.qualitycheck_to).text.split(',')
        list.forEach { cubeUser ->
            selectedNames.forEach { selectedname ->
                if (cubeUser.name.equals(selectedname.trim(), ignoreCase = true)) {
                    idList.add(cubeUser.ID)
                }
            }
        }
        return idList
    }

    /**
     * Each read rebuilds array from list sorted by name. It returns a new adapter whose rows show
     * the user's picture, or initials when none decodes, plus an online-status badge.
     */
    private val cubesUser : ArrayAdapter<String>
        get() {
            array.removeAll(array)
            list = list.sortedBy { cubeUser -> cubeUser.name }
            list.forEach { array.add(it.name) }
            return object : ArrayAdapter<String>(this, R.layout.autocomplete_layout, R.id.Text,array) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    val view = super.getView(position, convertView, parent)
                    val text = view.findViewById<View>(R.id.Text) as TextView
                    val initials = view.findViewById<View>(R.id.initials) as TextView
                    val profileCard = view.findViewById<View>(R.id.user_profile_card) as CardView
                    val userImage = view.findViewById<View>(R.id.userimage) as ImageView
                    val onlineView = view.findViewById<View>(R.id.onlineCardView) as ImageView
                    onlineView.visibility = View.INVISIBLE
                    val name = text.text.toString()
                    initials.text = getInitials(name)

                    // Rows are matched to users by exact, case-sensitive name. If several users
                    // share it, the last match decides the badge and whether a picture is shown.
                    val _baseActivity = this@StatusReportFinish
                    var img: Bitmap? = null
                    for (cubeUser in list) {
                        if (cubeUser.name == name) {
                            img = decodeToBitmap(_baseActivity, cubeUser.image)
                            if (img != null) {
                                initials.visibility = View.INVISIBLE
                                profileCard.visibility = View.VISIBLE
                                userImage.setImageBitmap(img)
                            }

                            // onlineStatus 1 gets the full green badge, and any other value gets
                            // the half-green one.
                            if (cubeUser.onlineStatus != 1) {
                                onlineView.visibility = View.VISIBLE
                                onlineView.setImageDrawable(resources.getDrawable(R.drawable.onlinestatushalfgreen, this@StatusReportFinish.theme))
                            } else {
                                onlineView.visibility = View.VISIBLE
                                onlineView.setImageDrawable(resources.getDrawable(R.drawable.onlinestatusgreen, this@StatusReportFinish.theme))
                            }
                        }
                    }
                    // With no matching user or no decodable image, initials replace the picture
                    // card. This also resets a recycled row that showed a picture before.
                    if (img == null){
                        initials.visibility = View.VISIBLE
                        profileCard.visibility = View.INVISIBLE
                    }
                    // Keeps the badge drawn above the picture card.
                    onlineView.bringToFront()
                    onlineView.elevation = 2F

                    return view
                }
            }
        }
}
