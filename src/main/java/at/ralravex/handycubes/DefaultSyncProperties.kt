/*
 * Immutable holder pairing an ID and RefID with an integer Sync value.
 */
package at.ralravex.handycubes

class DefaultSyncProperties (val ID: Long, val RefID: Long,  val Sync: Int)  {

}
