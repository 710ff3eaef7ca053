/*
 * Holds one project entry's ids, labels, code, parent label and report date as a Long.
 */
package at.ralravex.handycubes

class SortedProjects(
        val id: Long,
        val refID: Long,
        val UID : String,
        val Label: String,
        var Code: String,
        var ParentObjectLabel: String?,
        var reportdate: Long
        )
