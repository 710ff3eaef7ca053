/*
 * Adds to EmailList a method that returns a new list of rows received today, leaving the list
 * itself unchanged.
 */
package at.ralravex.handycubes.email

import android.app.Activity
import android.content.Context
import at.ralravex.handycubes.utils.isUnixFromToday

class FilterableList(ctx:Context, activity: Activity) : EmailList(ctx,activity)
{
    fun filterToday() = this.filter {
        isUnixFromToday(it.receivedUnix)
    }.toMutableList()
}
