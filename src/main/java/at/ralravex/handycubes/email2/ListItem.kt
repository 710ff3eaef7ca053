/*
 * Plain data holder for one message row: sender, subject, body, counts, sent and received times,
 * unread state and a visibility flag.
 */
package at.ralravex.handycubes.email2

class ListItem {
    var ID: Long = 0
    var UnRead: Boolean = false
    var From: String = ""
    var Subject: String = ""
    var BodyText: String = ""
    var AttachmentCount: Int = 0
    var ReverseConnectionsCount: Int = 0
    var SentTime:String = ""
    var ReceivedTime:String = ""
    var ReceivedUnix: Long = 0
    var visible:Boolean = true
}
