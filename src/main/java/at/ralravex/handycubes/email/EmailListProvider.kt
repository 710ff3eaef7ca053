/*
 * Pairs a growable list of email rows with a filter, assigned before use.
 */
package at.ralravex.handycubes.email

class EmailListProvider() {
    var items: ArrayList<EmailListItem> = mutableListOf<EmailListItem>() as ArrayList<EmailListItem>
    lateinit var filter:EmailListFilter
}
