/*
 * Reads the first column of each remaining cursor row into a list of Long or String, and closes
 * the cursor afterwards.
 */
package at.ralravex.handycubes.utils

import android.database.Cursor

class DBparser {
    companion object {
        fun ParseLongList(c: Cursor): List<Long> {
            val returnValue = mutableListOf<Long>()
            if (c.count > 0) {
                // The loop advances before it reads. A fresh cursor at position -1 with count 3
                // reads rows 0, 1 and 2, then stops at position 2.
                while (c.position < c.count - 1) {
                    c.moveToNext()
                    returnValue.add(c.getLong(0))
                }
            }
            // The cursor is closed even when it is empty, so callers must not use it afterwards.
            c.close()
            return returnValue
        }

        fun ParseStringList(c: Cursor): List<String> {
            val returnValue = mutableListOf<String>()
            if (c.count > 0) {
                while (c.position < c.count - 1) {
                    c.moveToNext()
                    returnValue.add(c.getString(0))
                }
            }
            c.close()
            return returnValue
        }
    }
}
