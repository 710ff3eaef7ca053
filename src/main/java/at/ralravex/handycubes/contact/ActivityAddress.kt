/*
 * Shows one contact's details screen. It reads a Contact from InstanceHolder under "contact" and
 * fills in the photo and the name. It splits contactInfos by type value into phone (1 or 5), email
 * (2) and web (3) RecyclerViews, and builds an address row whose dialog can copy, text or mail the
 * address. A background coroutine fetches the connected object types for the contact's ID through
 * Khttp.cubeAction and binds them on the UI thread. Phone calls go through one shared
 * PhoneCallObjekt: checkPhoneCallPermission asks for CALL_PHONE under request code 1101, and
 * onRequestPermissionsResult places the call once it is granted.
 */
package at.ralravex.handycubes.contact

import android.Manifest
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.PermissionChecker
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import at.ralravex.handycubes.R
import at.ralravex.handycubes.base.Base
import at.ralravex.handycubes.base.ConnectedObjectType
import at.ralravex.handycubes.base.CubeActionObject
import at.ralravex.handycubes.base.RemoteLog
import at.ralravex.handycubes.base.RightDrawerAdapter
import at.ralravex.handycubes.Khttp
import at.ralravex.handycubes.email.EmailObject
import at.ralravex.handycubes.email.InstanceHolder
import at.ralravex.handycubes.utils.decodeToBitmap
import at.ralravex.handycubes.utils.toast
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import net.cachapa.expandablelayout.ExpandableLayout

class ActivityAddress : Base() {
    /**
     * Starts as an empty Contact and is replaced in onCreate only when InstanceHolder holds a
     * "contact" entry; otherwise the screen renders the empty contact's defaults.
     */
    var contact = Contact()
    /**
     * The same instance goes to all three ContactInfoRecycler adapters and to the 1101 permission
     * branch, so the call placed after a grant uses the object the adapters were given.
     */
    var phoneCallObjekt = PhoneCallObjekt()
    /** The save to the phone book that the last save tap asked for; it runs once WRITE_CONTACTS is granted. */
    var pendingSave: () -> Unit = {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val inflater = LayoutInflater.from(this)
        // The activity layout is inflated into the inflateableView container of the window's root
        // view; every findViewById below depends on this having happened first.
        inflater.inflate(R.layout.activity_address,window.decorView.rootView.findViewById(R.id.inflateableView) as ConstraintLayout)

        if(InstanceHolder.hasObject("contact"))
            contact = InstanceHolder.getObjectForKey("contact") as Contact

        val cardView: CardView = findViewById<View>(R.id.cardView1) as CardView
        val radius = 50.0f
        cardView.setRadius(radius)


        try {
            // An empty photo skips decoding; any decode failure is only logged remotely, and the
            // image view keeps whatever the layout gives it.
            if (contact.photoAsByteArray.length > 0) {
                (findViewById<View>(R.id.Image) as ImageView).setImageBitmap(decodeToBitmap(this,contact.photoAsByteArray))
            }
        } catch (e: Exception) {
            RemoteLog.error(this,"ActivityAddress.setImage","can't set ImageResource",e)
        }
        (findViewById<View>(R.id.Name) as TextView).text = contact.label

        /*
         Telefon
         */
        val horizontalDecoration = ItemOffsetDecoration(this, R.dimen.recycler_padding)
        (findViewById<View>(R.id.Phone) as RecyclerView).layoutManager = LinearLayoutManager(this)
        (findViewById<View>(R.id.Phone) as RecyclerView).addItemDecoration(horizontalDecoration)
        // For example, a contact with infos of types 1, 2 and 5 gets two rows here and one in the
        // email list; types other than 1, 2, 3 and 5 appear in none of the three lists.
        val rvContactsPhone = contact.contactInfos.filter { it.contactInfoTypeValue == 1 || it.contactInfoTypeValue == 5 }

        (findViewById<View>(R.id.Phone) as RecyclerView).adapter = ContactInfoRecycler(this, rvContactsPhone,phoneCallObjekt)
        if(rvContactsPhone.isEmpty()){
            // INVISIBLE hides the divider and the list but keeps their space in the layout, unlike
            // GONE.
            findViewById<View>(R.id.div1).visibility = View.INVISIBLE
            findViewById<RecyclerView>(R.id.Phone).visibility = View.INVISIBLE
        }
        /*
         Email
         */
        (findViewById<View>(R.id.Email) as RecyclerView).layoutManager = LinearLayoutManager(this)
        (findViewById<View>(R.id.Email) as RecyclerView).addItemDecoration(horizontalDecoration)
        val rvContactsEmail = contact.contactInfos.filter { it.contactInfoTypeValue == 2 }

        (findViewById<View>(R.id.Email) as RecyclerView).adapter = ContactInfoRecycler(this, rvContactsEmail,phoneCallObjekt)
        // Same hiding rule as for phones: no type-2 infos hides div2 and the email list.
        if(rvContactsEmail.isEmpty()){
            findViewById<View>(R.id.div2).visibility = View.INVISIBLE
            findViewById<RecyclerView>(R.id.Email).visibility = View.INVISIBLE
        }
        /*
         Web
         */
        (findViewById<View>(R.id.Web) as RecyclerView).layoutManager = LinearLayoutManager(this)
        (findViewById<View>(R.id.Web) as RecyclerView).addItemDecoration(horizontalDecoration)
        val rvContactsWeb = contact.contactInfos.filter { it.contactInfoTypeValue == 3 }

        (findViewById<View>(R.id.Web) as RecyclerView).adapter = ContactInfoRecycler(this, rvContactsWeb,phoneCallObjekt)
        // No type-3 infos hides div3 and the web list.
        if(rvContactsWeb.isEmpty()){
            findViewById<View>(R.id.div3).visibility = View.INVISIBLE
            findViewById<RecyclerView>(R.id.Web).visibility = View.INVISIBLE
        }
        /*
         Address
         */
        if(contact.street.length > 0) {
            // The address row is expanded and given a plain background only when a street exists.
            findViewById<View>(R.id.Address).findViewById<ExpandableLayout>(R.id.ExpandableLayout).expand()
            findViewById<View>(R.id.Address).findViewById<ConstraintLayout>(R.id.layout).background = null
            findViewById<View>(R.id.Address).findViewById<TextView>(R.id.desc).text = "Addresse"
            // For example, street "Main St 1", zip "1010" and city "Town" give "Main St 1,\n1010
            // Town".
            findViewById<View>(R.id.Address).findViewById<TextView>(R.id.textviewtext).text = "${contact.street},\n${contact.zipCode} ${contact.cityLabel}"
            findViewById<View>(R.id.Address).setOnClickListener {
                val alert = AlertDialog.Builder(this)
                alert.setView(R.layout.address_choose_dialog)
                val dialog = alert.create()
                dialog.show()
                // Built at click time from the label plus the displayed address text; the SMS and
                // mail actions send this, while Kopieren copies the address text alone, without
                // the label.
                val addressText = "Adresse:\n\n${contact.label}\n${findViewById<View>(R.id.Address).findViewById<TextView>(R.id.textviewtext).text}"

                // The dialog's buttons are looked up only after show(), once the dialog's content
                // view has been created.
                dialog.findViewById<View>(R.id.copy).findViewById<Button>(R.id.menu_button).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.copy_gray, 0, 0)
                dialog.findViewById<View>(R.id.copy).findViewById<Button>(R.id.menu_button).text = "Kopieren"
                dialog.findViewById<View>(R.id.copy).findViewById<Button>(R.id.menu_button).setOnClickListener {
                    try {
                        val cbm: ClipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // Any exception from the clipboard service shows the failure toast
                        // instead, and the dialog is dismissed in both cases.
                        cbm.setPrimaryClip(ClipData.newPlainText("", findViewById<View>(R.id.Address).findViewById<TextView>(R.id.textviewtext).text.toString()))
                        toast(this,"Wurde in die Zwischenablage kopiert!")
                    }catch (e: Exception){
                        toast(this,"Konnte nicht kopiert werden!")
                    }
                    dialog.dismiss()
                }

                dialog.findViewById<View>(R.id.sms).findViewById<Button>(R.id.menu_button).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.email_gray, 0, 0)
                dialog.findViewById<View>(R.id.sms).findViewById<Button>(R.id.menu_button).text = "Sms"
                dialog.findViewById<View>(R.id.sms).findViewById<Button>(R.id.menu_button).setOnClickListener {
                    // "smsto:" names no recipient, so the messaging app opens with only the body
                    // filled in, and the user picks who gets it.
                    val sendTo = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"))
                    sendTo.putExtra("sms_body", addressText)
                    ContextCompat.startActivity(this, sendTo, null)
                    dialog.dismiss()
                }

                dialog.findViewById<View>(R.id.mail).findViewById<Button>(R.id.menu_button).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.email_gray, 0, 0)
                dialog.findViewById<View>(R.id.mail).findViewById<Button>(R.id.menu_button).text = "E-Mail"
                dialog.findViewById<View>(R.id.mail).findViewById<Button>(R.id.menu_button).setOnClickListener {
                    val email = EmailObject()
                    email.bodyText = addressText
                    // The mail body reaches the email Build activity through InstanceHolder under
                    // "Email", not through intent extras, so it must be stored before that
                    // activity starts.
                    InstanceHolder.addObjectForKey(email,"Email")
                    val intent = Intent(this, at.ralravex.handycubes.email.Build::class.java)
                    ContextCompat.startActivity(this, intent, null)
                    dialog.dismiss()
                }
            }
        }else{
            // Without a street only div4 is hidden; the Address row itself stays as the layout
            // defines it.
            findViewById<View>(R.id.div4).visibility = View.INVISIBLE
        }
        /*
         ********************************************************************************
         *                              ConnectedObjectTypes
         ********************************************************************************
         */
        GlobalScope.async {
            // The request names the server action and passes the contact's ID as its single
            // parameter.
            val getConnectedObjectTypes = CubeActionObject()
            getConnectedObjectTypes.name = "RalraVex.Data.Base.Actions.GetConnectedObjectTypes"
            getConnectedObjectTypes.parameters.add(CubeActionObject.Parameter("ID", contact.ID))

            // The network call and parsing run inside the coroutine, off the main thread; the
            // recycler is touched only inside runOnUiThread, because views may be changed only on
            // the UI thread.
            val cot = ConnectedObjectType.parseJson(Khttp.cubeAction(this@ActivityAddress, getConnectedObjectTypes))
            runOnUiThread {
                (findViewById<View>(R.id.connectedObjectsRecycler) as RecyclerView).layoutManager = LinearLayoutManager(this@ActivityAddress)
                (findViewById<RecyclerView>(R.id.connectedObjectsRecycler)).adapter = RightDrawerAdapter(this@ActivityAddress, cot, contact.ID)

            }
        }
    }

    /**
     * Asks only when CALL_PHONE is denied; if it is already granted nothing happens here and no
     * result callback follows, so the caller has to place the call itself in that case.
     */
    fun checkPhoneCallPermission(ctx: Context) {
        if(PermissionChecker.checkSelfPermission(ctx,Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED){
            // 1101 must match the branch in onRequestPermissionsResult that places the pending
            // call.
            ActivityCompat.requestPermissions(this,Array(1){ Manifest.permission.CALL_PHONE },1101)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // An empty grantResults, which the system delivers when a request is cancelled, is treated
        // as not granted in both branches.
        when(requestCode){
            // Request code 1 is the one requestPermission asks with, here for WRITE_CONTACTS.
            1 -> if(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) pendingSave()
            // On a grant the call is placed on the shared phoneCallObjekt; on denial the user is
            // told in German that the permission must be allowed before a call can start.
            1101 -> {
                if(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    phoneCallObjekt.doPhoneCall(this)
                } else {
                    runOnUiThread {
                        toast(this, "Sie müssen die Berechtigung erlauben um einen Anruf zu starten!")
                    }
                }
            }
        }
    }
}
