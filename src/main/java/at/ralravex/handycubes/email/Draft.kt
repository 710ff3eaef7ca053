/*
 * Shows a list of email drafts in a screen that reuses the inbox layout, inflated into a container
 * found in the window's view tree. The list object is created with the activity, loads its first
 * page in a coroutine from onCreate and is shared by every adapter, the pull-to-refresh handler
 * and the scroll listener. The toolbar, filter popup, compose button, refresh gesture and
 * end-of-list paging are wired in onStart. The list's scroll position is saved in onPause and
 * restored in onResume.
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
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import at.ralravex.handycubes.R
import at.ralravex.handycubes.base.Base
import at.ralravex.handycubes.utils.toast
import java.lang.reflect.Field
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class Draft : Base() {

    /**
     * Scroll state of the layout manager, kept from onPause to the next onResume; it stays null
     * until the first pause.
     */
    private var recyclerViewState: Parcelable? = null
    /**
     * One list instance serves every adapter built below, so the "all" filter and a refresh both
     * work on the same data.
     */
    var list: DraftList = DraftList(this, this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val li = LayoutInflater.from(this)
        li.inflate(R.layout.activity_inbox, window.decorView.rootView.findViewById<ConstraintLayout>(R.id.inflateableView) as ViewGroup)

        setSupportActionBar(findViewById(R.id.inbox_toolbar))
        val actionBar = supportActionBar!!
        actionBar.title = "Entwürfe"
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setHomeButtonEnabled(true)
        actionBar.setHomeAsUpIndicator(R.drawable.menu_white)

        // The full-screen loading view is shown while the first page loads; the bottom progress
        // view stays hidden until paging starts.
        findViewById<ConstraintLayout>(R.id.loading).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.inbox_recycler_progress).visibility = View.INVISIBLE

        // GlobalScope runs the first load in a coroutine that is not bound to this activity's
        // lifecycle, and onCreate returns without waiting for it.
        GlobalScope.launch{
            list.loadFirstPage()
        }
    }

    /**
     * Without a call to super, the back key neither finishes nor leaves this activity.
     */
    override fun onBackPressed() {
        // Do nothing
    }

    /**
     * Every path returns true, a null item included, so every item counts as handled here.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item == null) return true
        // The home button only opens the navigation drawer and does nothing if it is already open.
        if (item.itemId == android.R.id.home) {
            // Show the navigation drawer
            if(!findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(findViewById<NavigationView>(R.id.nav_view))) {
                findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(findViewById<NavigationView>(R.id.nav_view), true)
            }
            return true
        } else {
            return true
        }
    }

    override fun onStart() {
        super.onStart()
        // onStart runs each time the activity becomes visible, so this setup, the listeners and a
        // fresh adapter are applied again on every start.
        findViewById<RecyclerView>(R.id.inbox_recycler).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.inbox_recycler).addItemDecoration(DividerItemDecoration(this, LinearLayoutManager.VERTICAL))
        findViewById<RecyclerView>(R.id.inbox_recycler).itemAnimator = DefaultItemAnimator()

        findViewById<Toolbar>(R.id.email_inbox_toolbar).setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.inbox_search -> {
                    toast("Suche")
                    return@setOnMenuItemClickListener true
                }
                R.id.inbox_filter -> {
                    // Show a [PopupMenu] with filter actions
                    PopupMenu(this, findViewById<Toolbar>(R.id.email_inbox_toolbar).findViewById(it.itemId)).apply {
                        setOnMenuItemClickListener{ item ->
                            when (item.itemId) {
                                R.id.filtermenu_all -> {
                                    // "All" installs a new adapter over the shared list instead of
                                    // calling filter on the current one.
                                    findViewById<RecyclerView>(R.id.inbox_recycler).adapter =
                                        AdapterInbox(
                                            this@Draft,
                                            list,
                                            window.decorView
                                        )
                                    return@setOnMenuItemClickListener true
                                }
                                R.id.filtermenu_unread -> {
                                    (findViewById<RecyclerView>(R.id.inbox_recycler).adapter as AdapterInbox).filter(true)
                                    return@setOnMenuItemClickListener true
                                }
                                R.id.filtermenu_today -> {
                                    (findViewById<RecyclerView>(R.id.inbox_recycler).adapter as AdapterInbox).filter()
                                    return@setOnMenuItemClickListener true
                                }
                                else -> return@setOnMenuItemClickListener true
                            }
                        }
                        inflate(R.menu.filtermenu)

                        // Show icons if available
                        try {
                            // Reflection reaches the popup's private mPopup helper and calls
                            // setForceShowIcon(true) on it; if the field or method is missing, the
                            // error is swallowed and the menu shows without icons.
                            val popup: Field = PopupMenu::class.java.getDeclaredField("mPopup")
                            popup.isAccessible = true
                            val menu = popup.get(this)
                            menu.javaClass
                                .getDeclaredMethod("setForceShowIcon", Boolean::class.java)
                                .invoke(menu, true)
                        } catch (e: Exception) {
                        } catch (e: Throwable) {
                        }

                        show()
                    }
                    return@setOnMenuItemClickListener true
                }
                else -> return@setOnMenuItemClickListener true
            }
        }

        findViewById<FloatingActionButton>(R.id.inbox_create_new).setOnClickListener{
            // The floating button opens the Build activity.
            startActivity(Intent(this, Build::class.java), null)
        }

        findViewById<RecyclerView>(R.id.inbox_recycler).adapter =
            AdapterInbox(
                this,
                list,
                window.decorView
            )

        findViewById<SwipeRefreshLayout>(R.id.swiperefresh).setOnRefreshListener {
            // The loading view is shown again and the adapter is told that all data changed right
            // after refresh is called.
            findViewById<ConstraintLayout>(R.id.loading).visibility = View.VISIBLE
            list.refresh()
            findViewById<RecyclerView>(R.id.inbox_recycler).adapter?.notifyDataSetChanged()
        }

        findViewById<RecyclerView>(R.id.inbox_recycler).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Load the next page when scrolled down to the end
                if (dy > 0) {
                    // A positive dy means the user scrolls down, and canScrollVertically with a
                    // positive argument returns false once the bottom is reached. The isLoading
                    // check stops a second page request when several scroll events arrive at the
                    // bottom while a page is still loading.
                    if (!recyclerView.canScrollVertically(130) && !list.isLoading) {
                        findViewById<ConstraintLayout>(R.id.inbox_recycler_progress).visibility = View.VISIBLE
                        list.loadNextPage()
                    }
                }
            }
        })

    }

    override fun onPause() {
        // The state is taken before super.onPause and put back in onResume before super.onResume,
        // so the list reopens at the same position.
        recyclerViewState = findViewById<RecyclerView>(R.id.inbox_recycler).layoutManager?.onSaveInstanceState()
        super.onPause()
    }

    override fun onResume() {
        findViewById<RecyclerView>(R.id.inbox_recycler).layoutManager?.onRestoreInstanceState(recyclerViewState)
        super.onResume()
    }
}
