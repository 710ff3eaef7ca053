// Stand-in for Anko SQLite (org.jetbrains.anko.db), written from this app's calls: the managed
// helper, createTable, insert/update/delete with column pairs and the select query builder.
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * SQLiteOpenHelper whose use {} may be called from any thread: the database stays open while at
 * least one use {} runs and is closed when the last one ends.
 */
abstract class ManagedSQLiteOpenHelper(
    ctx: Context,
    name: String?,
    factory: SQLiteDatabase.CursorFactory?,
    version: Int
) : SQLiteOpenHelper(ctx, name, factory, version) {

    private var openUses = 0

    fun <T> use(f: SQLiteDatabase.() -> T): T {
        val db = openDatabase()
        try {
            return db.f()
        } finally {
            closeDatabase()
        }
    }

    @Synchronized
    private fun openDatabase(): SQLiteDatabase {
        val db = writableDatabase
        openUses++
        return db
    }

    @Synchronized
    private fun closeDatabase() {
        if (--openUses == 0) close()
    }
}

/** A column type with its modifiers, e.g. INTEGER + PRIMARY_KEY. */
class SqlType(val definition: String) {
    operator fun plus(modifier: SqlType) = SqlType("$definition ${modifier.definition}")
}

val INTEGER = SqlType("INTEGER")
val TEXT = SqlType("TEXT")
val BLOB = SqlType("BLOB")
val PRIMARY_KEY = SqlType("PRIMARY KEY")
val AUTOINCREMENT = SqlType("AUTOINCREMENT")

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean = false, vararg columns: Pair<String, SqlType>) {
    val ifNot = if (ifNotExists) "IF NOT EXISTS " else ""
    val cols = columns.joinToString(", ") { "`${it.first}` ${it.second.definition}" }
    execSQL("CREATE TABLE $ifNot`$tableName`($cols)")
}

fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long =
    insert(tableName, null, toContentValues(values))

fun SQLiteDatabase.update(tableName: String, vararg values: Pair<String, Any?>) =
    UpdateQueryBuilder(this, tableName, values)

fun SQLiteDatabase.delete(tableName: String, whereClause: String = "", vararg args: Pair<String, Any>): Int =
    delete(tableName, applyArguments(whereClause, args).ifEmpty { null }, null)

fun SQLiteDatabase.select(tableName: String, vararg columns: String) =
    SelectQueryBuilder(this, tableName, columns)

class UpdateQueryBuilder(
    private val db: SQLiteDatabase,
    private val tableName: String,
    private val values: Array<out Pair<String, Any?>>
) {
    private var where: String? = null

    /** The where clause; {name} is replaced by the value paired with name. */
    fun whereArgs(select: String, vararg args: Pair<String, Any>) = apply {
        where = applyArguments(select, args)
    }

    /** Returns the number of changed rows. */
    fun exec(): Int = db.update(tableName, toContentValues(values), where, null)
}

class SelectQueryBuilder(
    private val db: SQLiteDatabase,
    private val tableName: String,
    private val columns: Array<out String>
) {
    private var where: String? = null
    private var whereValues: Array<out String>? = null
    private var order: String? = null
    private var limitCount: String? = null

    /** The where clause; {name} is replaced by the value paired with name. */
    fun whereArgs(select: String, vararg args: Pair<String, Any>) = apply {
        where = applyArguments(select, args)
        whereValues = null
    }

    /** The where clause with ? placeholders, filled in order from args. */
    fun whereSimple(select: String, vararg args: String) = apply {
        where = select
        whereValues = args
    }

    /** An ORDER BY term such as "RefID desc". */
    fun orderBy(value: String) = apply { order = value }

    fun limit(count: Int) = apply { limitCount = count.toString() }

    /** Runs the query, hands the cursor to f and closes it afterwards. */
    fun <T> exec(f: Cursor.() -> T): T {
        val cursor = db.query(tableName, if (columns.isEmpty()) null else columns, where,
            whereValues, null, null, order, limitCount)
        return cursor.use { it.f() }
    }

    fun <T> parseList(parser: RowParser<T>): List<T> = exec { this.parseList(parser) }

    fun <T> parseSingle(parser: RowParser<T>): T = exec { this.parseSingle(parser) }
}

private fun toContentValues(values: Array<out Pair<String, Any?>>): ContentValues {
    val cv = ContentValues()
    for ((key, value) in values) {
        when (value) {
            null -> cv.putNull(key)
            is Boolean -> cv.put(key, if (value) 1L else 0L)
            is Byte -> cv.put(key, value)
            is Short -> cv.put(key, value)
            is Int -> cv.put(key, value)
            is Long -> cv.put(key, value)
            is Float -> cv.put(key, value)
            is Double -> cv.put(key, value)
            is ByteArray -> cv.put(key, value)
            else -> cv.put(key, value.toString())
        }
    }
    return cv
}

/** Replaces each {name} in the clause by its value: strings quoted, numbers as they are. */
private fun applyArguments(clause: String, args: Array<out Pair<String, Any>>): String {
    if (args.isEmpty()) return clause
    val values = args.toMap()
    return Regex("\\{([^{}]+)\\}").replace(clause) { match ->
        val name = match.groupValues[1]
        if (!values.containsKey(name)) throw IllegalArgumentException("No value given for {$name} in: $clause")
        when (val v = values[name]) {
            is String -> "'" + v.replace("'", "''") + "'"
            is Boolean -> if (v) "1" else "0"
            else -> v.toString()
        }
    }
}
