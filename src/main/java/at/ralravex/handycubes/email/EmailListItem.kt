package at.ralravex.handycubes.email

/**
 * One row of an email list; receivedUnix is filled from receivedTime while parsing.
 */
class EmailListItem {
    var ID: Long = 0
    var subject: String = ""
    var sentTime: String = ""
    var from: String = ""
    var attachmentCount: Int = 0
    var unRead: Boolean = false
    var reverseConnectionsCount: Int = 0
    var receivedTime: String = ""
    var receivedUnix: Long = 0
    var bodyText:String = ""
    var visible = true
}
