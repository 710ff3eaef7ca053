/*
 * Exercises the contact features: the address search, the actions of an address's detail screen,
 * the call history and the upload of logged calls. Screens are reached as a user would reach them.
 * The drawer helper taps the Addressen button of the start screen's menu and then runs an item of
 * the navigation menu it shows. Results are read from laid-out list rows, started intents, the
 * latest alert dialog, content provider operations recorded for the contacts authority, the local
 * database, and the requests and objects on the server. The call test builds the foreground
 * service by hand, feeds phone state changes to its listener and runs one sync round.
 */
package at.ralravex.handycubes

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.ContactsContract
import android.support.design.widget.NavigationView
import android.support.v7.widget.RecyclerView
import android.telephony.TelephonyManager
import android.view.View
import android.widget.Button
import android.widget.SearchView
import android.widget.TextView
import at.ralravex.handycubes.base.ActivitiyConnectedObjects
import at.ralravex.handycubes.callingService.ForgroundService
import at.ralravex.handycubes.contact.ActivityAddress
import at.ralravex.handycubes.contact.ActivityContactSearch
import at.ralravex.handycubes.contact.CallHistory
import at.ralravex.handycubes.email.EmailObject
import at.ralravex.handycubes.email.InstanceHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class ContactsTest : AppTest() {
    /**
     * Measuring and laying out the list at 1080 by 5000 pixels makes every row a child, so rows
     * past a small screen are included.
     */
    private fun rows(r: RecyclerView): List<View> { r.measure(0, 0); r.layout(0, 0, 1080, 5000); return (0 until r.childCount).map { r.getChildAt(it) } }
    /**
     * Row layouts use different ids for their text; the first of these ids found in the row gives
     * the text, and a row with none throws.
     */
    private fun text(v: View) = listOf(R.id.text, R.id.textviewtext, R.id.textView13, R.id.textField).mapNotNull { v.findViewById<TextView>(it) }[0].text.toString()
    private fun texts(r: RecyclerView) = rows(r).map { text(it) }

    /** How many address searches the stand-in has answered. */
    private fun addressSearches() = server.log.count { it.get("params").toString().contains("AddressQuery") }

    /** Logs in and waits for the first download of the start screen. */
    private fun home() = loggedIn().also { waitUntil { getSettingsRepository(app).getValue("firstTimegetObjects", "").isNotEmpty() } }

    /** Taps the "Addressen" icon of the drawer, then the entry [item] of the menu it shows. */
    private fun drawer(a: Activity, item: Int): Activity {
        // Addressen is the button text exactly as the menu shows it.
        rows(a.findViewById(R.id.mainMenuRecycler)).map { it.findViewById<Button>(R.id.menu_button) }.first { it.text == "Addressen" }.performClick()
        // performIdentifierAction runs the menu item as a tap would, starting the chosen screen.
        a.findViewById<NavigationView>(R.id.nav_view_menu).menu.performIdentifierAction(item, 0)
        return next(a)
    }

    /** Searches [query] on the contact search and opens the result row [label]. */
    private fun contact(query: String, label: String): ActivityAddress {
        val search = drawer(home(), R.id.address_search) as ActivityContactSearch
        search.findViewById<SearchView>(R.id.searchView).setQuery(query, true)
        val list = search.findViewById<RecyclerView>(R.id.textView5)
        // Submitting a query leads to two address searches; the test waits for both and for at
        // least one row.
        waitUntil { addressSearches() == 2 && list.adapter!!.itemCount > 0 }
        // Rows show the label followed by a line with the address, hence startsWith.
        rows(list).first { text(it).startsWith(label) }.performClick()
        return next(search) as ActivityAddress
    }

    /**
     * Dialog buttons sit in containers with their own ids, and each container holds a view with id
     * menu_button.
     */
    private fun dialogButton(container: Int) = ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(container).findViewById<Button>(R.id.menu_button)

    @Test fun searchListsAddressesAndOpensOne() {
        val search = drawer(home(), R.id.address_search) as ActivityContactSearch
        val field = search.findViewById<SearchView>(R.id.searchView)
        // Typing without submitting sends no search, as the zero count shows.
        field.setQuery("Wi", false)
        assertEquals(0, addressSearches())
        field.setQuery("Wimmer", true)
        val list = search.findViewById<RecyclerView>(R.id.textView5)
        waitUntil { addressSearches() == 2 && list.adapter!!.itemCount > 0 }
        // Sleeping a second and then running pending work leaves no answer outstanding when the
        // rows are read.
        Thread.sleep(1000); waitUntil { true }
        // Each row shows the name, a line break and the postal address.
        assertEquals(listOf("Elektro Wimmer GmbH\nIndustriestraße 4, 4050 Traun", "Wimmer Karl\nIndustriestraße 4, 4050 Traun"), texts(list))
        rows(list)[1].performClick()
        val address = next(search) as ActivityAddress
        assertEquals("Wimmer Karl", address.findViewById<TextView>(R.id.Name).text)
        // Only the person's own phone number is listed.
        assertEquals(listOf("+43 676 9876543"), texts(address.findViewById(R.id.Phone)))
        // The detail screen breaks the address after the street.
        assertEquals("Industriestraße 4,\n4050 Traun", address.findViewById<View>(R.id.Address).findViewById<TextView>(R.id.textviewtext).text)
        // a search the server doesn't answer shows no rows
        server.stop()
        // With the server stopped, this submitted search gets no answer.
        field.setQuery("Wi", true)
        // The loading view turns invisible once the failed search ends, and the list is then
        // empty.
        waitUntil { search.findViewById<View>(R.id.loading).visibility == View.INVISIBLE }
        assertEquals(emptyList<String>(), texts(list))
    }

    @Test fun contactActionsCallSmsMailSaveAndConnectedObjects() {
        val address = contact("Elektro", "Elektro Wimmer GmbH")
        val phone = rows(address.findViewById(R.id.Phone))
        assertEquals(listOf("+43 7229 61234"), texts(address.findViewById(R.id.Phone)))
        // Tapping a number opens a dialog whose call button starts ACTION_CALL on a tel URI with a
        // space after the colon.
        phone[0].performClick(); dialogButton(R.id.docall).performClick()
        shadowOf(address).nextStartedActivity.let { assertEquals(Intent.ACTION_CALL, it.action); assertEquals("tel: +43 7229 61234", it.dataString) }
        // The SMS button starts ACTION_SENDTO on an smsto URI without that space.
        phone[0].performClick(); dialogButton(R.id.smssend).performClick()
        shadowOf(address).nextStartedActivity.let { assertEquals(Intent.ACTION_SENDTO, it.action); assertEquals("smsto:+43 7229 61234", it.dataString) }
        // the first save asks for the phone book; it saves once the user grants it
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_CONTACTS)
        // With the permission denied, saving requests WRITE_CONTACTS and writes nothing.
        phone[0].performClick(); dialogButton(R.id.savelocal).performClick()
        assertEquals(0, shadowOf(app.contentResolver).getContentProviderOperations(ContactsContract.AUTHORITY).size)
        assertEquals(listOf(Manifest.permission.WRITE_CONTACTS), shadowOf(address).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS)
        // The permission result is delivered by hand with request code 1, as the system would
        // deliver it after the user grants it.
        address.onRequestPermissionsResult(1, arrayOf(Manifest.permission.WRITE_CONTACTS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitUntil { shadowOf(app.contentResolver).getContentProviderOperations(ContactsContract.AUTHORITY).isNotEmpty() }
        val ops = shadowOf(app.contentResolver).getContentProviderOperations(ContactsContract.AUTHORITY)
        // Saving the contact takes five operations, which carry the name, the number and the email
        // address.
        assertEquals(5, ops.size)
        for (v in listOf("Elektro Wimmer GmbH", "+43 7229 61234", "office@elektro-wimmer.example")) assertTrue(ops.joinToString().contains(v))
        // The web address goes into an operation of its own with the Website item type.
        assertTrue(ops.single { "www.ew-elektro.at" in it.toString() }.toString().contains(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE))
        val web = rows(address.findViewById(R.id.Web))
        assertEquals(listOf("www.ew-elektro.at"), web.map { text(it) })
        assertEquals("http://www.ew-elektro.at", web[0].findViewById<TextView>(R.id.textviewtext).urls.single().url)   // a tap opens the browser
        // Tapping the email row opens the compose screen and hands over, under the key Email, a
        // mail whose first recipient is that address.
        rows(address.findViewById(R.id.Email))[0].performClick()
        assertEquals(at.ralravex.handycubes.email.Build::class.java.name, shadowOf(address).nextStartedActivity.component!!.className)
        assertEquals("office@elektro-wimmer.example", (InstanceHolder.getObjectForKey("Email") as EmailObject).recipients[0].email)
        // The address dialog's sms button sends the address as text: a heading line, a blank line,
        // the name, then street and town on lines of their own.
        click(address, R.id.Address); dialogButton(R.id.sms).performClick()
        shadowOf(address).nextStartedActivity.let { assertEquals("smsto:", it.dataString); assertEquals("Adresse:\n\nElektro Wimmer GmbH\nIndustriestraße 4,\n4050 Traun", it.getStringExtra("sms_body")) }
        val connected = address.findViewById<RecyclerView>(R.id.connectedObjectsRecycler)
        waitUntil { connected.adapter != null }
        // The drawer lists the address's connected types with counts, as the other object screens
        // do.
        assertEquals(listOf("Dokument(1)", "E-Mail-Nachrichten(1)"), texts(connected))
        rows(connected)[0].performClick()
        shadowOf(address).nextStartedActivity.let {
            assertEquals(ActivitiyConnectedObjects::class.java.name, it.component!!.className)
            // The documents entry opens the list for the address, ID 200, and the document type.
            assertEquals(200L, it.getLongExtra("sourceID", 0))
            assertEquals("RalraVex.Data.Dms.Document", it.getStringExtra("typeName"))
        }
    }

    @Test fun callHistoryListsTheUsersCallsAndCallsBack() {
        val home = home()
        // the screen opens while the server has not answered yet (it answers under its own lock)
        val history = synchronized(server) { drawer(home, R.id.last_calls) as CallHistory }
        val list = history.findViewById<RecyclerView>(R.id.call_history_recycler)
        // The list has no adapter yet because the server's answer is still held back by the lock.
        assertEquals(null, list.adapter)
        // Once the synchronized block has been left, the server answers and the adapter appears.
        waitUntil { list.adapter != null }
        // Each entry shows the other party's name above the number.
        assertEquals(listOf("Zimmerei Holzbau Moser\n+43 664 1234567", "Lindenhof Immobilien AG\n+43 732 778899"), texts(list))
        rows(list)[0].performClick()
        // The confirming button of the dialog places the call asynchronously, hence the wait
        // below.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { shadowOf(history).peekNextStartedActivity() != null }
        shadowOf(history).nextStartedActivity.let { assertEquals(Intent.ACTION_CALL, it.action); assertEquals("tel: +43 664 1234567", it.dataString) }
    }

    @Test fun loggedCallsAreUploadedByTheQueue() {
        home()
        // Reaching the start screen starts the foreground service; its intent is recorded, not
        // run.
        val started = shadowOf(app).nextStartedService
        assertEquals(ForgroundService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(ForgroundService::class.java, started).create().get()
        // the phone reports each state change of a call with its number
        val phone = shadowOf(service.getSystemService(TelephonyManager::class.java)).listener
        // The states follow TelephonyManager: 1 ringing, 2 off hook, 0 idle. Ringing, off hook,
        // idle is an answered incoming call; off hook then idle is an outgoing call; ringing then
        // idle is a missed call.
        for ((states, number) in listOf(listOf(1, 2, 0) to "+43 7229 61234", listOf(2, 0) to "+43 664 1234567", listOf(1, 0) to "+43 676 9876543"))
            for (s in states) phone.onCallStateChanged(s, number)
        // Reads the number, call type and Sync of each stored call, joining the call table to
        // BASEOBJECT on RefID.
        fun stored() = app.getDatabase().use { rawQuery("select PhoneNumber, CallType, Sync from PhoneCallObject join BASEOBJECT using (RefID)", null)
            .use { c -> generateSequence { if (c.moveToNext()) "${c.getString(0)} ${c.getInt(1)} ${c.getInt(2)}" else null }.toList() } }
        // The types come out as 1 incoming, 2 outgoing and 3 missed, and every call waits with
        // Sync 2.
        assertEquals(listOf("+43 7229 61234 1 2", "+43 664 1234567 2 2", "+43 676 9876543 3 2"), stored())
        // one run of the queue's timer task
        syncRound()
        // After the round, all three calls are marked Sync 0.
        assertEquals(listOf("+43 7229 61234 1 0", "+43 664 1234567 2 0", "+43 676 9876543 3 0"), stored())
        val calls = server.objects("PhoneCall").filter { it.getLong("ID") >= 10000 }
        // The user's own side is 2 in each upload, and the other side is the object ID matched to
        // the number; for example 200 is the address that opened with sourceID 200 above.
        assertEquals(listOf("Incoming +43 7229 61234 200 2", "Outgoing +43 664 1234567 2 202", "Missed +43 676 9876543 222 2"),
            calls.map { "${it["CallType"]} ${it["PhoneNumber"]} ${it["Caller"]} ${it["Receiver"]}" })
    }
}
