/*
 * Sends log entries to a remote service and keeps them in the local RemoteLog table when sending
 * fails, so they can be uploaded later. error and info fill a new entry on a background coroutine,
 * write it to the Android log, and send it through Khttp.sendRemoteLog; only a false result leads
 * to save. uploadAllErrors reads every stored row back through the annotated constructor and
 * deletes each row whose resend succeeds. search builds a server-side query for log entries
 * instead of reading the local table.
 */
package at.ralravex.handycubes.base

import android.content.Context
import android.util.Log
import at.ralravex.handycubes.Khttp
import at.ralravex.handycubes.getDatabase
import at.ralravex.handycubes.utils.getOsName
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.db.ClassParserConstructor
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select

/**
 * classParser fills this constructor from each row's columns in order, so the parameter order must
 * match the RemoteLog table's column order.
 */
class RemoteLog @ClassParserConstructor
constructor(
	var ID: Long,
	var errorKey: String,
	var message: String,
	var text: String,
	var machineName: String,
	var user: String,
	var comment: String,
	var level: Int,
	var clientTimeStamp: Long
	, var version: String
	, var parameters: String

) {
	// Fills in the device description, Session.user, SDK and OS info, and the current time in
	// whole seconds.
	constructor() : this(0
		, ""
		, ""
		, ""
		, android.os.Build.MANUFACTURER + "," + android.os.Build.BRAND + "," + android.os.Build.MODEL + "," + android.os.Build.DEVICE
		, Session.user
		, "SDK: " + android.os.Build.VERSION.SDK_INT + ", OS: " + getOsName()
		, 0
		, System.currentTimeMillis() / 1000
		, "0.9696"
		, ""
	)

	var clientTimeStampString = ""

	fun save(ctx: Context) {
		// Entries with the same second and message count as duplicates, so two identical messages
		// logged within one second leave only one row.
		if (!exists(ctx)) {
			ctx.getDatabase().use {
				// ID is not written, so it takes whatever value the table gives the new row.
				val args = java.util.ArrayList<Pair<String, Any>>()
				args.add(Pair("ErrorKey", errorKey))
				args.add(Pair("Message", message))
				args.add(Pair("Text", text))
				args.add(Pair("MachineName", machineName))
				args.add(Pair("User", user))
				args.add(Pair("Comment", comment))
				args.add(Pair("Level", level))
				args.add(Pair("ClientTimeStamp", clientTimeStamp))
				args.add(Pair("Version", version))
				args.add(Pair("Parameters", parameters))

				insert("RemoteLog", *args.toTypedArray())
			}
		}
	}

	fun exists(ctx: Context): Boolean {

		val entries = ctx.getDatabase().use {
			val cursor = select("RemoteLog")
				.whereArgs("ClientTimeStamp = {ts} and Message = {msg}", "ts" to clientTimeStamp, "msg" to message)
			cursor.exec {
				count
			}
		}

		return entries > 0
	}

	companion object {

		fun error(ctx: Context, errorKey: String, message: String, exception: Exception) {
			GlobalScope.launch {
				val remotelog = RemoteLog()
				remotelog.errorKey = "handyCubes.$errorKey"
				remotelog.message = message
				remotelog.text = exception.toString()
				remotelog.level = 3

				// Log
				try {
					// Any exception thrown by this log call is swallowed, so the entry is still
					// sent.
					Log.e("RemoteLog.Error", exception.message)
				} catch (e: Exception) {
				}

				// Senden
				val sent = Khttp.sendRemoteLog(ctx, remotelog)

				// Falls nicht verbindung erfolgreich, dann Fehler in Logtabelle schreiben für späteren Upload
				if (!sent) {
					remotelog.save(ctx)
				}
			}
		}

		fun info(ctx: Context, errorKey: String, message: String) {
			GlobalScope.launch {
				val remotelog = RemoteLog()
				remotelog.errorKey = "handyCubes.$errorKey"
				remotelog.message = message
				remotelog.text = "INFO"
				remotelog.level = 5

				// Log
				Log.e("RemoteLog.Error", message)

				// Senden
				val sent = Khttp.sendRemoteLog(ctx, remotelog)

				// Falls nicht verbindung erfolgreich, dann Fehler in Logtabelle schreiben für späteren Upload
				if (!sent) {
					remotelog.save(ctx)
				}
			}
		}

		/**
		 * Runs on the caller's thread. Rows whose resend fails stay in the table for the next
		 * call.
		 */
		fun uploadAllErrors(ctx: Context){
			val allLogs = getAllErrors(ctx)
			for(log in allLogs) {
				if (Khttp.sendRemoteLog(ctx, log)) {
					ctx.getDatabase().use {
						delete("RemoteLog", "ID=${log.ID}")
					}
				}
			}
		}

		fun getAllErrors(ctx: Context): List<RemoteLog> {
			return ctx.getDatabase().use {
				select("RemoteLog").parseList(classParser<RemoteLog>())
			}
		}

		fun search(id: Long): Search {
			// Erstelle Suchoperation
			val search = Search()
			// Adds ID, error key and page size filters, plus the columns to return.
			search.queryFullName = "RalraVex.Data.Base.CustomerLog"
			search.parameters.add(Search.Parameter("ID", id))
			search.parameters.add(Search.Parameter("Error Key", ""))
			search.parameters.add(Search.Parameter("Pagesize", 50))
			search.columns.add(Search.Column("clientTimeStamp"))
			search.columns.add(Search.Column("Text"))
			search.columns.add(Search.Column("Message"))
			search.columns.add(Search.Column("ErrorKey"))
			search.columns.add(Search.Column("User"))
			search.columns.add(Search.Column("Version"))
			search.columns.add(Search.Column("MachineName"))

			return search
		}
	}
}
