package at.ralravex.handycubes.email

/**
 * Plain holder for one list row; read starts true and counts start at zero.
 */
class CubesMessageListItem {
    var ID: Long = 0
    var label = ""
    var description = ""
    var userCreated = ""
    var userCreatedID: Long = 0
    var dateCreated: Long = 0
    var read = true
    var connectionsCount = 0
}
