/*
 * Shows a list of ContactInfo entries as rows with a label line and a value line, and gives each
 * row a tap action chosen by its contactInfoTypeValue. Values 5 and 1 open the same dialog with
 * call, SMS and save buttons. Value 2 prepares an email and starts the Build screen, and value 3
 * turns web addresses in the value into links. Saving is split between this adapter and
 * ActivityAddress. The adapter stores a closure in pendingSave and requests WRITE_CONTACTS. The
 * closure then loads the contact off the UI thread and saves it on the UI thread.
 */
package at.ralravex.handycubes.contact

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v4.content.PermissionChecker
import android.support.v7.widget.RecyclerView
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import at.ralravex.handycubes.R
import at.ralravex.handycubes.email.Build
import at.ralravex.handycubes.email.EmailAddressObject
import at.ralravex.handycubes.email.EmailObject
import at.ralravex.handycubes.email.InstanceHolder
import at.ralravex.handycubes.utils.requestPermission
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * ctx must be an ActivityAddress, because the call and save actions cast it, or the cast throws
 * ClassCastException.
 */
class ContactInfoRecycler(val ctx: Context, val items: List<ContactInfo>, val phoneCallObjekt: PhoneCallObjekt) : RecyclerView.Adapter<ContactInfoRecycler.ViewHolder>() {

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
		// attachToRoot is false because RecyclerView adds the row view to the list itself.
		val v = LayoutInflater.from(parent.context)
				.inflate(R.layout.textview_with_description, parent, false)
		return ViewHolder(v)
	}

	override fun getItemCount(): Int = items.size

	override fun onBindViewHolder(holder: ViewHolder, position: Int) {

		val item = items[position] //Item to be displayed

		// Rows are reused, so background and padding are reset on every bind instead of keeping
		// values from an earlier item.
		holder.itemView.setBackground(null)
		holder.desc.setText(items[position].label)
		if (item.description.length > 0) {
			// For example, label "Mobil" with description "privat" shows "Mobil (privat)". An
			// empty description leaves the label alone, without empty brackets.
			holder.desc.setText(holder.desc.getText().toString() + " (" + item.description + ')')
		}

		holder.text.setText(items[position].value)

		//On Click listeners depending on the cantact info type
		run {
			val contactInfoTypeValue = item.contactInfoTypeValue
			// Types 5 and 1 run identical dialog code, so a change to one branch has to be copied
			// to the other.
			if (contactInfoTypeValue == 5) {
				holder.itemView.setOnClickListener(object : View.OnClickListener {
					override fun onClick(it: View) {
						val alert = AlertDialog.Builder(ctx)
						alert.setView(R.layout.call_sms_dialog)
						val dialog = alert.create()
						// The lookups below come after show() because the dialog content built
						// from setView is only available once the dialog has been shown.
						dialog.show()

						// Make Button for Call dialog and give it callback/onclick listener
						val docall = dialog.findViewById<View>(R.id.docall)
						// Each of the docall, smssend and savelocal sections has its own
						// menu_button, so every lookup first finds the section container and then
						// the button inside it.
						val docall_button = docall.findViewById<Button>(R.id.menu_button)
						docall_button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.call_blue, 0, 0)
						dialog.findViewById<View>(R.id.docall).findViewById<Button>(R.id.menu_button).setText("Anruf")
						dialog.findViewById<View>(R.id.docall).findViewById<Button>(R.id.menu_button).setOnClickListener(object : View.OnClickListener {
							override fun onClick(it: View) {
								// The number is read from the row's displayed text at click time
								// and written into the phoneCallObjekt that all rows share.
								phoneCallObjekt.PhoneNumber = holder.text.text.toString()
								(ctx as ActivityAddress).checkPhoneCallPermission(ctx)
								// The call starts straight after the permission check, in the same
								// click.
								phoneCallObjekt.doPhoneCall(ctx)
								dialog.dismiss()
							}
						})

						// Make Button for "Sms senden" dialog and give it callback/onclick listener
						dialog.findViewById<View>(R.id.smssend).findViewById<Button>(R.id.menu_button).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sms_blue, 0, 0)
						dialog.findViewById<View>(R.id.smssend).findViewById<Button>(R.id.menu_button).setText("SMS")
						dialog.findViewById<View>(R.id.smssend).findViewById<Button>(R.id.menu_button).setOnClickListener(object : View.OnClickListener {
							override fun onClick(it: View) {
								// SMS uses a fresh PhoneCallObjekt, so the shared one used for
								// calls is not touched.
								val sms = PhoneCallObjekt()
								sms.PhoneNumber = holder.text.text.toString()
								sms.sendSMS(ctx)
								dialog.dismiss()
							}
						})

						// Make Button for "Speichere Kontakt" dialog and give it callback/onclick listener
						dialog.findViewById<View>(R.id.savelocal).findViewById<Button>(R.id.menu_button).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.contact_add_blue, 0, 0)
						dialog.findViewById<View>(R.id.savelocal).findViewById<Button>(R.id.menu_button).setText("Speichern")
						dialog.findViewById<View>(R.id.savelocal).findViewById<Button>(R.id.menu_button).setOnClickListener(object : View.OnClickListener {
							override fun onClick(it: View) {

								//Save local
								// The save waits for WRITE_CONTACTS: asked for here, it runs when the
								// grant reaches ActivityAddress. The dialog stays open afterwards.
								(ctx as ActivityAddress).pendingSave = {
									// getContact asks the server, so it runs off the UI thread.
									GlobalScope.launch {
										val temp = item.getContact(ctx)
										// localSave is posted back to the UI thread, because the
										// coroutine runs on a background dispatcher.
										ctx.runOnUiThread { temp.localSave(ctx) }
									}
								}
								ctx.requestPermission(ctx, Manifest.permission.WRITE_CONTACTS)
								// If the permission was already granted, no grant result will
								// arrive to run the save, so the closure is run here directly.
								if (PermissionChecker.checkSelfPermission(ctx, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) ctx.pendingSave()

							}
						})
					}

				})
			} else if (contactInfoTypeValue == 2) {
				holder.itemView.setOnClickListener(object : View.OnClickListener {
					override fun onClick(it: View) {
						// A new EmailObject is made with the tapped address as its only To
						// recipient, and the row label as the address name.
						val email = EmailObject()
						email.recipients.add(EmailAddressObject.create(item.label, holder.text.text.toString(), EmailAddressObject.eAddressType.To))
						// The email reaches the Build screen through InstanceHolder under the key
						// "Email", not through the intent.
						InstanceHolder.addObjectForKey(email, "Email")
						val intent = Intent(ctx, Build::class.java)
						// The intent carries no extras and no options bundle.
						ContextCompat.startActivity(ctx, intent, null)
					}
				})

			} else if (contactInfoTypeValue == 1) {
				// This branch is the same dialog as type 5, with call, SMS and save buttons.
				holder.itemView.setOnClickListener(object : View.OnClickListener {
					override fun onClick(it: View) {
						val alert = AlertDialog.Builder(ctx)
						alert.setView(R.layout.call_sms_dialog)
						val dialog = alert.create()
						dialog.show()

						// Make Button for Call dialog and give it callback/onclick listener
						val docall = dialog.findViewById<View>(R.id.docall)
						val docall_button = docall.findViewById<Button>(R.id.menu_button)
						docall_button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.call_blue, 0, 0)
						dialog.findViewById<View>(R.id.docall).findViewById<Button>(R.id.menu_button).setText("Anruf")
						dialog.findViewById<View>(R.id.docall).findViewById<Button>(R.id.menu_button).setOnClickListener(object : View.OnClickListener {
							override fun onClick(it: View) {
								phoneCallObjekt.PhoneNumber = holder.text.text.toString()
								(ctx as ActivityAddress).checkPhoneCallPermission(ctx)
								phoneCallObjekt.doPhoneCall(ctx)
								dialog.dismiss()
							}
						})

						// Make Button for "Sms senden" dialog and give it callback/onclick listener
						dialog.findViewById<View>(R.id.smssend).findViewById<Button>(R.id.menu_button).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sms_blue, 0, 0)
						dialog.findViewById<View>(R.id.smssend).findViewById<Button>(R.id.menu_button).setText("SMS")
						dialog.findViewById<View>(R.id.smssend).findViewById<Button>(R.id.menu_button).setOnClickListener(object : View.OnClickListener {
							override fun onClick(it: View) {
								val sms = PhoneCallObjekt()
								sms.PhoneNumber = holder.text.text.toString()
								sms.sendSMS(ctx)
								dialog.dismiss()
							}
						})

						// Make Button for "Speichere Kontakt" dialog and give it callback/onclick listener
						dialog.findViewById<View>(R.id.savelocal).findViewById<Button>(R.id.menu_button).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.contact_add_blue, 0, 0)
						dialog.findViewById<View>(R.id.savelocal).findViewById<Button>(R.id.menu_button).setText("Speichern")
						dialog.findViewById<View>(R.id.savelocal).findViewById<Button>(R.id.menu_button).setOnClickListener(object : View.OnClickListener {
							override fun onClick(it: View) {

								//Save local
								(ctx as ActivityAddress).pendingSave = {
									GlobalScope.launch {
										// Same deferred save as in the type 5 branch: it waits for
										// WRITE_CONTACTS, then getContact runs off the UI thread
										// and localSave runs on it.
										val temp = item.getContact(ctx)
										ctx.runOnUiThread { temp.localSave(ctx) }
									}
								}
								ctx.requestPermission(ctx, Manifest.permission.WRITE_CONTACTS)
								if (PermissionChecker.checkSelfPermission(ctx, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) ctx.pendingSave()

							}
						})
					}

				})
			} else if (contactInfoTypeValue == 3) {
				// Linkify scans the value text for web URLs and replaces them with clickable
				// spans, so this branch needs no row click listener.
				Linkify.addLinks(holder.text, Linkify.WEB_URLS)
				holder.text.setLinksClickable(true)
			}
		}

		// setPadding takes raw pixels, so this is 8 px on each side, not 8 dp.
		holder.itemView.setPadding(8, 8, 8, 8)
	}

	/**
	 * Holds the three views found once per inflated row, so onBindViewHolder does not search the
	 * layout on every bind.
	 */
	class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		val desc: TextView = itemView.findViewById(R.id.desc)
		val text: TextView = itemView.findViewById(R.id.textviewtext)
		val layout: ConstraintLayout = itemView.findViewById(R.id.layout)

	}
}
