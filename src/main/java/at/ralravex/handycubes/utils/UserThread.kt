package at.ralravex.handycubes.utils

import at.ralravex.handycubes.base.Session

/**
 * A thread that works for one user: SqlHelper opens that user's database on it, whatever its name.
 */
open class UserThread(val user: String = Session.user) : Thread()
