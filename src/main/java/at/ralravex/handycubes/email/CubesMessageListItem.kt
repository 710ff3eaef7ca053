package at.ralravex.handycubes.email

/**
 * Plain holder for one list row; Read starts true and counts start at zero.
 */
class CubesMessageListItem {
    var ID: Long = 0
    var Label = ""
    var Description = ""
    var UserCreated = ""
    var UserCreatedID: Long = 0
    var DateCreated: Long = 0
    var Read = true
    var ConnectionsCount = 0
}
