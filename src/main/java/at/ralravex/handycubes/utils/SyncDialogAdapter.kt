/*
 * Shows the type of each entry in ExceptionHandler.syncQue as a row in a RecyclerView, refreshed
 * by polling. From construction onward, a Timer thread rebuilds the list from the queue every five
 * seconds and hands it to the UI thread. There it replaces shown and triggers a full rebind. Item
 * count and binding read only shown, so the list RecyclerView sees changes only on the UI thread.
 */
package at.ralravex.handycubes.utils

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import at.ralravex.handycubes.ExceptionHandler
import at.ralravex.handycubes.R
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock
import org.jetbrains.anko.runOnUiThread
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

class SyncDialogAdapter(val ctx: Context) : RecyclerView.Adapter<SyncDialogAdapter.ViewHolder>() {

    /**
     * Each read discards the stored list and builds a new one holding every queued element's type
     * in queue order; a null or empty queue gives an empty list, and a value assigned here is
     * dropped on the next read.
     */
    var items: MutableList<String> = ArrayList()
        get() {
            field = ArrayList()
            val synclist = ExceptionHandler.syncQue
                if (!synclist.isNullOrEmpty()) {
                    synclist.forEach {
                        field.add(it.type)
                    }
                }
            return field

        }
    /** What the rows show: taken from the queue by the timer, replaced on the UI thread. */
    var shown: List<String> = ArrayList()
    var timer: Timer = Timer()
    init {
        timer.schedule(object : TimerTask() {
            override fun run() {
                // The queue's passes change it under its mutex, so it is read under the same lock.
                val list = runBlocking { ExceptionHandler.syncQue?.mutex?.withLock { items } } ?: items
                ctx.runOnUiThread {
                    shown = list
                    notifyDataSetChanged()
                }
            }
        }, 0, 5000)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.opentask_recycler_item, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // position stays below shown.size because getItemCount reports that size.
        holder.text.text = shown[position]
    }

    override fun getItemCount(): Int {
        return shown.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val text: TextView = itemView.findViewById(R.id.itemText)
        val progress: ProgressBar = itemView.findViewById<ProgressBar>(R.id.progressBar)
    }
}
