/*
 * Keeps objects under string keys in one process-wide Hashtable, so an object can be handed to a
 * later reader that takes it once.
 */
package at.ralravex.handycubes.email

import java.util.Hashtable

class InstanceHolder private constructor() {
    private val _hash = Hashtable<String, Any>()

    companion object {
        // Created lazily by getInstance on first use.
        private var instance: InstanceHolder? = null


        private fun getInstance(): InstanceHolder {
            if (instance == null) {
                instance = InstanceHolder()
            }
            return instance!!
        }

        fun addObjectForKey(customObject: Any, key: String) {
            getInstance()._hash[key] = customObject
        }

        // Returns the stored object and removes it from the holder
        fun getObjectForKey(key: String): Any {
            // The !! throws when the key is absent, so callers check hasObject first.
            val dataobject = getInstance()._hash[key]!!
            getInstance()._hash.remove(key)
            return dataobject
        }

        fun hasObject(key: String): Boolean {
            return getInstance()._hash.containsKey(key)

        }
    }
}
