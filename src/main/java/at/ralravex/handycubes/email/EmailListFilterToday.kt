/*
 * Keeps, in original order, only items whose receivedUnix isUnixFromToday accepts, returned as a
 * new list.
 */
package at.ralravex.handycubes.email

import at.ralravex.handycubes.utils.isUnixFromToday

class EmailListFilterToday : EmailListFilter() {

    override fun getItems(items : ArrayList<EmailListItem>) : ArrayList<EmailListItem> {
        val temp = ArrayList<EmailListItem>()
        items.filter { isUnixFromToday(it.receivedUnix)}.forEach { temp.add(it) }
        return temp
    }
}
