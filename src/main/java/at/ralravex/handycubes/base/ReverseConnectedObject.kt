/*
 * A Document with a checked flag and a visibility bitmask.
 */
package at.ralravex.handycubes.base

class ReverseConnectedObject :  Document(){
    var checked = false
    var visibility = 0
}
