/*
 * Builds a screen titled "Gesendete" that shows an EmailSentList in a RecyclerView through
 * AdapterSent, inside the container that Base provides. onCreate inflates the layout, sets up the
 * toolbar, and loads the first page on a coroutine before configuring the recycler on the UI
 * thread. onStart wires the toolbar search and filter actions, swipe-to-refresh, and a scroll
 * listener that fetches more pages. Every adapter created here wraps the same list field, so
 * refresh, paging and filters all act on one data set. onPause saves the layout manager's scroll
 * state and onResume restores it.
 */
package at.ralravex.handycubes.email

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
import at.ralravex.handycubes.utils.toast

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class Sent : Base() {

    /**
     * Created during field initialisation, before onCreate runs, with this activity passed for
     * both constructor arguments; it is shared by every AdapterSent built below.
     */
    var list = EmailSentList(this, this)
    /**
     * Holds the layout manager state between onPause and onResume; it is null until the first
     * pause.
     */
    private var recyclerViewState: Parcelable? = null

    override fun onStart() {
        super.onStart()

        //
        // ACTIONBAR
        //
        findViewById<Toolbar>(R.id.email_inbox_toolbar).setOnMenuItemClickListener(object: Toolbar.OnMenuItemClickListener {
            // Returns true for every item, including ids it does not match, so the toolbar treats
            // all clicks as handled; item!! throws if the platform passes null.
            override fun onMenuItemClick(item: MenuItem?): Boolean {

                // Handle item selection
                when (item!!.itemId) {
                    R.id.inbox_search -> {
                        this@Sent.toast("Suche")
                        return true
                    }
                    R.id.inbox_filter -> {
                        // Dropdown Menu
                        val popup = PopupMenu(this@Sent, findViewById<Toolbar>(R.id.email_inbox_toolbar).findViewById(item.itemId))
                        popup.setOnMenuItemClickListener(object: PopupMenu.OnMenuItemClickListener {
                            override fun onMenuItemClick(pitem: MenuItem?): Boolean {
                                when (pitem!!.itemId) {
                                    R.id.filtermenu_today -> {
                                        (findViewById<RecyclerView>(R.id.inbox_recycler).adapter as AdapterSent).filter()
                                        return true
                                    }
                                    R.id.filtermenu_unread -> {
                                        (findViewById<RecyclerView>(R.id.inbox_recycler).adapter as AdapterSent).filter(true)
                                        return true
                                    }
                                    R.id.filtermenu_all -> {
                                        // "All" does not undo a filter in place; it swaps in a
                                        // fresh AdapterSent over the same list.
                                        findViewById<RecyclerView>(R.id.inbox_recycler).adapter = AdapterSent(this@Sent, list, window.decorView)
                                        return true
                                    }
                                }
                                return true
                            }

                        })
                        popup.inflate(R.menu.filtermenu)
                        // Somehow "force show icons" in menu
                        try {
                            // Uses reflection to read PopupMenu's private mPopup helper and call
                            // setForceShowIcon(true) on it. Any failure is swallowed, so the menu
                            // then opens without icons.
                            val field = PopupMenu::class.java.getDeclaredField("mPopup")
                            field.setAccessible(true)
                            val menuPopupHelper = field.get(popup)
                            val classPopupHelper = menuPopupHelper.javaClass
                            val setForceIcons = classPopupHelper.getDeclaredMethod("setForceShowIcon", Boolean::class.javaPrimitiveType)
                            setForceIcons.invoke(menuPopupHelper, true)
                        } catch (e: Throwable) {
                            // alas, ignore the error
                        }

                        popup.show()

                        return true
                    }
                }
                return true
            }

        })

        //
        // List + Adapter
        //
        findViewById<RecyclerView>(R.id.inbox_recycler).adapter = AdapterSent(this, list, window.decorView)

        //
        // Relaod List on Swipe
        //
        findViewById<SwipeRefreshLayout>(R.id.swiperefresh).setOnRefreshListener {
            // Reloads the list and redraws the whole adapter, because no item ranges are known.
            list.refresh()
            findViewById<RecyclerView>(R.id.inbox_recycler).adapter?.notifyDataSetChanged()
        }

        //
        // Scroll Listener
        //
        findViewById<RecyclerView>(R.id.inbox_recycler).addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Only downward scrolls (dy > 0) can trigger paging; upward and zero moves are
                // ignored.
                if (dy != 0) {
                    if (dy >= 0 && dy > 0) {
                        // canScrollVertically looks only at the sign of its argument, so +130 asks
                        // whether further downward scrolling is possible; false means the end of
                        // the list is reached.
                        val isBottom = !recyclerView.canScrollVertically(+130)
                        val isLoading = list.isLoading
                        // The isLoading check keeps a burst of scroll events from starting several
                        // page loads at once.
                        if (isBottom && !isLoading) {
                            findViewById<ConstraintLayout>(R.id.inbox_recycler_progress).visibility = View.VISIBLE
                            list.loadNextPage()
                        }

                    }
                }
            }


        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //
        // Create View
        //
        val baseinflater = LayoutInflater.from(this)
        // Inflates the inbox layout into Base's inflateableView container, so the later
        // findViewById calls for recycler, toolbar and progress views can resolve.
        baseinflater.inflate(R.layout.activity_inbox, findViewById<ConstraintLayout>(R.id.inflateableView) as ViewGroup)

        //
        // Toolbar
        //
        setSupportActionBar(findViewById(R.id.email_inbox_toolbar))

        // Throws if setSupportActionBar did not install an action bar.
        val bar = supportActionBar!!
        bar.title = "Gesendete"
        bar.setDisplayHomeAsUpEnabled(true)
        bar.setHomeButtonEnabled(true)
        // This home indicator acts as the drawer button handled in onOptionsItemSelected.
        bar.setHomeAsUpIndicator(R.drawable.menu_white)

        //
        // Atachment View
        //
        findViewById<FloatingActionButton>(R.id.inbox_create_new).visibility = View.INVISIBLE

        //
        // Progress Bar
        //
        findViewById<ConstraintLayout>(R.id.inbox_recycler_progress).visibility = View.INVISIBLE
        // The first page loads off the main thread. View setup waits for runOnUiThread because
        // views may only be touched on the main thread. onStart may already have set an adapter,
        // which is replaced here after loading.
        GlobalScope.launch {

            //
            // Load First Page
            //
            list.loadFirstPage()

            //
            // Recycler
            //
            runOnUiThread {
            findViewById<RecyclerView>(R.id.inbox_recycler).layoutManager = LinearLayoutManager(this@Sent)
            findViewById<RecyclerView>(R.id.inbox_recycler).addItemDecoration(
                DividerItemDecoration(
                    this@Sent,
                    DividerItemDecoration.VERTICAL)
            )
            findViewById<RecyclerView>(R.id.inbox_recycler).itemAnimator = DefaultItemAnimator()

            //
            // List + Adapter
            //
            findViewById<RecyclerView>(R.id.inbox_recycler).adapter = AdapterSent(this@Sent, list, window.decorView)
            }
        }

    }

    /**
     * Leaving the body empty makes the Back button do nothing on this screen.
     */
    override fun onBackPressed() {
        // catch button
    }

    /**
     * Supplies the inbox_search and inbox_filter items that the toolbar listener in onStart
     * handles.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.inbox_toolbar, menu)
        return true
    }

    /**
     * Home opens the navigation drawer only when it is closed. All items, matched or not, report
     * as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                // Burger Button
                if (!findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(findViewById<NavigationView>(R.id.nav_view))) {
                    findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(findViewById<NavigationView>(R.id.nav_view), true)
                }
                return true
            }
        }
        return true
    }

    override fun onPause() {
        // save recyclerview state
        recyclerViewState = findViewById<RecyclerView>(R.id.inbox_recycler).layoutManager?.onSaveInstanceState()
        super.onPause()
    }

    override fun onResume() {
        // restore recyclerview state
        findViewById<RecyclerView>(R.id.inbox_recycler).layoutManager?.onRestoreInstanceState(recyclerViewState)
        super.onResume()
    }
}
