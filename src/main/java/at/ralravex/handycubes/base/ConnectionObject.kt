package at.ralravex.handycubes.base

import at.ralravex.handycubes.BaseObject

import com.fasterxml.jackson.annotation.JsonProperty

import java.util.ArrayList

class ConnectionObject(): BaseObject() {
    @JsonProperty("SecurityFolders")
    var SecurityFolders: List<Long> = ArrayList<Long>()
    @JsonProperty("NotifyUsers")
    var NotifyUsers: List<Long> = ArrayList<Long>()
    val revConnectedObjects: ArrayList<ReverseConnectedObject> = ArrayList()
    val Permissions: ArrayList<PermissionObject> = ArrayList()
    val Notification: ArrayList<Long> = ArrayList()
}
