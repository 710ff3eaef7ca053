/*
 * Rebuilds a navigation drawer menu with one item per time-stamp type enumeration. Tapping an item
 * sends a time record off the UI thread and shows a confirmation toast on success. All menu
 * changes and toasts run on the UI thread.
 */
package at.ralravex.handycubes.base

import android.content.Context
import android.support.design.widget.NavigationView
import at.ralravex.handycubes.Enumeration
import at.ralravex.handycubes.Khttp
import at.ralravex.handycubes.R
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.toast

class TimeRecord {
  companion object {
      fun getOptions(ctx: Context, navigationView: NavigationView)  {
          ctx.runOnUiThread {
              // Clearing first keeps repeated calls from stacking duplicate items.
              navigationView.menu.clear()
              navigationView.inflateMenu(R.menu.emptymenu)

              val allEnumerations = Enumeration.getAllEnumerations(
                      ctx,
                      "RalraVex.Data.Crm.TimeRecordStamp.StampType"
              )
              for (E in allEnumerations) {
                  val m = navigationView.menu.add(E.label.toString())
                  m.setOnMenuItemClickListener {
                      // Started in GlobalScope, so the request is not cancelled with the caller,
                      // and a failed send shows no message.
                      GlobalScope.async {
                          if (Khttp.sendTimeRecord(ctx,E.ID)) {
                              ctx.runOnUiThread {
                                  ctx.toast(E.label + "\nWurde erfolgreich gestempelt!")
                              }
                          }
                      }
                      // Returning true marks the click as handled.
                      true
                  }
              }
          }
      }
  }
}
