/*
 * Shows a checklist as an expandable tree, inflated into the `inflateableView` container of the
 * window. On create it shows a loading overlay. A background coroutine then takes the checklist
 * from a `StatusReportEntry` stored in `InstanceHolder` under "statusreportentry", or looks one up
 * by a fixed target ID. Back on the UI thread it builds the tree adapter and hides the overlay.
 * The forward toolbar item writes the checklist back into the entry, stores it under the same key
 * and opens `StatusReportFiles`, which is how the entry is passed between screens.
 */
package at.ralravex.handycubes.base

import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import at.ralravex.handycubes.R
import at.ralravex.handycubes.email.InstanceHolder
import at.ralravex.handycubes.statusReport.StatusReportEntry
import at.ralravex.handycubes.statusReport.StatusReportFiles
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import tellh.com.recyclertreeview_lib.TreeNode
import tellh.com.recyclertreeview_lib.TreeViewAdapter

class ActivityChecklist : Base() {
    /**
     * Stays null until the background lookup assigns it; the tree and the forward action use
     * whatever value it has at that moment.
     */
    var checkList: CheckList? = null
    /**
     * Starts as a fresh entry and is replaced when `InstanceHolder` already holds one; the forward
     * action stores it back.
     */
    var statusReportEntry = StatusReportEntry()

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.qualitycheck_next, menu)
        return true

    }

    /**
     * Returns true for every item, so no selection reaches the superclass handling.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when
        {
            item != null && item.itemId == android.R.id.home ->
               {
                   onBackPressed()
                   finish()
                   return true
               }
            else -> return true
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Attaches the checklist layout as a child of the existing container rather than replacing
        // the content view, so the views already in the window stay.
        LayoutInflater.from(this).inflate(R.layout.activity_checklist, window.decorView.rootView.findViewById<ConstraintLayout>(R.id.inflateableView) as ViewGroup)
        setSupportActionBar(findViewById(R.id.toolbar3) as Toolbar?)
        val actionBar = supportActionBar
        // The `!!` throws if no support action bar was set from `toolbar3`.
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        actionBar.setHomeButtonEnabled(true)
        actionBar.setTitle("Checklist")
        val loading = findViewById<ConstraintLayout>(R.id.loading)
        loading.visibility = View.VISIBLE

        // Lookup runs off the main thread; the returned Deferred is not kept, so nothing waits for
        // it.
        GlobalScope.async {
            if (InstanceHolder.hasObject("statusreportentry")) {
                statusReportEntry = InstanceHolder.getObjectForKey("statusreportentry") as StatusReportEntry
                checkList = statusReportEntry.checklist
                InstanceHolder.addObjectForKey(statusReportEntry, "statusreportentry")
            } else {
                // With no stored entry, the checklist is fetched by a fixed target ID, and
                // `statusReportEntry` keeps its default until forward is pressed.
                checkList = CheckList.findChecklistByTargetID(this@ActivityChecklist, 14278066)

            }
            // Views may only be touched on the UI thread, so adapter setup and hiding the overlay
            // happen here.
            runOnUiThread {
                //treeObject ist der gesamte Inhalt der Baumstruktur des Fragebogens
                val treeObject = checkList?.getTreeObject()
                //RecyclerView mit der im XML-Layout definierten Id "tv"
                val tv = findViewById<RecyclerView>(R.id.tv)

                // `treeObject` is null when no checklist was found and is passed on unchanged.
                val treeViewAdapter = TreeViewAdapter(
                        treeObject,
                        listOf(DirectoryNodeBinder(tv, this@ActivityChecklist))
                )
                findViewById<RecyclerView>(R.id.tv).layoutManager = LinearLayoutManager(this@ActivityChecklist)
                findViewById<RecyclerView>(R.id.tv).adapter = treeViewAdapter
                treeViewAdapter.setOnTreeNodeListener(object : TreeViewAdapter.OnTreeNodeListener {
                    override fun onClick(node: TreeNode<*>, holder: RecyclerView.ViewHolder): Boolean {
                        // Pfeil beim Auf-/Zuklappen eines Verzeichnisknotens drehen
                        if (!node.isLeaf) {
                            // Passes the state the node is about to take, the inverse of its
                            // current `isExpand`, so the arrow turns toward the new state.
                            onToggle(!node.isExpand, holder)
                        }
                        return false
                    }

                    override fun onToggle(isExpand: Boolean, holder: RecyclerView.ViewHolder) {
                            val dirViewHolder = holder as DirectoryNodeBinder.ViewHolder
                            val ivArrow = dirViewHolder.ivArrow
                            // Plus 90 on expand and minus 90 on collapse, so one open-close cycle
                            // returns the arrow to its start angle, e.g. 0 to 90 and back to 0.
                            val rotateDegree = if (isExpand) 90f else -90f
                            ivArrow.animate().rotationBy(rotateDegree).start()

                    }
                })
                findViewById<ConstraintLayout>(R.id.loading).visibility = View.INVISIBLE
            }
        }
        // Only the forward item has an action; every item click still returns true.
        findViewById<Toolbar>(R.id.toolbar3).setOnMenuItemClickListener {
            when
            {
                it.itemId == R.id.forward -> {
                    // If pressed before loading finishes, `checkList` may still be null and is
                    // stored as such.
                    statusReportEntry.checklist = checkList
                    InstanceHolder.addObjectForKey(statusReportEntry, "statusreportentry")
                    // Finishing before starting the next screen removes this one from the back
                    // stack.
                    finish()
                    val intent = Intent(this, StatusReportFiles::class.java)
                    startActivity(intent)
                }
            }
            true
        }
    }
}
