package at.ralravex.handycubes.utils

/**
 * A thread that works for one user: SqlHelper takes its name as the user whose database it opens.
 */
open class UserThread : Thread()
