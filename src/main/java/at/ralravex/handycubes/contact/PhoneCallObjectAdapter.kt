/*
 * Holds plain fields describing a phone call, all defaulting to empty or zero.
 */
package at.ralravex.handycubes.contact

class PhoneCallObjectAdapter {

    var phoneNumber: String = ""
    var caller: String = ""
    var receiver: String = ""
    var startTime: Long = 0
    var endTime: Long = 0
    var callType: String = ""
}
