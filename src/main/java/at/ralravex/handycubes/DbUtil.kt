/*
 * Context extensions that return the shared SqlHelper built from the application context.
 */
package at.ralravex.handycubes

import android.content.Context

fun Context.getDatabase() : SqlHelper {
    return SqlHelper.getInstance(applicationContext)
}

@get:JvmName("database")
val Context.database: SqlHelper get() = getDatabase()
