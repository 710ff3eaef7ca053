/*
 * A list of BaseObject items that Jackson serializes through the filter named "serializer".
 */
package at.ralravex.handycubes.base

import at.ralravex.handycubes.BaseObject
import com.fasterxml.jackson.annotation.JsonFilter

@JsonFilter("serializer")
class FolderItems: ArrayList<BaseObject>() {
}
