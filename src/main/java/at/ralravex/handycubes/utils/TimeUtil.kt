/*
 * Builds, parses and compares date-time strings and epoch values, mostly in the default time zone,
 * using Calendar for the current moment and SimpleDateFormat with a German locale for most
 * patterns. Two units coexist. Most helpers take or return whole seconds and multiply by 1000
 * before building a Date. The email, phone-call and date parsers, and the today and this-year
 * checks, work in milliseconds. The underscore layout written by getStringDateTime is parsed back
 * by getUnixFromString, getformateddate and getformatedtime, so these producers and consumers must
 * keep the same pattern. Each call creates its own formatter, so no formatter state is shared.
 */
package at.ralravex.handycubes.utils

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Day and hour lengths in seconds, not milliseconds: 24 × 3600 = 86400. They fit the second-based
 * values used by addUnixDay and subUnixDay.
 */
const val unixDay:Long = 86400
const val unixHour:Long = 3600


/**
 * Each field is zero-padded by hand. Values below 10 get a "0" prepended and others are converted
 * as they are, so 7 minutes becomes "07" and 42 stays "42". The result matches the pattern
 * getUnixFromString parses.
 */
fun getStringDateTime(): String {
    val now = Calendar.getInstance()
    // Calendar.MONTH is zero-based: May is index 4 and prints as "05".
    val Y = now[Calendar.YEAR].toString()
    val M =
            if (now[Calendar.MONTH] + 1 < 10) "0" + (now[Calendar.MONTH] + 1) else (now[Calendar.MONTH] + 1)
                    .toString()
    val D =
            if (now[Calendar.DAY_OF_MONTH] < 10) "0" + now[Calendar.DAY_OF_MONTH] else now[Calendar.DAY_OF_MONTH]
                    .toString()
    val h =
            if (now[Calendar.HOUR_OF_DAY] < 10) "0" + now[Calendar.HOUR_OF_DAY] else now[Calendar.HOUR_OF_DAY]
                    .toString()
    val m =
            if (now[Calendar.MINUTE] < 10) "0" + now[Calendar.MINUTE] else now[Calendar.MINUTE]
                    .toString()
    val s =
            if (now[Calendar.SECOND] < 10) "0" + now[Calendar.SECOND] else now[Calendar.SECOND]
                    .toString()
    return "$Y-$M-$D" + "_" + "$h:$m:$s"
}
/**
 * Today's date with a fixed 00:00:01 time, in the same layout as getStringDateTime. Passing it to
 * getUnixFromString gives the epoch second one second after local midnight.
 */
fun getStringDateTimeforUnix(): String {
    val now = Calendar.getInstance()
    val Y = now[Calendar.YEAR].toString()
    val M =
            if (now[Calendar.MONTH] + 1 < 10) "0" + (now[Calendar.MONTH] + 1) else (now[Calendar.MONTH] + 1)
                    .toString()
    val D =
            if (now[Calendar.DAY_OF_MONTH] < 10) "0" + now[Calendar.DAY_OF_MONTH] else now[Calendar.DAY_OF_MONTH]
                    .toString()
    return "$Y-$M-$D" + "_" + "00:00:01"
}

/**
 * A space separates date and time. Milliseconds follow a colon without padding, so 7 ms prints as
 * ":7" rather than ":007".
 */
fun getErrorDateTime(): String {
    val now = Calendar.getInstance()
    val Y = now[Calendar.YEAR].toString()
    val M =
            if (now[Calendar.MONTH] + 1 < 10) "0" + (now[Calendar.MONTH] + 1) else (now[Calendar.MONTH] + 1)
                    .toString()
    val D =
            if (now[Calendar.DAY_OF_MONTH] < 10) "0" + now[Calendar.DAY_OF_MONTH] else now[Calendar.DAY_OF_MONTH]
                    .toString()
    val h =
            if (now[Calendar.HOUR_OF_DAY] < 10) "0" + now[Calendar.HOUR_OF_DAY] else now[Calendar.HOUR_OF_DAY]
                    .toString()
    val m =
            if (now[Calendar.MINUTE] < 10) "0" + now[Calendar.MINUTE] else now[Calendar.MINUTE]
                    .toString()
    val s =
            if (now[Calendar.SECOND] < 10) "0" + now[Calendar.SECOND] else now[Calendar.SECOND]
                    .toString()
    val ms = now[Calendar.MILLISECOND]
    return "$Y-$M-$D $h:$m:$s:$ms"
}
/**
 * Like getStringDateTime, but an underscore and the unpadded millisecond count are appended after
 * the seconds.
 */
fun getStringDateTimeMillis(): String {
    val now = Calendar.getInstance()
    val Y = now[Calendar.YEAR].toString()
    var M =
            if (now[Calendar.MONTH] + 1 < 10) "0" + (now[Calendar.MONTH] + 1) else (now[Calendar.MONTH] + 1)
                    .toString()
    val D =
            if (now[Calendar.DAY_OF_MONTH] < 10) "0" + now[Calendar.DAY_OF_MONTH] else now[Calendar.DAY_OF_MONTH]
                    .toString()
    val h =
            if (now[Calendar.HOUR_OF_DAY] < 10) "0" + now[Calendar.HOUR_OF_DAY] else now[Calendar.HOUR_OF_DAY]
                    .toString()
    val m =
            if (now[Calendar.MINUTE] < 10) "0" + now[Calendar.MINUTE] else now[Calendar.MINUTE]
                    .toString()
    val s =
            if (now[Calendar.SECOND] < 10) "0" + now[Calendar.SECOND] else now[Calendar.SECOND]
                    .toString()
    val ms = now[Calendar.MILLISECOND]
    return "$Y-$M-$D" + "_" + "$h:$m:${s}_$ms"
}

/**
 * Parses a "T"-separated local time and returns milliseconds since the epoch, unlike
 * getUnixFromString, which returns seconds. Text that does not match throws ParseException.
 */
@Throws(ParseException::class)
fun getUnixFromEmail(datetime:String): Long {
    val format: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale. GERMANY)
    var date = format.parse(datetime)
    return date.time
}
/**
 * Same as getUnixFromEmail for "dd.MM.yyyy HH:mm:ss" input, and it also returns milliseconds.
 */
@Throws(ParseException::class)
fun getUnixFromDate(datetime:String): Long {
    val format: DateFormat = SimpleDateFormat("dd.MM.yyyy' 'HH:mm:ss", Locale. GERMANY)
    var date = format.parse(datetime)
    return date.time
}

/**
 * Takes milliseconds. The result is cut to six characters, which keeps the two-digit day, the dot
 * and at most three characters of the month name.
 */
fun getEmailDateFromUnix(unix: Long): String{
    val f= SimpleDateFormat("dd.MMM", Locale.GERMANY)
    val date = Date(unix);

    var ret = f.format(date)

    if(ret.length>=6)
        return ret.substring(0,6)
    return ret
}

/**
 * Takes milliseconds and returns the 24-hour "HH:mm" time.
 */
fun getEmailTimeFromUnix(unix: Long): String{
    val f= SimpleDateFormat("HH:mm", Locale.GERMANY)
    val date = Date(unix);

    return f.format(date);

}


/**
 * Both return whole seconds since the epoch, truncated by integer division. The epoch count itself
 * does not depend on the time zone.
 */
fun getUnixnow(): Long {
    return Date().time / 1000
}

fun getUnixUTC(): Long {
    return System.currentTimeMillis() / 1000L
}

/**
 * Expects milliseconds. Both values are divided down to seconds and rendered as local "yyyy-MM-dd"
 * strings, so the check is by calendar day in the default time zone, not a 24-hour window.
 */
fun isUnixFromToday(unix: Long): Boolean{
    val current = getStringDateFromUnix(Date().time / 1000)
    val then = getStringDateFromUnix(unix / 1000)
    if (current == then) {
        return true
    }
    return false
}

/**
 * Also expects milliseconds. format(unix) boxes the Long, and DateFormat formats a Number as
 * milliseconds before the year strings are compared.
 */
fun isUnixFromThisYear(unix: Long): Boolean{
    val current = Date().time / 1000
    val f= SimpleDateFormat("yyyy", Locale.GERMANY)
    val date = Date(current * 1000);
    val now = f.format(date)
    val then = f.format(unix)
    if (now == then) {
        return true
    }
    return false
}

/**
 * Inverse of getStringDateTime: parses the underscore layout in the default time zone and returns
 * seconds. The println logs every conversion to standard output.
 */
fun getUnixFromString(datetime: String): Long {


    val format: DateFormat = SimpleDateFormat("yyyy-MM-dd'_'HH:mm:ss", Locale. GERMANY)
    var date = format.parse(datetime)
    val unix = date.time/1000
    println("$datetime -> ${date} -> ${unix}")
    return unix
}


/**
 * Inverse of getUnixFromString: the seconds are multiplied by 1000 before the Date is built.
 */
fun getStringDateTimeFromUnix(unix: Long): String {
    val f= SimpleDateFormat("yyyy-MM-dd'_'HH:mm:ss", Locale.GERMANY)
    val date = Date(unix*1000);
    return f.format(date)
}

fun getNiceStringDateTimeFromUnix(unix: Long): String {
    val f= SimpleDateFormat("dd.' 'MMM' 'yyyy', 'HH:mm", Locale.GERMANY)
    val date = Date(unix*1000);
    return f.format(date)
}


/**
 * Plain arithmetic on seconds: adding 86400 moves the value one day forward, so 0 becomes 86400.
 */
fun addUnixDay(unix:Long) : Long{
    return unix + unixDay
}
fun subUnixDay(unix:Long) : Long{
    return unix - unixDay
}

fun getStringDateFromUnix(unix: Long): String {
    val f= SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY)
    val date = Date(unix*1000);
    return f.format(date)
}

/**
 * The JvmName is needed because this extension and the top-level function above would otherwise
 * compile to the same static method taking a long, a clash the JVM rejects.
 */
@JvmName("getStringDateOf")
fun Long.getStringDateFromUnix(): String = getStringDateFromUnix(this)

fun getStringDateFromUnixddMM(unix: Long): String {
    val f= SimpleDateFormat("dd.MM.yy", Locale.GERMANY)
    val date = Date(unix*1000);
    return f.format(date)
}

fun getStringTimeFromUnix(unix: Long): String {
    val f= SimpleDateFormat("HH:mm", Locale.GERMANY)
    val date = Date(unix*1000);
    return f.format(date)
}

/**
 * Parses the two-digit day back to an Int, so "07" returns 7.
 */
fun getStringDayFromUnix(unix: Long): Int {
    val f= SimpleDateFormat("dd", Locale.GERMANY)
    val date = Date(unix*1000);
    return f.format(date).toInt()
}
fun getStringHourFromUnix(unix: Long): String {
    val f= SimpleDateFormat("HH", Locale.GERMANY)
    val date = Date(unix*1000);
    return f.format(date)
}
fun getStringMinuteFromUnix(unix: Long): String {
    val f= SimpleDateFormat("mm", Locale.GERMANY)
    val date = Date(unix*1000);
    return f.format(date)
}


/**
 * Parses in UTC rather than the default zone, uses the default locale, and returns milliseconds.
 */
@Throws(ParseException::class)
fun getUnixFromPhoneCallDate(date:String): Long {
    val f= SimpleDateFormat("dd.MM.yyy' 'HH:mm:ss")
    f.timeZone = TimeZone.getTimeZone("UTC")
    val ret = f.parse(date)
    return ret.time
}
/**
 * Takes milliseconds and formats in the default time zone and locale, so a call time parsed as UTC
 * is shown as local time.
 */
fun getStringDateTimefromPhoneCallDate(date: Long): String {
    val f= SimpleDateFormat("dd.' 'MMM' 'yyyy', 'HH:mm")
    val date = Date(date);
    return f.format(date)
}
/**
 * Expects the getStringDateTime layout. Any dot in the German short weekday name becomes ", ", and
 * the name is joined directly to the "dd.MM.yyyy" date.
 */
fun getformateddate(date: String):String{

    val f= SimpleDateFormat("yyyy-MM-dd'_'HH:mm:ss", Locale.GERMANY)
    val ret = f.parse(date)
    val weekday= SimpleDateFormat("EEE", Locale.GERMANY).format(ret).toString()
            .replace(".",", ")
    val datestring= SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(ret)
    return "$weekday$datestring"
}

/**
 * Extracts the "HH:mm" part of a getStringDateTime-style string. Unparseable input throws
 * ParseException.
 */
fun getformatedtime (date:String): String {
    val f= SimpleDateFormat("yyyy-MM-dd'_'HH:mm:ss", Locale.GERMANY)
    return  SimpleDateFormat("HH:mm", Locale.GERMANY).format(f.parse(date))
}

/**
 * Expects "yyyy-MM-dd" as produced by getStringDate. The full weekday name goes on one line and
 * the date on the next.
 */
fun getformatedDatewithDayName(date: String):String{
    val f= SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY)
    val ret = f.parse(date)
    val weekday= SimpleDateFormat("EEEE", Locale.GERMANY).format(ret).toString()
            .replace(".",", ")
    val datestring= SimpleDateFormat("dd.MM.yyy", Locale.GERMANY).format(ret)
    return "$weekday" + "\n" + "$datestring"
}

fun getStringDate(): String {
    val now = Calendar.getInstance()
    val Y = now[Calendar.YEAR].toString()
    var M = if (now[Calendar.MONTH] + 1 < 10) "0" + (now[Calendar.MONTH] + 1) else (now[Calendar.MONTH] + 1).toString()
    val D = if (now[Calendar.DAY_OF_MONTH] < 10) "0" + now[Calendar.DAY_OF_MONTH] else now[Calendar.DAY_OF_MONTH].toString()

    return "$Y-$M-$D"
}

/**
 * The index is zero-based like Calendar.MONTH, so 0 gives the first name and 11 the last. Any
 * other value throws ArrayIndexOutOfBoundsException.
 */
fun getMonthFromInt(i : Int): String{
    val monthNames = arrayOf("Januar", "Feber", "März", "April", "May", "Juni", "July", "August", "September", "October", "November", "Dezember")
    return  monthNames[i]
}

fun getyear() : String{
    return Calendar.getInstance().get(Calendar.YEAR).toString();
}
/**
 * Month and day are returned zero-padded to two characters, matching the fields of getStringDate.
 */
fun getmonth() : String{
    val c = Calendar.getInstance()
    return if (c[Calendar.MONTH] + 1 < 10) "0" + (c[Calendar.MONTH] + 1) else (c[Calendar.MONTH] + 1).toString()
}
fun getday() : String{
    val c = Calendar.getInstance();
    return  if (c[Calendar.DAY_OF_MONTH] < 10) "0" + c[Calendar.DAY_OF_MONTH] else c[Calendar.DAY_OF_MONTH].toString()
}

/**
 * Maps 1 to the Monday abbreviation through 7 to Sunday. Each result ends in ", " so a date can
 * follow directly, and any other number gives an empty string.
 */
fun getWeekday(wd: Int) : String{
    return when (wd) {
        1 -> {
            "Mo, "
        }
        2 -> {
            "Di, "
        }
        3 -> {
            "Mi, "
        }
        4 -> {
            "Do, "
        }
        5 -> {
            "Fr, "
        }
        6 -> {
            "Sa, "
        }
        7 -> {
            "So, "
        }
        else -> ""
    }
}
