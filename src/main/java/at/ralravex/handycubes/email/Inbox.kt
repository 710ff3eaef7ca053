/*
 * Shows the mail inbox screen: it inflates its layout into the base screen's container and wires
 * up the toolbar, drawer button, filter popup, new-mail button, pull-to-refresh and paging on
 * scroll, with all data work going to one shared EmailList. The first page starts loading in
 * onCreate on a coroutine, while onStart binds that same list to an AdapterInbox. Filters act on
 * the adapter in place, and choosing all swaps in a new adapter over the unchanged list. Scroll
 * position is saved in onPause and restored in onResume, which runs after onStart has attached the
 * adapter.
 */
package at.ralravex.handycubes.email

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.support.constraint.ConstraintLayout
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.NavigationView
import android.support.v4.widget.DrawerLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import at.ralravex.handycubes.R
import at.ralravex.handycubes.base.Base
import at.ralravex.handycubes.utils.DoubleClickListener
import at.ralravex.handycubes.utils.findTextViewWithText
import at.ralravex.handycubes.utils.toast
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class Inbox : Base() {

    /**
     * One list for the screen's lifetime; the first-page load, refresh, paging and each
     * AdapterInbox built below all use this instance.
     */
    var list = EmailList(this, this)
    /**
     * Layout manager state captured in onPause; it stays null until the first pause.
     */
    private var recyclerViewState: Parcelable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val inflater = LayoutInflater.from(this)
        // The base layout supplies a ConstraintLayout with id inflateableView, and this screen's
        // layout is added as its child, so the ids looked up below exist only after this inflate.
        val inflateableView = this@Inbox.window.decorView.rootView.findViewById<ConstraintLayout>(R.id.inflateableView)
        inflater.inflate(R.layout.activity_inbox, inflateableView as ViewGroup)
        val inbox_toolbar = findViewById<Toolbar>(R.id.email_inbox_toolbar)
        setSupportActionBar(inbox_toolbar)
        // supportActionBar is non-null only after setSupportActionBar, so the toolbar must be set
        // first.
        val actionBar = supportActionBar!!
        actionBar.title = "Posteingang"
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setHomeButtonEnabled(true)
        actionBar.setHomeAsUpIndicator(R.drawable.menu_white)
        // Shows the full loading overlay while the first page loads; the swipe-refresh handler
        // shows it again.
        findViewById<ConstraintLayout>(R.id.loading).visibility = View.VISIBLE
        // A double click on the title opens the internal inbox
        var titleTxt = findTextViewWithText(this.window.decorView, actionBar.title.toString())
        // The title view is found by matching the title text just set, so if the match fails the
        // safe call leaves no listener attached.
        titleTxt?.setOnClickListener(object : DoubleClickListener() {
            // Single clicks are ignored; only a double click acts.
            override fun onSingleClick(v: View) {

            }

            override fun onDoubleClick(v: View) {
                val intent = Intent(this@Inbox, InternalInbox::class.java)
                startActivity(intent)
            }

        })
        // The bottom paging spinner starts hidden; the scroll listener shows it when a next page
        // is requested.
        findViewById<ConstraintLayout>(R.id.inbox_recycler_progress).visibility = View.INVISIBLE
        // GlobalScope runs the first-page load off the main thread, and it is not tied to this
        // activity's lifecycle.
        GlobalScope.launch {
            list.loadFirstPage()
        }
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.inbox_toolbar, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                // The home button shows a menu icon and opens the navigation drawer, doing nothing
                // if the drawer is already open.
                if (!findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(
                        findViewById<NavigationView>(R.id.nav_view))
                ) {
                    findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(
                        findViewById<NavigationView>(R.id.nav_view), true
                    )
                }
                return true
            }
        }

        // Every menu item is reported as handled.
        return true
    }


    override fun onStart() {
        super.onStart()

        // These views are set up in onStart rather than onCreate, so this block runs each time the
        // activity becomes visible.
        val recycler = findViewById<RecyclerView>(R.id.inbox_recycler)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        recycler.itemAnimator = DefaultItemAnimator()
        findViewById<Toolbar>(R.id.email_inbox_toolbar).setOnMenuItemClickListener(object :
            Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(Item: MenuItem): Boolean {
                return when (Item.itemId) {
                    R.id.inbox_filter -> {
                        // The popup anchors to the toolbar's view for the filter item, found by
                        // that item's id.
                        val popupMenu = PopupMenu(
                            this@Inbox,
                            findViewById<Toolbar>(R.id.email_inbox_toolbar).findViewById(Item.itemId)
                        )
                        popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                            override fun onMenuItemClick(pitem: MenuItem): Boolean {
                                return when (pitem.itemId) {
                                    // Unread passes true to the current adapter's filter, while
                                    // today calls it with no argument; both act on the adapter
                                    // already attached.
                                    R.id.filtermenu_unread -> {
                                        (findViewById<RecyclerView>(R.id.inbox_recycler).adapter as AdapterInbox).filter(true)
                                        true
                                    }
                                    R.id.filtermenu_today -> {
                                        val adapter = findViewById<RecyclerView>(R.id.inbox_recycler).adapter as AdapterInbox
                                        adapter.filter()
                                        true
                                    }
                                    R.id.filtermenu_all -> {
                                        // Showing all replaces the adapter with a new one over the
                                        // unchanged list, which drops any filter chosen earlier.
                                        findViewById<RecyclerView>(R.id.inbox_recycler).adapter = AdapterInbox(this@Inbox,
                                            list,
                                            window.decorView)
                                        true
                                    }
                                    else -> {
                                        true
                                    }
                                }
                            }
                        })
                        popupMenu.inflate(R.menu.filtermenu)
                        // Force the popup menu to show its icons
                        try {
                            // mPopup is a private field of PopupMenu; if it or setForceShowIcon
                            // cannot be found, both catches swallow the error and the menu shows
                            // without icons.
                            val fieldMPopup = PopupMenu::class.java.getDeclaredField("mPopup")
                            fieldMPopup.isAccessible = true
                            val mPopup = fieldMPopup.get(popupMenu)
                            mPopup.javaClass
                                .getDeclaredMethod("setForceShowIcon", Boolean::class.java)
                                .invoke(mPopup, true)
                        } catch (e: Exception) {
                        } catch (e: Throwable) {
                        }
                        popupMenu.show()
                        true
                    }
                    R.id.inbox_search -> {
                        // Search only shows a toast; no search runs.
                        toast(this@Inbox, "Suche")
                        true
                    }
                    else -> true
                }
            }
        })

        findViewById<FloatingActionButton>(R.id.inbox_create_new).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The new-mail button starts the Build screen.
                val intent = Intent(this@Inbox, Build::class.java)
                startActivity(intent, null)
            }

        })
        // The adapter is attached here, before onResume restores the saved scroll state, so the
        // restore has rows to apply to.
        recycler.adapter = AdapterInbox(this, list, this.window.decorView)
        findViewById<SwipeRefreshLayout>(R.id.swiperefresh).setOnRefreshListener(object :
            SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // The overlay is shown, the list is refreshed, and the adapter is told that every
                // row may have changed.
                findViewById<ConstraintLayout>(R.id.loading).visibility = View.VISIBLE
                list.refresh()
                findViewById<RecyclerView>(R.id.inbox_recycler).adapter?.notifyDataSetChanged()
            }

        })
        // Load the next page once the list is scrolled to its end
        findViewById<RecyclerView>(R.id.inbox_recycler).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The nested checks reduce to dy > 0, so only downward scrolls count.
                // canScrollVertically uses only the sign of its argument, so 130 asks whether the
                // list can still move down. The isLoading check stops a second page request while
                // the list reports one loading.
                if (dy >= 0) if (dy > 0) if (!recyclerView.canScrollVertically(130) &&
                    !list.isLoading
                ) {
                    findViewById<ConstraintLayout>(R.id.inbox_recycler_progress).visibility = View.VISIBLE
                    list.loadNextPage()
                }

            }
        })
    }

    override fun onPause() {
        val recyclerView = findViewById<RecyclerView>(R.id.inbox_recycler)
        val layoutManager = recyclerView.layoutManager
        // Saved before super.onPause so the position survives leaving and returning to the screen.
        recyclerViewState = layoutManager?.onSaveInstanceState()
        super.onPause()
    }

    override fun onResume() {
        val recyclerView = findViewById<RecyclerView>(R.id.inbox_recycler)
        // Restores the position saved in onPause onto the adapter attached in onStart.
        recyclerView.layoutManager?.onRestoreInstanceState(recyclerViewState)
        super.onResume()

    }

    // Back navigation is disabled on this screen
    override fun onBackPressed() {

    }

}
