/*
 * A list of Folder objects for kotlinx serialization, carrying one polymorphic BaseObject.
 */
package at.ralravex.handycubes.base

import at.ralravex.handycubes.BaseObject
import kotlinx.serialization.Polymorphic
import kotlinx.serialization.Serializable

@Serializable
class FolderList(@Polymorphic var baseObject: BaseObject): ArrayList<Folder>() {
}
