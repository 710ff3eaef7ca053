/*
 * Shares its IntRef with CountClickListener. A long press when exactly seven taps have been
 * counted makes four dialog buttons visible and resets the count; at any other count nothing
 * changes.
 */
package at.ralravex.handycubes.base

import android.app.AlertDialog
import android.view.View
import android.widget.Button

import at.ralravex.handycubes.R

import kotlin.jvm.internal.Ref

class UnlockLongClickListener(private val count: Ref.IntRef, private val dialog: AlertDialog): View.OnLongClickListener {

    override fun onLongClick(v: View): Boolean {
        if(count.element == 7) {
            dialog.findViewById<Button>(R.id.updates).visibility = View.VISIBLE
            dialog.findViewById<Button>(R.id.remotelog).visibility = View.VISIBLE
            dialog.findViewById<Button>(R.id.exportDB).visibility = View.VISIBLE
            dialog.findViewById<Button>(R.id.clearData).visibility = View.VISIBLE
            count.element = 0
        }
        // Returns true, so the long press is consumed and no regular click follows it.
        return true
    }
}
