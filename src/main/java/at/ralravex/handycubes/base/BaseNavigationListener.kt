/*
 * Handles item selections from the app's navigation drawer for a Base activity by switching on the
 * item id. Each branch does one of three things: it opens another activity with an Intent, it
 * stores a start-app preference and confirms it in a snackbar, or it builds an AlertDialog and
 * wires its views to small listener classes. The email_* branches finish the current activity
 * before opening a folder screen. The later mail branches instead build a Search, place it in
 * InstanceHolder under "search", and then open MessageActivity with a title extra.
 */
package at.ralravex.handycubes.base

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.net.TrafficStats
import android.os.Build
import android.support.constraint.ConstraintLayout
import android.support.design.widget.NavigationView
import android.support.v4.content.ContextCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import at.ralravex.handycubes.R
import at.ralravex.handycubes.callingService.ForgroundService
import at.ralravex.handycubes.contact.ActivityContactSearch
import at.ralravex.handycubes.contact.CallHistory
import at.ralravex.handycubes.email.Draft
import at.ralravex.handycubes.email.Inbox
import at.ralravex.handycubes.email.InstanceHolder
import at.ralravex.handycubes.email.InternalInbox
import at.ralravex.handycubes.email.Sent
import at.ralravex.handycubes.email2.MessageActivity
import at.ralravex.handycubes.signature.SignatureActivity
import at.ralravex.handycubes.utils.SyncDialogAdapter
import at.ralravex.handycubes.utils.snackToast
import at.ralravex.handycubes.utils.storeSharedPreferences
import at.ralravex.handycubes.utils.toast

import kotlin.collections.arrayListOf
import kotlin.collections.listOf

import kotlin.jvm.internal.Ref

import org.jetbrains.anko.alert

/**
 * base supplies the context for intents and dialogs, the drawer and navigation views, and the
 * stordata preferences read by the compress dialog.
 */
class BaseStartListener(val base: Base) : NavigationView.OnNavigationItemSelectedListener {

  /**
   * Every branch returns true, the else branch included, so any tapped item counts as handled and
   * NavigationView shows it as selected.
   */
  override fun onNavigationItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      R.id.OpenTask -> {
        base.findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
        // The drawer is closed first so the dialog is not shown over an open drawer.
        val alert = AlertDialog.Builder(base)
        alert.setView(R.layout.opentask_recycler)
        alert.setPositiveButton("OK", DismissDialogListener)
        val dlg = alert.create()
        dlg.show()
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(Color.rgb(0, 157, 220))
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE)
        // The dialog's views are looked up only after show(), because the layout passed to setView
        // is inflated when the dialog is shown. The layout manager is set before the adapter so
        // that SyncDialogAdapter binds into a list that can already lay out its rows.
        dlg.findViewById<RecyclerView>(R.id.dialog_recycler).layoutManager = LinearLayoutManager(base)
        dlg.findViewById<RecyclerView>(R.id.dialog_recycler).adapter = SyncDialogAdapter(base)
        // The list's refresh timer ends with the dialog.
        dlg.setOnDismissListener { (dlg.findViewById<RecyclerView>(R.id.dialog_recycler).adapter as SyncDialogAdapter).timer.cancel() }
        true
      }
      R.id.address_search -> {
        val addressIntent = Intent(base, ActivityContactSearch::class.java)
        ContextCompat.startActivity(base, addressIntent, null)
        true
      }
      R.id.last_calls -> {
        val addressIntent = Intent(base, CallHistory::class.java)
        ContextCompat.startActivity(base, addressIntent, null)
        true
      }
      R.id.forgroundService -> {
        val serviceIntent = Intent(base, ForgroundService::class.java)
        // The toast text depends on whether ForgroundService.instance is null right after
        // toggleService returns.
        ForgroundService.toggleService(base, serviceIntent)
        if (ForgroundService.instance == null) base.toast("Service gestartet")
        else base.toast("Service gestoppt")
        true
      }
      R.id.QC -> {
        // QC, default_diary and default_mail all write the same key, "StartApp", each with a
        // different value, so the last of them chosen is the one stored.
        storeSharedPreferences(base, base.stordata, "StartApp", "StatusReport")
        snackToast("StatusReport als Startapp festgelegt", base.findViewById<ConstraintLayout>(R.id.inflateableView))
        true
      }
      R.id.action_compress -> {
        base.findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
        val alert = AlertDialog.Builder(base)
        alert.setView(R.layout.compress_dialog)
        val dlg = alert.create()
        dlg.show()
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(Color.rgb(0, 157, 220))
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE)

        // The bar spans 0..100, and its start position is the stored "compressValue", or 80 if
        // nothing is stored. For example, a stored 65 places the thumb at 65 and the label reads
        // 65%.
        dlg.findViewById<SeekBar>(R.id.seekBar).max = 100
        dlg.findViewById<SeekBar>(R.id.seekBar).progress = base.stordata.getInt("compressValue", 80)
        dlg.findViewById<TextView>(R.id.textView2).text = "BildQualität nach dem Komprimieren\n  ${base.stordata.getInt("compressValue", 80)}%"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          // SeekBar.min exists only from API 26, so older devices keep the default minimum of 0.
          dlg.findViewById<SeekBar>(R.id.seekBar).min = 0
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          // From API 24 the value is set again with animate = false, so the thumb appears at the
          // stored position without sliding there. The label is rewritten with the same value.
          dlg.findViewById<SeekBar>(R.id.seekBar).setProgress(base.stordata.getInt("compressValue", 80), false)
          dlg.findViewById<TextView>(R.id.textView2).text = "BildQualität nach dem Komprimieren\n  ${base.stordata.getInt("compressValue", 80)}%"
        }

        // The listener is attached only after the initial progress is set, so setting that value
        // does not reach CompressValueListener.
        dlg.findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(CompressValueListener(this, dlg))

        dlg.findViewById<Button>(R.id.button).setOnClickListener(CloseDialogClickListener(dlg))
        true
      }

      R.id.default_diary -> {
        storeSharedPreferences(base, base.stordata, "StartApp", "Bautagebuch")
        snackToast("Bautagebuch als Startapp festgelegt", base.findViewById<ConstraintLayout>(R.id.inflateableView))
        true
      }
      R.id.default_mail -> {
        storeSharedPreferences(base, base.stordata, "StartApp", "Email")
        snackToast("Email als Startapp festgelegt", base.findViewById<ConstraintLayout>(R.id.inflateableView))
        true
      }
      R.id.action_about -> {
        base.findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
        val alert = AlertDialog.Builder(base)
        alert.setView(R.layout.about_dialog)
        val dlg = alert.create()
        dlg.show()
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(Color.rgb(0, 157, 220))
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE)
        dlg.findViewById<TextView>(R.id.about_version).text = "Version 0.9696"
        dlg.findViewById<Button>(R.id.dialog_ok).setOnClickListener(CloseDialogClickListener(dlg))
        // Several of these listeners receive this listener object rather than base, so they can
        // reach base through it.
        dlg.findViewById<Button>(R.id.updates).setOnClickListener(OpenDocumentListener(this, dlg))
        dlg.findViewById<Button>(R.id.remotelog).setOnClickListener(CustomerLogListener(this, dlg))
        dlg.findViewById<Button>(R.id.clearData).setOnClickListener(ClearAllDataListener(this))
        dlg.findViewById<Button>(R.id.exportDB).setOnClickListener(ExportDbClickListener(base))
        // tap counter shared by the logo's click and long-click listeners
        val clicked = Ref.IntRef()
        clicked.element = 0
        dlg.findViewById<ImageView>(R.id.imageView).setOnClickListener(CountClickListener(clicked))
        dlg.findViewById<ImageView>(R.id.imageView).setOnLongClickListener(UnlockLongClickListener(clicked, dlg))
        dlg.findViewById<Button>(R.id.infoVideo).setOnClickListener(VideoClickListener(base))

        true
      }
      R.id.action_signoff -> {
        base.alert("""Möchten sie sich wirklich abmelden?""".trimMargin(), init = ExitWarningDialog(this)).show()
        true
      }
      R.id.action_sign -> {
        val addressIntent = Intent(base, SignatureActivity::class.java)
        ContextCompat.startActivity(base, addressIntent, null)
        true
      }
      R.id.action_datausage -> {
        // TrafficStats totals count bytes for the whole device since boot, not just this app.
        // Integer division truncates them: 2,999,999 bytes gives 2 MB. If the counters are
        // unsupported, -1 divides to 0.
        val sent = TrafficStats.getTotalTxBytes() / 1000 / 1000

        val received = TrafficStats.getTotalRxBytes() / 1000 / 1000
        base.alert("""Gesendet: $sent MB
Empfangen: $received MB""", init = DataUsageDialog).show()
        true
      }
      R.id.email_cubes -> {
        // The clicked item is marked as checked before the activity finishes. The same id is also
        // passed as "checkedItem" so the new screen receives which entry was chosen.
        base.findViewById<NavigationView>(R.id.nav_view_menu).setCheckedItem(R.id.email_cubes)

        // finish() only schedules this activity to close, so base can still be used as the context
        // for the Intent and for startActivity just below.
        base.finish()
        var intent = Intent(base, InternalInbox::class.java)
        intent.putExtra("checkedItem", R.id.email_cubes)
        base.startActivity(intent)
        true
      }
      R.id.email_inbox -> {
        base.findViewById<NavigationView>(R.id.nav_view_menu).setCheckedItem(R.id.email_inbox)
        base.finish()
        var intent = Intent(base, Inbox::class.java)
        intent.putExtra("checkedItem", R.id.email_inbox)
        base.startActivity(intent)
        true
      }
      R.id.email_drafts -> {
        base.findViewById<NavigationView>(R.id.nav_view_menu).setCheckedItem(R.id.email_drafts)
        base.finish()
        var intent = Intent(base, Draft::class.java)
        intent.putExtra("checkedItem", R.id.email_drafts)
        base.startActivity(intent)
        true
      }
      R.id.email_sent -> {
        base.findViewById<NavigationView>(R.id.nav_view_menu).setCheckedItem(R.id.email_sent)
        base.finish()
        var intent = Intent(base, Sent::class.java)
        intent.putExtra("checkedItem", R.id.email_sent)
        base.startActivity(intent)
        true
      }


      R.id.inbox -> {
        base.findViewById<NavigationView>(R.id.nav_view_menu).setCheckedItem(R.id.inbox)
        // The Search names a server query and its result type, and each Parameter adds one filter
        // by name. Unlike the email_* branches, these branches do not finish base.
        val search = Search()
        search.queryFullName = "RalraVex.Data.EMail.EMailFolderQuery"
        search.resultType = "RalraVex.Data.EMail.EMailMessage"
        search.parameters.add(Search.Parameter("FolderID", Session.inboxid))
        // The search is stored before MessageActivity starts. All six of these branches use the
        // same key, "search", with only the title extra telling the screens apart.
        InstanceHolder.addObjectForKey(search, "search")
        val intent = Intent(base, MessageActivity::class.java)
        intent.putExtra("title", "Posteingang")
        base.startActivity(intent)
        true
      }
      R.id.sent -> {
        base.findViewById<NavigationView>(R.id.nav_view_menu).setCheckedItem(R.id.sent)
        val search = Search()
        search.queryFullName = "RalraVex.Data.EMail.EMailMessageQuery"
        search.resultType = "RalraVex.Data.EMail.EMailMessage"
        // Sent messages are selected by two status values, restricted to the current user and
        // ordered newest first by SentTime.
        search.parameters.add(Search.Parameter("MessageStatuse", arrayOf(1, 3)))
        search.parameters.add(Search.Parameter("UserCreatedID", Session.userId))
        search.parameters.add(Search.Parameter("OrderBy", "SentTime desc"))
        InstanceHolder.addObjectForKey(search, "search")
        val intent = Intent(base, MessageActivity::class.java)
        intent.putExtra("title", "Gesendete")
        base.startActivity(intent)
        true
      }
      R.id.drafts -> {
        base.findViewById<NavigationView>(R.id.nav_view_menu).setCheckedItem(R.id.drafts)
        val search = Search()
        search.queryFullName = "RalraVex.Data.EMail.EMailMessageQuery"
        search.resultType = "RalraVex.Data.EMail.EMailMessage"
        // Drafts are status 0 with transfer status 0, are not templates, and belong to the current
        // user.
        search.parameters.add(Search.Parameter("MessageStatus", 0))
        search.parameters.add(Search.Parameter("TransferStatus", 0))
        search.parameters.add(Search.Parameter("IsTemplate", false))
        search.parameters.add(Search.Parameter("UserCreatedID", Session.userId))
        InstanceHolder.addObjectForKey(search, "search")
        val intent = Intent(base, MessageActivity::class.java)
        intent.putExtra("title", "Entwürfe")
        base.startActivity(intent)
        true
      }
      R.id.received -> {
        base.findViewById<NavigationView>(R.id.nav_view_menu).setCheckedItem(R.id.received)
        val search = Search()
        search.queryFullName = "RalraVex.Data.EMail.EMailMessageQuery"
        search.resultType = "RalraVex.Data.EMail.EMailMessage"
        // The received view filters by the session's mail accounts, statuses 2 and 3, and spam
        // statuses 0 and 2, newest first by ReceivedTime.
        search.parameters.add(Search.Parameter("EMailAccountIDs", Session.emailaccountids))
        search.parameters.add(Search.Parameter("MessageStatuse", arrayOf(2, 3)))
        search.parameters.add(Search.Parameter("OrderBy", "ReceivedTime desc"))
        search.parameters.add(Search.Parameter("SpamStatuse", arrayListOf(0, 2)))
        InstanceHolder.addObjectForKey(search, "search")
        val intent = Intent(base, MessageActivity::class.java)
        intent.putExtra("title", "Empfangene")
        base.startActivity(intent)
        true
      }
      R.id.outbox -> {

        base.findViewById<NavigationView>(R.id.nav_view_menu).setCheckedItem(R.id.outbox)
        val search = Search()
        search.queryFullName = "RalraVex.Data.EMail.EMailMessageQuery"
        search.resultType = "RalraVex.Data.EMail.EMailMessage"
        // The outbox uses the same spam filter as the received view, plus transfer statuses 1, 2
        // and 4 across the session's accounts.
        search.parameters.add(Search.Parameter("SpamStatuse", arrayListOf(0, 2)))
        search.parameters.add(Search.Parameter("TransferStatuse", arrayListOf(1, 2, 4)))
        search.parameters.add(Search.Parameter("EMailAccountIDs", Session.emailaccountids))
        InstanceHolder.addObjectForKey(search, "search")
        val intent = Intent(base, MessageActivity::class.java)
        intent.putExtra("title", "Postausgang")
        base.startActivity(intent)
        true
      }
      R.id.internalinbox -> {
        base.findViewById<NavigationView>(R.id.nav_view_menu).setCheckedItem(R.id.internalinbox)
        val search = Search()
        search.queryFullName = "RalraVex.Data.Base.CubesMessageQuery"
        search.resultType = "RalraVex.Data.Base.CubesMessage"
        // The internal inbox queries a different message type and passes the current user id
        // wrapped in a single-element list.
        search.parameters.add(Search.Parameter("UserIDs", listOf(Session.userId)))
        InstanceHolder.addObjectForKey(search, "search")
        val intent = Intent(base, MessageActivity::class.java)
        intent.putExtra("title", "Interner Posteingang")
        base.startActivity(intent)
        true
      }
      else -> true
    }
  }
}
