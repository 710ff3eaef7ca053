/*
 * A permission entry whose checked flag PermissionAdapter toggles, plus add and remove flags.
 */
package at.ralravex.handycubes.base

import at.ralravex.handycubes.BaseObject

class PermissionObject: BaseObject() {
    var checked = false
    var isAllowedToAdd = false
    var isAllowedToRemove = false
}
