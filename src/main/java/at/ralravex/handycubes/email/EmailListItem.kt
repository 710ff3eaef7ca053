package at.ralravex.handycubes.email

/**
 * One row of an email list; ReceivedUnix is filled from ReceivedTime while parsing.
 */
class EmailListItem {
    var ID: Long = 0
    var Subject: String = ""
    var SentTime: String = ""
    var From: String = ""
    var AttachmentCount: Int = 0
    var UnRead: Boolean = false
    var ReverseConnectionsCount: Int = 0
    var ReceivedTime: String = ""
    var ReceivedUnix: Long = 0
    var BodyText:String = ""
    var visible = true
}
