package at.ralravex.handycubes.contact

/**
 * Plain holder of call fields. Caller and Receiver are strings here, unlike the Long ids in
 * PhoneCallObjekt.
 */
class PhoneCallObjectAdapter {

    var PhoneNumber: String = ""
    var Caller: String = ""
    var Receiver: String = ""
    var StartTime: Long = 0
    var EndTime: Long = 0
    var CallType: String = ""
}
