/*
 * Plain mutable record; every field has a default, and visible starts true.
 */
package at.ralravex.handycubes.base

class ConnectedObject {
    var ID: Long = 0
    var size: Long = 0
    var label: String = ""
    var type: String = ""
    var typeLabel: String = ""
    var extension: String = ""
    var visible: Boolean = true
}
