package at.ralravex.handycubes.base

import android.os.Bundle
import android.os.Parcelable
import android.support.constraint.ConstraintLayout
import android.support.design.widget.FloatingActionButton
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.ActionBar
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import at.ralravex.handycubes.R
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class ActivitiyConnectedObjects : Base() {

    var sourceID     : Long = 0
    var connectedObjectList : ConnectedObjectList = ConnectedObjectList(this, this)        //here holds the loaded-objects with all logic needed

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val inflater = LayoutInflater.from(this)
        window.decorView.rootView.findViewById<ConstraintLayout>(R.id.inflateableView).apply {
            inflater.inflate(R.layout.activity_inbox, this)
        }

        val bar: ActionBar
        setSupportActionBar(findViewById(R.id.toolbar))
        bar=supportActionBar!!
        bar.setDisplayHomeAsUpEnabled(true)
        bar.setHomeButtonEnabled(true)
        bar.setHomeAsUpIndicator(R.drawable.arrow_back)

        findViewById<ConstraintLayout>(R.id.inbox_recycler_progress).visibility = View.INVISIBLE
        findViewById<FloatingActionButton>(R.id.inbox_create_new).visibility = View.INVISIBLE
        findViewById<RecyclerView>(R.id.inbox_recycler).apply {
            layoutManager = LinearLayoutManager(this@ActivitiyConnectedObjects)
            adapter = ConnectedObjectsAdapter(this@ActivitiyConnectedObjects, connectedObjectList)
        }
        GlobalScope.async {

            // Without these extras the list keeps its own default source and type.
            if(intent.hasExtra("sourceID")) {
                    connectedObjectList.SourceID = intent.getLongExtra("sourceID",0L)
            }

            if(intent.hasExtra("typeName")) {
                val typeName = intent.getStringExtra("typeName")
                connectedObjectList.TypeName = typeName
            }

            // waits until the first page has been loaded
            connectedObjectList.loadFirstPage(wait = true)

            // The first loaded object supplies the toolbar title; a failure is only logged so the
            // screen stays open. The rows reach the list on the UI thread, so it is read there.
            runOnUiThread {
                if (connectedObjectList.isNotEmpty()) try{
                    bar.title = connectedObjectList.get(0).typeLabel
                }catch (e : Exception) {
                    RemoteLog.error(this@ActivitiyConnectedObjects, "can't set bar.title" , "error in coroutine",e )
                }
            }
        }


        findViewById<SwipeRefreshLayout>(R.id.swiperefresh).apply{
            setOnRefreshListener{
                connectedObjectList.refresh()
                // The adapter is told to redraw everything because refresh() can change the whole
                // list.
                this@ActivitiyConnectedObjects.findViewById<RecyclerView>(R.id.inbox_recycler).adapter?.notifyDataSetChanged()
            }
        }

        findViewById<RecyclerView>(R.id.inbox_recycler).apply {
            addOnScrollListener(object: RecyclerView.OnScrollListener(){
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int){
                    super.onScrolled(recyclerView, dx, dy)
                    // A dy of 0 comes from layout passes rather than user scrolling, so it never
                    // triggers a load.
                    if (dy >= 0) { //scroll down
                        // Only the sign of 130 matters: a positive value asks whether the list can
                        // still scroll down, so the next page loads once the bottom is reached;
                        // isLoading keeps a second load from starting while one is running.
                        if (dy>0 && !recyclerView.canScrollVertically(130) && !connectedObjectList.isLoading) {
                            this@ActivitiyConnectedObjects.findViewById<ConstraintLayout>(R.id.inbox_recycler_progress).visibility = View.VISIBLE

                            connectedObjectList.loadNextPage()
                        }

                    }
                }
            })
        }

    }

    /**
     * Handles the press on the arrow back symbol from the title bar
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Every menu item reports as handled, not only the home arrow.
        return when(item?.itemId){
            android.R.id.home -> {
                onBackPressed()
                finish()
                true
            }
            else -> true
        }
    }
    private var recyclerViewState: Parcelable? = null

    override fun onPause() {
        //saves the position of the items
        recyclerViewState = findViewById<RecyclerView>(R.id.inbox_recycler).layoutManager?.onSaveInstanceState()
        super.onPause()

    }

    override fun onResume() {
        //restores the position of the items
        findViewById<RecyclerView>(R.id.inbox_recycler).layoutManager?.onRestoreInstanceState(recyclerViewState)
        super.onResume()
    }

}
