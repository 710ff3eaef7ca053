/*
 * Sets the RecyclerView connectedObjectsRecycler in the given activity to show the given
 * ConnectedObjectType list and id, replacing whatever adapter it had before.
 */
package at.ralravex.handycubes.base

import android.app.Activity
import android.support.v7.widget.RecyclerView

import at.ralravex.handycubes.R

class ConnectedObjectsRunnable(private val activity: Activity, private val ca: List<ConnectedObjectType>, private val id: Long) : Runnable {
  override fun run() {
    activity.findViewById<RecyclerView>(R.id.connectedObjectsRecycler).adapter = RightDrawerAdapter(activity, ca, id)
  }

}
