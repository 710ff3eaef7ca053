/*
 * Creates a UserThread for the given user that runs block, applies the optional daemon, priority,
 * name and class loader settings, and may then start it and wait for it to end.
 */
package at.ralravex.handycubes.utils

import at.ralravex.handycubes.base.Session

    fun userThread(start: Boolean = true, isDaemon: Boolean = false,
                   contextClassLoader: ClassLoader? = null,
                   name: String? = null, priority: Int = -1, user: String = Session.user, wait: Boolean = false,
                   block: () -> Unit): UserThread{
        val thread = object : UserThread(user) {
            override fun run() {
                block()
            }
        }
        if (isDaemon)
            thread.setDaemon(true)
        // The default of -1 skips this, so the thread keeps the priority it inherits.
        if (priority > 0)
            thread.setPriority(priority)
        // Without a name, the thread takes the user string as its name.
        thread.setName(name ?: user)
        if (contextClassLoader != null)
            thread.setContextClassLoader(contextClassLoader)
        if (start)
            thread.start()
        // Joining a thread that was never started returns at once, so wait only blocks when start
        // is true.
        if (wait)
            thread.join()
        return thread
    }
