/*
 * Default filter that ignores its input and returns an empty list.
 */
package at.ralravex.handycubes.email

open class EmailListFilter {

    open fun getItems(items : ArrayList<EmailListItem>) : ArrayList<EmailListItem> {
        return ArrayList<EmailListItem>()
    }
}
