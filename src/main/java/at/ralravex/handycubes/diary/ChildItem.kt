package at.ralravex.handycubes.diary

/**
 * One child row of an activity in Gewerke: a worker count for one qualification (default_), or the
 * activity's description (note) or equipment text (equipment).
 */
class ChildItem(val name: String) {

    var count: Int = 0

    /**
     * Set only on worker rows; note and equipment rows never read it.
     */
    lateinit var workers: ConstructionDiaryReportWorkers
    var note: String = ""
    var type: eType = eType.default_

    enum class eType {
        default_, note, equipment
    }
}
