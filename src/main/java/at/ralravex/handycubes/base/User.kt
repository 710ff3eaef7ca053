/*
 * Maps rows of the local user table to User objects and wraps each query and update on that table.
 * Every companion function opens the database through getDatabase().use, runs one select or
 * update, and returns a value or a parsed User. Session.user picks the row for the image and
 * company lookups, while the lastUser setting picks it for getLastUser. The staylogged flag links
 * setStayLogged, isStayLogged and resetStayLogged: setting clears every flagged row first, and
 * isStayLogged only returns a user when exactly one row is flagged.
 */
package at.ralravex.handycubes.base

import android.content.Context
import at.ralravex.handycubes.getDatabase
import at.ralravex.handycubes.getSettingsRepository
import org.jetbrains.anko.db.ClassParserConstructor
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update

class User {

    var ID: Int? = null
    var UID = ""
    var USER = ""
    var HASH = ""
    var TOKEN = ""
    var COMPANYNAME = ""
    var IMAGE = ""
    var STAYLOGGED = 0

    constructor()

    /**
     * Anko's classParser calls this constructor with the row's columns in table order. Null
     * columns become empty strings or 0, but ID stays nullable.
     */
    @ClassParserConstructor
    constructor(ID: Int?, UID: String?, User: String?, Hash: String?, Token: String?, companyname: String?, image: String?, stayLogged: Int?) {
        this.ID = ID
        this.UID = UID ?: ""
        this.USER = User ?: ""
        this.HASH = Hash ?: ""
        this.TOKEN = Token ?: ""
        this.COMPANYNAME = companyname ?: ""
        this.IMAGE = image ?: ""
        this.STAYLOGGED = stayLogged ?: 0
    }

    /**
     * Builds a user for insert and update, which write only USER, HASH and TOKEN. ID stays null
     * and the other fields keep their defaults.
     */
    constructor(user: String, hash: String, token: String) {
        this.USER = user
        this.HASH = hash
        this.TOKEN = token
    }

    companion object {

        fun getImagePath(ctx: Context): String {
            var result: String = ""
            ctx.getDatabase().use {
                select("user", "IMAGE").whereArgs("user = {user}", "user" to "${Session.user}").exec {
                    // Only the first matching row is read. With no match, or a null column, the
                    // result stays an empty string.
                    if (count > 0) {
                        moveToNext()
                        if (getString(0) != null) {
                            result = getString(0)
                        }
                    }
                }
            }
            return result
        }

        fun getCompany(ctx: Context): String {
            var result: String = ""
            ctx.getDatabase().use {
                select("user", "COMPANYNAME").whereArgs("user = {user}", "user" to "${Session.user}").exec {
                    // Same lookup as getImagePath, but for the COMPANYNAME column.
                    if (count > 0) {
                        moveToNext()
                        if (getString(0) != null) {
                            result = getString(0)
                        }
                    }
                }
            }
            return result
        }

        fun isStayLogged(ctx: Context): User? {
            val dbh = ctx.getDatabase()
            return dbh.use {
                select("user").whereArgs("staylogged = 1").exec {
                    // Zero flagged rows and several flagged rows both give null.
                    if (count == 1) parseSingle(classParser<User>()) else null
                }
            }
        }

        fun getLastUser(ctx: Context): User? {
            // Without a stored lastUser setting, the default value is used as the lookup key.
            val user = ctx.getSettingsRepository().getValue("lastUser", "")
            val dbh = ctx.getDatabase()
            return dbh.use {
                select("user").whereArgs("user = {user}", "user" to user).exec {
                    if (count == 1) parseSingle(classParser<User>()) else null
                }
            }
        }

        fun setStayLogged(ctx: Context, user: String) {
            ctx.getDatabase().use {
                // Clearing every flag before setting the new one leaves only the chosen user's
                // rows flagged.
                update("user", "staylogged" to 0).whereArgs("staylogged = 1").exec()
                update("user", "staylogged" to 1).whereArgs("User = {user}", "user" to user).exec()
            }
        }

        fun exists(ctx: Context, user: String): Boolean {
            return ctx.getDatabase().use {
                select("user").whereArgs("user = {user}", "user" to user).exec { count == 1 }
            }
        }

        /** Whether [hash] is the password hash stored for [user] at its last online login. */
        fun hashMatches(ctx: Context, user: String, hash: String): Boolean {
            return ctx.getDatabase().use {
                select("user", "HASH").whereArgs("user = {user}", "user" to user).exec {
                    // && short-circuits, so the cursor moves only when exactly one row matches.
                    // Trimming both sides ignores surrounding whitespace, and a null stored hash
                    // never matches.
                    count == 1 && moveToNext() && getString(0)?.trim() == hash.trim()
                }
            }
        }

        fun insert(ctx: Context, user: User): Long {
            return ctx.getDatabase().use {
                // SQLite table names ignore case, so this writes to the same user table the
                // selects read. It returns the new row id from the insert call.
                insert("USER",
                        "USER" to user.USER,
                        "HASH" to user.HASH,
                        "TOKEN" to user.TOKEN
                )
            }
        }

        fun update(ctx: Context, user: User): Int {
            return ctx.getDatabase().use {
                // Returns the number of rows changed, which is 0 when no row has this USER value.
                update("USER",
                        "USER" to user.USER,
                        "HASH" to user.HASH,
                        "TOKEN" to user.TOKEN
                ).whereArgs("USER = {user}", "user" to user.USER).exec()
            }
        }

        fun resetStayLogged(ctx: Context): Int {
            return ctx.getDatabase().use {
                update("user",
                        "staylogged" to 0
                ).whereArgs("staylogged = 1").exec()
            }
        }

        /**
         * True only when the user table holds no rows at all.
         */
        fun isFirstTimeOpen(ctx: Context): Boolean {
            return ctx.getDatabase().use {
                select("user").exec { count }
            } < 1
        }
    }
}
