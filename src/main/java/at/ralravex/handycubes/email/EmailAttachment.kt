/*
 * Keeps an email-to-attachment link in the EmailAttachment table, keyed by RefID. insert and
 * update run the Document step first, then write EmailRefID and RefID. loadByRefID reads back
 * EmailRefID from the first row matching RefID.
 */
package at.ralravex.handycubes.email

import android.content.Context
import at.ralravex.handycubes.base.Document
import at.ralravex.handycubes.database
import org.jetbrains.anko.db.ClassParserConstructor
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update

class EmailAttachment : Document {
    /**
     * classParser builds each selected row through this constructor, so its two parameters must
     * line up with the table's columns.
     */
    @ClassParserConstructor
    constructor(emailRefID: Long, refID: Long) : this() {
        this.emailRefID = emailRefID
        this.refID = refID
    }

    var emailRefID: Long = 0

    override fun insert(ctx: Context) {
        super.insert(ctx)
        ctx.database.use {
            insert(
                "EmailAttachment",
                Pair("EmailRefID", emailRefID),
                Pair("RefID", refID)
            )
        }
    }

    override fun update(ctx: Context) {
        super.update(ctx)
        ctx.database.use {
            update(
                "EmailAttachment",
                Pair("EmailRefID", emailRefID),
                Pair("RefID", refID)
            )
                .whereArgs("RefID = $refID")
                .exec()
        }
    }

    override fun loadByRefID(ctx: Context) {
        super.loadByRefID(ctx)
        val rows = ctx.database.use {
            select("EmailAttachment")
                .whereArgs(
                    "RefID = $refID")
                .limit(1)
                .exec  { parseList(classParser<EmailAttachment>()) }
        }
        // When no row matches, emailRefID keeps whatever value it already had.
        if (rows.isNotEmpty()) {
            emailRefID = rows[0].emailRefID
        }
    }

    constructor() : super()
}
