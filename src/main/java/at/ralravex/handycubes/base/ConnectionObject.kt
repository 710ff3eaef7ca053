/*
 * Extends BaseObject with lists of folder and user IDs mapped to the JSON names "SecurityFolders"
 * and "NotifyUsers", plus lists of reverse connections, permissions and notification IDs.
 */
package at.ralravex.handycubes.base

import at.ralravex.handycubes.BaseObject

import com.fasterxml.jackson.annotation.JsonProperty

import java.util.ArrayList

class ConnectionObject(): BaseObject() {
    @JsonProperty("SecurityFolders")
    var securityFolders: MutableList<Long> = ArrayList<Long>()
    @JsonProperty("NotifyUsers")
    var notifyUsers: MutableList<Long> = ArrayList<Long>()
    val revConnectedObjects: ArrayList<ReverseConnectedObject> = ArrayList()
    val permissions: ArrayList<PermissionObject> = ArrayList()
    val Notification: ArrayList<Long> = ArrayList()
}
