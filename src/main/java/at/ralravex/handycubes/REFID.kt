/*
 * Holds two Long reference ids, one for an item and one for its project.
 */
package at.ralravex.handycubes

class REFID(val refID: Long, val projectRefID: Long)
