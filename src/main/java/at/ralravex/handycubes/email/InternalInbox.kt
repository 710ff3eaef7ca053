/*
 * Shows the internal inbox as a paged list in a RecyclerView inside the base activity's layout,
 * all rows drawn from one shared message list object. onCreate builds the toolbar and filter menu,
 * then a background coroutine loads the first page if there is internet and sets up the list view
 * on the UI thread. onStart attaches a fresh adapter over the same list and wires swipe-to-refresh
 * and scroll-to-bottom paging. onPause and onResume carry the scroll position across leaving and
 * returning.
 */
package at.ralravex.handycubes.email

import android.annotation.SuppressLint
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
import at.ralravex.handycubes.utils.internetAvailable
import at.ralravex.handycubes.utils.toast
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class InternalInbox : Base() {
    /**
     * Created with the activity itself, this one object is what the adapter shows, what a swipe
     * refreshes and what scroll paging extends, so its isLoading flag is shared by all of them.
     */
    var list = CubesMessageList(this, this)
    // Diese Variable hält den Zustand der "RecyclerView" welches den Inbox implementiert
    // Der Zustand wird gespeichert und nach dem zurückkehren auf den Inbox geladen
    private var recyclerViewState: Parcelable? = null

    @SuppressLint("RestrictedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The inbox layout is inflated into the inflateableView container of the window's existing
        // view tree rather than set as the content view.
        val inflater = LayoutInflater.from(this)
        val view = window.decorView.rootView
        inflater.inflate(
            R.layout.activity_inbox,
            view.findViewById<ConstraintLayout>(R.id.inflateableView) as ViewGroup
        )

        setSupportActionBar(findViewById(R.id.email_inbox_toolbar))
        supportActionBar!!.title = "Interner Posteingang"

        findViewById<FloatingActionButton>(R.id.inbox_create_new).visibility = View.INVISIBLE
        findViewById<ConstraintLayout>(R.id.loading).visibility = View.VISIBLE

        // The title TextView is found by matching its text, so this must run after the title is
        // set and use the same string; if no view matches, the double tap is simply not wired.
        val titleTxt = findTextViewWithText(window.decorView, supportActionBar!!.title.toString())
        if (titleTxt != null) {
            titleTxt.setOnClickListener(object : DoubleClickListener() {
                override fun onSingleClick(v: View) {

                }

                override fun onDoubleClick(v: View) {
                    val intent = Intent(this@InternalInbox, Inbox::class.java)
                    startActivity(intent)
                }
            })
        }
        // The home button shows a menu icon, and onOptionsItemSelected turns a tap on it into
        // opening the navigation drawer.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.menu_white)

        findViewById<ConstraintLayout>(R.id.inbox_recycler_progress).visibility = View.INVISIBLE

        // GlobalScope.launch runs off the main thread here, so every view change inside goes
        // through runOnUiThread.
        GlobalScope.launch {
            if (internetAvailable(this@InternalInbox)) {
                // The first page is loaded before the layout manager, divider and animator are
                // set. Without internet it is not loaded and the loading overlay goes, while the
                // list is set up all the same, so that a refresh can fill it later.
                list.loadFirstPage()
            } else runOnUiThread { findViewById<ConstraintLayout>(R.id.loading).visibility = View.INVISIBLE }

            // onStart usually runs before this block, so the adapter may already be attached when
            // the layout manager, divider and animator are added.
            runOnUiThread {
                findViewById<RecyclerView>(R.id.inbox_recycler).layoutManager =
                    LinearLayoutManager(this@InternalInbox)
                findViewById<RecyclerView>(R.id.inbox_recycler).addItemDecoration(
                    DividerItemDecoration(
                        this@InternalInbox,
                        DividerItemDecoration.VERTICAL
                    )
                )
                findViewById<RecyclerView>(R.id.inbox_recycler).itemAnimator =
                    DefaultItemAnimator()
            }
        }
        // Every item click is consumed; search only shows a toast.
        findViewById<Toolbar>(R.id.email_inbox_toolbar).setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(Item: MenuItem): Boolean {
                when (Item.getItemId()) {
                    R.id.inbox_search -> {
                        toast("Suche")
                    }

                    R.id.inbox_filter -> {
                        // The popup is anchored to the filter item's own view inside the toolbar.
                        val popup = PopupMenu(this@InternalInbox, findViewById<Toolbar>(R.id.email_inbox_toolbar).findViewById(Item.getItemId()))
                        // Menü Einträge Klicklistener hinzufügen
                        popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                            override fun onMenuItemClick(item: MenuItem): Boolean {
                                when (item.getItemId()) {
                                    // "Today" calls filter with no argument and "unread" calls
                                    // filter(true) on the current adapter, which must be an
                                    // AdapterInternalInbox for the cast to succeed.
                                    R.id.filtermenu_today -> {
                                        (findViewById<RecyclerView>(R.id.inbox_recycler).adapter as AdapterInternalInbox).filter()
                                    }
                                    R.id.filtermenu_unread -> {
                                        (findViewById<RecyclerView>(R.id.inbox_recycler).adapter as AdapterInternalInbox).filter(true)
                                    }
                                    R.id.filtermenu_all -> {
                                        // "All" drops any filter by attaching a new adapter over
                                        // the full list.
                                        findViewById<RecyclerView>(R.id.inbox_recycler).adapter = AdapterInternalInbox(this@InternalInbox, list, window.decorView)
                                    }
                                    else -> return true
                                }
                                return true
                            }
                        })
                        // Menü Layout aufblasen
                        popup.inflate(R.menu.filtermenu)

                        // Dadurch werden die Icons im Menü angezeigt
                        try {
                            // Reflection reaches the popup's private mPopup helper to call
                            // setForceShowIcon(true); if any step throws, it is swallowed and the
                            // menu opens without icons.
                            val fieldMPopup = PopupMenu::class.java.getDeclaredField("mPopup")
                            fieldMPopup.setAccessible(true)
                            val mPopup = fieldMPopup.get(popup)
                            mPopup.javaClass
                                .getDeclaredMethod(
                                    "setForceShowIcon",
                                    Boolean::class.javaPrimitiveType
                                )
                                .invoke(mPopup, true)
                        } catch (e: Exception) {
                        } catch (e: Throwable) {
                        }

                        // Popup Menü anzeigeen
                        popup.show()
                    }
                }
                return true
            }
        })
    }

    override fun onStart() {
        super.onStart()

        // A new adapter is attached on every start, so coming back to this screen clears any
        // filter chosen before.
        findViewById<RecyclerView>(R.id.inbox_recycler).adapter =
            AdapterInternalInbox(this@InternalInbox, list, window.decorView)

        findViewById<SwipeRefreshLayout>(R.id.swiperefresh).setOnRefreshListener(object :
            SwipeRefreshLayout.OnRefreshListener {
            // The loading overlay is shown, the list refreshed, and the adapter told to redraw
            // straight after the refresh call.
            override fun onRefresh() {
                findViewById<ConstraintLayout>(R.id.loading).visibility = View.VISIBLE
                list.refresh()
                (findViewById<RecyclerView>(R.id.inbox_recycler).adapter)?.notifyDataSetChanged()
            }
        })


        findViewById<RecyclerView>(R.id.inbox_recycler).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Upward scrolls are ignored; only a downward scroll can load more.
                if (dy < 0);
                else if (dy > 0) {
                    // Only the sign of the direction counts, so 130 asks the same as 1: can the
                    // list still move down? False means the bottom is reached.
                    if (!recyclerView.canScrollVertically(130)) {
                        // While a page is loading, further scroll events at the bottom start no
                        // second request.
                        if (!list.isLoading) {
                            findViewById<ConstraintLayout>(R.id.inbox_recycler_progress).visibility = View.VISIBLE
                            list.loadNextPage()
                        }
                    }
                }
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.inbox_toolbar, menu)
        return true
    }

    /**
     * Whatever the item, the method reports it as handled; the drawer is opened only if it is not
     * already open.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                if (!findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(findViewById<NavigationView>(R.id.nav_view))) {
                    findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(findViewById<NavigationView>(R.id.nav_view), true);
                }
            }

            else -> {
                return true
            }
        }

        return true
    }

    override fun onPause() {
        // The layout manager's state is stored before pausing; if no layout manager is set yet,
        // null is stored.
        recyclerViewState = findViewById<RecyclerView>(R.id.inbox_recycler).getLayoutManager()?.onSaveInstanceState()
        super.onPause()
    }

    override fun onResume() {
        // Restoring runs after onStart has attached the new adapter, so the saved position is
        // applied to the freshly built list.
        findViewById<RecyclerView>(R.id.inbox_recycler).getLayoutManager()?.onRestoreInstanceState(recyclerViewState);
        super.onResume()
    }
}
