// Stand-in for Anko SQLite's row parsers (org.jetbrains.anko.db), written from this app's calls:
// classParser, rowParser, RowParser, MapRowParser, Cursor.parseList/parseSingle.
package org.jetbrains.anko.db

import android.database.Cursor
import java.lang.reflect.Constructor

/** Marks the constructor classParser fills with a row's columns, in column order. */
@Target(AnnotationTarget.CONSTRUCTOR)
@Retention(AnnotationRetention.RUNTIME)
annotation class ClassParserConstructor

/** Gets a row's values in column order: Long, Double, String, ByteArray or null. */
interface RowParser<out T> {
    fun parseRow(columns: Array<Any?>): T
}

/** Gets a row as column name to value. */
interface MapRowParser<out T> {
    fun parseRow(columns: Map<String, Any?>): T
}

fun <T> Cursor.parseList(parser: RowParser<T>): List<T> {
    val result = ArrayList<T>(count)
    if (moveToFirst()) {
        do result.add(parser.parseRow(readRow(this))) while (moveToNext())
    }
    return result
}

fun <T> Cursor.parseList(parser: MapRowParser<T>): List<T> {
    val result = ArrayList<T>(count)
    if (moveToFirst()) {
        do {
            val row = readRow(this)
            val map = LinkedHashMap<String, Any?>(row.size)
            for (i in row.indices) map[getColumnName(i)] = row[i]
            result.add(parser.parseRow(map))
        } while (moveToNext())
    }
    return result
}

/** Parses the cursor's only row; fails when it has none or more than one. */
fun <T> Cursor.parseSingle(parser: RowParser<T>): T {
    if (count != 1) throw IllegalStateException("parseSingle expects one row, the query gave $count")
    moveToFirst()
    return parser.parseRow(readRow(this))
}

private fun readRow(cursor: Cursor): Array<Any?> = Array(cursor.columnCount) { i ->
    when (cursor.getType(i)) {
        Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(i)
        Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(i)
        Cursor.FIELD_TYPE_STRING -> cursor.getString(i)
        Cursor.FIELD_TYPE_BLOB -> cursor.getBlob(i)
        else -> null
    }
}

/**
 * Builds a T from each row through its constructor marked @ClassParserConstructor, or else the
 * one whose parameter count equals the column count. Values are converted to the parameter types
 * (e.g. Long to Int).
 */
inline fun <reified T : Any> classParser(): RowParser<T> = ClassParser(T::class.java)

class ClassParser<T>(private val type: Class<T>) : RowParser<T> {
    override fun parseRow(columns: Array<Any?>): T {
        val constructor = findConstructor(columns.size)
        val types = constructor.parameterTypes
        if (types.size != columns.size) {
            throw IllegalStateException("${type.name}: the constructor takes ${types.size} values, the row has ${columns.size}")
        }
        val args = Array(columns.size) { convert(columns[it], types[it]) }
        return constructor.newInstance(*args)
    }

    private fun findConstructor(columnCount: Int): Constructor<T> {
        @Suppress("UNCHECKED_CAST")
        val candidates = (type.declaredConstructors as Array<Constructor<T>>).filter { !it.isSynthetic }
        val chosen = candidates.firstOrNull { it.isAnnotationPresent(ClassParserConstructor::class.java) }
            ?: candidates.firstOrNull { it.parameterTypes.size == columnCount }
            ?: throw IllegalStateException("${type.name} has no constructor for $columnCount columns")
        chosen.isAccessible = true
        return chosen
    }

    private fun convert(value: Any?, to: Class<*>): Any? {
        if (value == null) {
            return if (to.isPrimitive) convert(0L, to) else null
        }
        if (to == String::class.java || to == CharSequence::class.java) return value.toString()
        val number: Number = value as? Number
            ?: (value as? String)?.let { it.toLongOrNull() ?: it.toDoubleOrNull() }
            ?: return value
        return when (to) {
            java.lang.Long.TYPE, java.lang.Long::class.java -> number.toLong()
            java.lang.Integer.TYPE, java.lang.Integer::class.java -> number.toInt()
            java.lang.Short.TYPE, java.lang.Short::class.java -> number.toShort()
            java.lang.Byte.TYPE, java.lang.Byte::class.java -> number.toByte()
            java.lang.Double.TYPE, java.lang.Double::class.java -> number.toDouble()
            java.lang.Float.TYPE, java.lang.Float::class.java -> number.toFloat()
            java.lang.Boolean.TYPE, java.lang.Boolean::class.java -> number.toLong() != 0L
            else -> value
        }
    }
}

/** A RowParser that hands the row's five values to parser, cast to its parameter types. */
@Suppress("UNCHECKED_CAST")
fun <T1, T2, T3, T4, T5, R> rowParser(parser: (T1, T2, T3, T4, T5) -> R): RowParser<R> =
    object : RowParser<R> {
        override fun parseRow(columns: Array<Any?>): R {
            if (columns.size != 5) throw IllegalStateException("rowParser expects 5 columns, the row has ${columns.size}")
            return parser(columns[0] as T1, columns[1] as T2, columns[2] as T3, columns[3] as T4, columns[4] as T5)
        }
    }

/** A RowParser that hands the row's six values to parser, cast to its parameter types. */
@Suppress("UNCHECKED_CAST")
fun <T1, T2, T3, T4, T5, T6, R> rowParser(parser: (T1, T2, T3, T4, T5, T6) -> R): RowParser<R> =
    object : RowParser<R> {
        override fun parseRow(columns: Array<Any?>): R {
            if (columns.size != 6) throw IllegalStateException("rowParser expects 6 columns, the row has ${columns.size}")
            return parser(columns[0] as T1, columns[1] as T2, columns[2] as T3, columns[3] as T4, columns[4] as T5, columns[5] as T6)
        }
    }
