/*
 * Shows a scrollable, paged message list. The list comes from a MessageList built on the Search
 * stored under "search" in InstanceHolder, or on an empty Search if none is stored. onCreate
 * inflates the screen into the Base layout, sets up the toolbar, title and menus, and starts the
 * first page load in the background. onStart attaches a fresh MessageAdapter over the same list
 * and wires swipe-to-refresh and scroll-to-bottom paging, both of which act on that shared list.
 * onPause and onResume carry the recycler's scroll position across the pause.
 */
package at.ralravex.handycubes.email2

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
import at.ralravex.handycubes.base.RemoteLog
import at.ralravex.handycubes.base.Search
import at.ralravex.handycubes.base.Session
import at.ralravex.handycubes.email.Build
import at.ralravex.handycubes.email.InstanceHolder
import at.ralravex.handycubes.utils.DoubleClickListener
import at.ralravex.handycubes.utils.findTextViewWithText
import at.ralravex.handycubes.utils.internetAvailable
import at.ralravex.handycubes.utils.toast

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MessageActivity : Base() {
    /**
     * Assigned in onCreate before onStart reads it; the adapters, refresh and paging all share
     * this one instance.
     */
    lateinit var list: MessageList

    @SuppressLint("RestrictedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val inflater = LayoutInflater.from(this)
        // Base's layout must contain inflateableView, because activity_inbox is inflated into it
        // rather than set as the content view.
        val layout = this.window.decorView.rootView.findViewById<ConstraintLayout>(R.id.inflateableView) as ViewGroup
        inflater.inflate(R.layout.activity_inbox, layout)
        setSupportActionBar(findViewById(R.id.email_inbox_toolbar))

        val bar = supportActionBar!!
        // The create button is hidden for any title other than "Posteingang", but it stays visible
        // when no title extra is passed.
        if (intent.hasExtra("title")) {
            bar.title = intent.getStringExtra("title")
            if (intent.getStringExtra("title") != "Posteingang") {
                val b = findViewById<FloatingActionButton>(R.id.inbox_create_new)
                b.visibility = View.INVISIBLE
            }
        } else {
            bar.title = ""
        }

        val loadingLayout = findViewById<ConstraintLayout>(R.id.loading)
        loadingLayout.visibility = View.VISIBLE

        // A Search stored under "search" by an earlier screen, or by the double-click below,
        // decides what this list loads; without one an empty Search() is used.
        list = if (InstanceHolder.hasObject("search")) {
            val search = InstanceHolder.getObjectForKey("search") as Search
            MessageList(this, this, search)
        } else {
            MessageList(this, this, Search())
        }

        // The title view is found by matching its current text; if nothing matches, no
        // double-click handler is attached.
        val title = findTextViewWithText(this.window.decorView, bar.title.toString())
        if (title != null) {
            title.setOnClickListener(object: DoubleClickListener() {
                override fun onDoubleClick(v: View) {
                    try {
                        val intent = Intent(this@MessageActivity, MessageActivity::class.java)
                        // Only these two titles switch views; any other title does nothing. Each
                        // branch stores a new Search under "search" before starting the activity,
                        // so the new instance's onCreate picks it up. This activity is not
                        // finished here.
                        when (bar.title!!) {
                            "Posteingang" -> {
                                val s = Search()
                                with(s) {
                                    queryFullName = "RalraVex.Data.Base.CubesMessageQuery"
                                    resultType = "RalraVex.Data.Base.CubesMessage"
                                    // UserIDs takes a list, here holding only the current session
                                    // user's id.
                                    parameters.add(Search.Parameter("UserIDs", listOf(Session.userId)))
                                }
                                InstanceHolder.addObjectForKey(s, "search")
                                intent.putExtra("title", "Interner Posteingang")
                                startActivity(intent)
                            }
                            "Interner Posteingang" -> {
                                val s = Search()
                                with(s) {
                                    queryFullName = "RalraVex.Data.EMail.EMailFolderQuery"
                                    resultType = "RalraVex.Data.EMail.EMailMessage"
                                    parameters.add(Search.Parameter("FolderID", Session.inboxid))
                                }
                                InstanceHolder.addObjectForKey(s, "search")
                                intent.putExtra("title", "Posteingang")
                                startActivity(intent)
                            }
                        }
                    }
                    catch (e:Exception) {
                        // A null toolbar title throws at the !! above and is logged here instead
                        // of crashing.
                        RemoteLog.error(this@MessageActivity,"MessageActivity.Doubleclicklistener","error getting bar.title!!",e)
                    }
                }

                override fun onSingleClick(v: View) {
                }
            })
        }

        bar.setDisplayHomeAsUpEnabled(true)
        bar.setHomeButtonEnabled(true)
        // The menu icon replaces the up arrow; onOptionsItemSelected turns a tap on it into
        // opening the drawer.
        bar.setHomeAsUpIndicator(R.drawable.menu_white)

        val progress = this.findViewById<ConstraintLayout>(R.id.inbox_recycler_progress)
        // The paging spinner stays hidden until a scroll reaches the bottom.
        progress.visibility = View.INVISIBLE

        // The connectivity check and first page load run in GlobalScope. Without internet nothing
        // loads and the loading view goes; the recycler gets its layout manager, decoration and
        // animator either way, so that a refresh can fill it later.
        GlobalScope.launch {
            if(internetAvailable(this@MessageActivity)) {
                list.loadFirstPage()
            } else runOnUiThread { loadingLayout.visibility = View.INVISIBLE }
            runOnUiThread {
                findViewById<RecyclerView>(R.id.inbox_recycler).layoutManager = LinearLayoutManager(this@MessageActivity)
                findViewById<RecyclerView>(R.id.inbox_recycler).addItemDecoration(DividerItemDecoration(this@MessageActivity, DividerItemDecoration.VERTICAL))
                findViewById<RecyclerView>(R.id.inbox_recycler).itemAnimator = DefaultItemAnimator()
            }
        }

        findViewById<Toolbar>(R.id.email_inbox_toolbar).setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(Item: MenuItem?): Boolean {
                // Every branch returns true, so all toolbar item clicks count as handled.
                return when (Item!!.itemId) {
                    R.id.inbox_filter -> {
                        // The popup is anchored to the toolbar's own view for the filter item.
                        val p = PopupMenu(this@MessageActivity, findViewById<Toolbar>(R.id.email_inbox_toolbar).findViewById<View>(Item.itemId))
                        p.setOnMenuItemClickListener {
                            val recycler = findViewById<RecyclerView>(R.id.inbox_recycler)
                            when (it.itemId) {
                                // Both filter entries cast the current adapter to MessageAdapter.
                                // "All" does not filter; it replaces the adapter with a new one
                                // over the same list.
                                R.id.filtermenu_unread -> (recycler.adapter as MessageAdapter).filter(true)
                                R.id.filtermenu_today -> (recycler.adapter as MessageAdapter).filter()
                                R.id.filtermenu_all -> recycler.adapter = MessageAdapter(this@MessageActivity, list, window.decorView)
                            }
                            true
                        }
                        p.inflate(R.menu.filtermenu)

                        //  Fix to show icons in overflow menu
                        try {
                            // Reaches the popup's private mPopup helper and calls
                            // setForceShowIcon(true) on it. If either lookup fails, the error is
                            // swallowed and the menu shows without icons.
                            val fields = p.javaClass.getDeclaredField("mPopup")
                            fields.isAccessible = true
                            val menuPopupHelper = fields.get(p)
                            val setForceShowIcon = menuPopupHelper.javaClass.getDeclaredMethod("setForceShowIcon",
                                    Boolean::class.java)
                            setForceShowIcon.invoke(menuPopupHelper, true)
                        } catch (e: Exception) {
                        } catch (t: Throwable) {
                        }

                        p.show()
                        true
                    }

                    R.id.inbox_search -> {
                        // Search only shows a toast; no search is run.
                        toast(this@MessageActivity,"Suche")
                        true
                    }
                    else -> {
                        true
                    }
                }
            }
        })

        findViewById<FloatingActionButton>(R.id.inbox_create_new).setOnClickListener(object : View.OnClickListener{
            override fun onClick(it: View) {
                // The floating button opens the Build activity.
                val intent = Intent(this@MessageActivity, Build::class.java)
                startActivity(intent, null)
            }

        })

    }

    override fun onStart() {
        super.onStart()

        // A new adapter replaces the old one on every start, including one set by the "all"
        // filter.
        findViewById<RecyclerView>(R.id.inbox_recycler).adapter = MessageAdapter(this, list, this.window.decorView)
        findViewById<SwipeRefreshLayout>(R.id.swiperefresh).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // The loading view is shown before list.refresh(), and the adapter is told the
                // data changed as soon as refresh() returns.
                findViewById<ConstraintLayout>(R.id.loading).visibility = View.VISIBLE
                list.refresh()
                findViewById<RecyclerView>(R.id.inbox_recycler).adapter?.notifyDataSetChanged()
            }
        })

        findViewById<RecyclerView>(R.id.inbox_recycler).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Together with the check below, only downward scrolls (dy > 0) go on; upward and
                // zero-delta callbacks are ignored.
                if (dy >= 0) { //check for scroll down
                    if (dy > 0) {
                        // Only the sign of the argument matters, so this asks whether the list can
                        // still scroll down. false means the bottom has been reached. Example: dy
                        // = 12 at the bottom with isLoading false shows the spinner and loads the
                        // next page; with isLoading true, nothing happens.
                        if (!recyclerView.canScrollVertically(130)) {
                            if (list.isLoading) {
                            } else {
                                val progress = findViewById<ConstraintLayout>(R.id.inbox_recycler_progress)
                                progress.visibility = View.VISIBLE
                                list.loadNextPage()
                            }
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

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null) {
            when (item.itemId) {
                android.R.id.home -> {
                    // The drawer is only opened when it is closed; a tap while it is open does
                    // nothing. The method returns true for every item either way.
                    if (!findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(findViewById<NavigationView>(R.id.nav_view))) {
                        findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(
                                findViewById<NavigationView>(R.id.nav_view),
                                true)
                    }
                    return true
                }
            }
        }
        return true
    }

    /**
     * Holds the layout manager's saved scroll state between onPause and onResume; it is null until
     * the first pause.
     */
    private var recyclerViewState: Parcelable? = null
    override fun onPause(){
        // save RecyclerView state
        recyclerViewState = findViewById<RecyclerView>(R.id.inbox_recycler).layoutManager?.onSaveInstanceState()
        super.onPause()
    }

    override fun onResume(){
        // restore RecyclerView state
        findViewById<RecyclerView>(R.id.inbox_recycler).layoutManager?.onRestoreInstanceState(recyclerViewState)
        super.onResume()
    }
}
