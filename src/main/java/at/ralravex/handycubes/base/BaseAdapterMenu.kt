/*
 * Builds the main menu as a RecyclerView list of fixed entries, each shown as a button with a gray
 * or blue icon. On bind, the entry that matches the current activity's class name is highlighted,
 * and for the two message entries the side NavigationView gets the matching submenu. A click
 * resets every bound button, highlights its own, and then launches another screen, opens a URL or
 * swaps the NavigationView menu in place. The companion's lastSelected is shared by every adapter
 * instance and is written after each click, so a later adapter can see the previous choice.
 */
package at.ralravex.handycubes.base

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.constraint.ConstraintLayout
import android.support.design.widget.NavigationView
import android.support.v4.content.ContextCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import at.ralravex.handycubes.Khttp
import at.ralravex.handycubes.R
import at.ralravex.handycubes.diary.project_overview
import at.ralravex.handycubes.statusReport.StatusReportSearch
import at.ralravex.handycubes.utils.MobileCubeClientApiHandler

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class BaseAdapterMenu(val activity: Activity, private val navigationView: NavigationView): RecyclerView.Adapter<BaseAdapterMenu.ViewHolder>(){



        companion object {
                var lastSelected: MenuEntry? = null
        }

        /**
         * The activity doubles as the context for launching intents, so started activities need no
         * new-task flag.
         */
        val ctx: Context = activity
        /**
         * The order added here is the display order; binding and the click handler match entries
         * by this exact name text, so renaming an entry breaks its branch.
         */
        val menu = mutableListOf<MenuEntry>()

        init {
                menu.add(MenuEntry("Bautagebuch",R.drawable.ic_constructiondiary_gray,R.drawable.ic_constructiondiary_blue,null))
                menu.add(MenuEntry("StatusReport",R.drawable.qc_logo,R.drawable.qc_logo_blue,null))
                menu.add(MenuEntry("Nachrichten",R.drawable.email_gray,R.drawable.email_blue,null))
                menu.add(MenuEntry("Nachrichten2.0",R.drawable.email_gray,R.drawable.email_blue,null))
                menu.add(MenuEntry("Addressen",R.drawable.contacts_gray,R.drawable.contacts_blue,null))
                menu.add(MenuEntry("Kalender",R.drawable.calender_gray,R.drawable.calender_blue,null))
                menu.add(MenuEntry("MobileCubes",R.drawable.cube_gray_icon,R.drawable.cube_gray_blue,null))
                menu.add(MenuEntry("Zeiterfassung",R.drawable.time_gray,R.drawable.time_blue,null))
                menu.add(MenuEntry("Einstellungen",R.drawable.settings_gray,R.drawable.settings_blue,null))
                // Starts with an empty side menu; binding or a click inflates the one that fits.
                navigationView.menu.clear()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.button_mainmenu, parent, false)
                return ViewHolder(view)
        }

        override fun getItemCount(): Int {
                return menu.size
        }

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
                val button = itemView.findViewById<Button>(R.id.menu_button)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                val entry = menu[position]
                holder.button.text = entry.name
                // Highlight the entry belonging to the currently shown activity
                val classname = activity.localClassName;
                // Matching is a case-insensitive substring test on the package-relative class
                // name; for example "email2.Inbox" does not contain "email.", so it skips the
                // Nachrichten branch and reaches the Nachrichten2.0 one.
                if(classname.contains("diary.project_overview",true) && entry.name == "Bautagebuch"){
                        holder.button.setCompoundDrawablesWithIntrinsicBounds(0,entry.selectedIcon,0,0)
                }else if(classname.contains("email.",true) && entry.name == "Nachrichten"){
                        holder.button.setCompoundDrawablesWithIntrinsicBounds(0,entry.selectedIcon,0,0)
                        navigationView.menu.clear()
                        navigationView.inflateMenu(R.menu.email)
                        // The checked item comes from the launching intent's "checkedItem" extra
                        // and defaults to the inbox item when the extra is absent.
                        navigationView.setCheckedItem(activity.intent.getIntExtra("checkedItem", R.id.email_inbox))
                }else if(classname.contains("email2.",true) && entry.name == "Nachrichten2.0"){
                        holder.button.setCompoundDrawablesWithIntrinsicBounds(0,entry.selectedIcon,0,0)
                        navigationView.menu.clear()
                        navigationView.inflateMenu(R.menu.messages)
                }else if(classname.contains("statusReport",true) && entry.name == "StatusReport"){
                        holder.button.setCompoundDrawablesWithIntrinsicBounds(0,entry.selectedIcon,0,0)
                }else if(classname.contains("ActivityChecklist",true) && entry.name == "Checklist"){
                        holder.button.setCompoundDrawablesWithIntrinsicBounds(0,entry.selectedIcon,0,0)
                }else {
                        // Every entry that matches no branch shows its normal icon, which also
                        // clears a highlight left on a recycled button.
                        holder.button.setCompoundDrawablesWithIntrinsicBounds(0,entry.icon,0,0)
                }
                // Kept so a click can reset every bound button; a recycled holder belongs only to its
                // latest entry.
                menu.filter { it.holder === holder }.forEach { it.holder = null }
                entry.holder = holder
                // The listener captures this entry and holder, so rebinding the holder replaces
                // the handler for its new entry.
                holder.button.setOnClickListener{
                        // Only entries currently bound to a holder are reset; entries without one
                        // have a null holder and are skipped.
                        for (e in menu){
                                e.holder?.button?.setCompoundDrawablesWithIntrinsicBounds(0,e.icon,0,0)
                        }
                        // The clicked button is highlighted after the reset loop so that the loop
                        // cannot undo it.
                        holder.button.setCompoundDrawablesWithIntrinsicBounds(0,entry.selectedIcon,0,0)

                        when(entry.name) {
                                "StatusReport" -> {
                                        // The current screen is finished before the status report
                                        // search is started.
                                        activity.finish()
                                        val intent = Intent(ctx, StatusReportSearch::class.java).apply { }
                                        ContextCompat.startActivity(ctx, intent, null)
                                }
                                "Bautagebuch" ->{
                                        // Skips relaunching when the last click was already this
                                        // entry and its screen is the one shown; null means the
                                        // first click since process start.
                                        if (lastSelected == null || !lastSelected!!.name.contains("Bautagebuch") || activity !is project_overview) {
                                                // Here the new screen starts before the current one
                                                // finishes.
                                                val intent = Intent(ctx, project_overview::class.java).apply { }
                                                ContextCompat.startActivity(ctx, intent, null)
                                                activity.finish()
                                        }
                                }
                                "Addressen" -> {
                                        // These menu branches stay on the current screen and only
                                        // replace the NavigationView items.
                                        navigationView.menu.clear()
                                        navigationView.inflateMenu(R.menu.address)
                                }
                                "Nachrichten2.0" -> {
                                    navigationView.menu.clear()
                                    navigationView.inflateMenu(R.menu.messages)
                                }
                                "Nachrichten" -> {
                                        navigationView.menu.clear()
                                        navigationView.inflateMenu(R.menu.email)
                                }
                                "MobileCubes" -> {
                                        // The string the handler returns is parsed as a URI and
                                        // passed to whatever app can view it.
                                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(MobileCubeClientApiHandler.getLogin(ctx)))
                                        ContextCompat.startActivity(ctx, intent, null)
                                }
                                "Zeiterfassung" -> {
                                        // The drawer is closed and the loading overlay is shown
                                        // before the background work begins.
                                        activity.findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
                                        val loading = activity.findViewById<ConstraintLayout>(R.id.loading)
                                        loading.visibility = View.VISIBLE
                                        // Loading runs on a background coroutine and the two calls
                                        // run in sequence; the overlay is hidden and the drawer
                                        // reopened on the UI thread only after both return.
                                        GlobalScope.async {
                                            Khttp.loadTimeStampEnumeration(ctx)
                                            TimeRecord.getOptions(ctx, navigationView)
                                            activity.runOnUiThread {
                                                val loading2 = activity.findViewById<ConstraintLayout>(R.id.loading)
                                                loading2.visibility = View.INVISIBLE
                                                activity.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(Gravity.LEFT)
                                            }
                                        }
                                }
                                "Kalender" ->{
                                        // Like MobileCubes, this opens the scheduler address
                                        // returned by the handler in an external viewer.
                                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(MobileCubeClientApiHandler.openScheduler(ctx)))
                                        ContextCompat.startActivity(ctx, intent, null)
                                }
                                "Einstellungen" -> {
                                        navigationView.menu.clear()
                                        navigationView.inflateMenu(R.menu.settings)
                                }
                        }
                        // This is recorded for every entry, including ones that only swap menus,
                        // so the Bautagebuch check compares against the most recent click of any
                        // kind.
                        lastSelected = entry
                }
        }
}
