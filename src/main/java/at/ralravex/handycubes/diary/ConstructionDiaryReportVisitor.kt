/*
 * Enumeration entry extended with a checked flag and free-text description.
 */
package at.ralravex.handycubes.diary

import at.ralravex.handycubes.Enumeration

class ConstructionDiaryReportVisitor : Enumeration() {

    var checked: Boolean = false
    var description: String = ""

}
