/*
 * Represents one media file that belongs to a MediaPackage, stored as a row of the MediaItem table
 * keyed by RefID. save calls insert or update depending on exists. insert, update and delete each
 * run the base operation first and then write this table's row, using getValues for the column
 * values.
 */
package at.ralravex.handycubes.diary

import android.content.ContentValues
import android.content.Context

import at.ralravex.handycubes.BaseObject
import at.ralravex.handycubes.getDatabase

import java.io.File

import org.jetbrains.anko.db.delete

class MediaItem: BaseObject {
    /**
     * Copied from the package when the item is constructed, and not changed by
     * MediaItemCollection.save, which only refreshes mediaPackageRefID.
     */
    var mediaPackageID: Long
    var mediaPackageRefID: Long = 0
    var file: String? = null
    var mimeType: Type? = null
    var thumb: String? = null

    /**
     * getValues stores the constant's name, for example "video", not its MIME string such as
     * "video/mpeg".
     */
    enum class Type(val type: String) {
        image("image/jpeg"), //.jpg
        video("video/mpeg"),
        audio("audio/x-mpeg")
    }

    constructor(mediaPackage: MediaPackage): super() {
        mediaPackageID = mediaPackage.ID
        mediaPackageRefID = mediaPackage.refID
    }

    constructor(mediaPackage: MediaPackage, file: String, type: Type?, thumb: String?): this(mediaPackage) {
        this.file = file
        this.mimeType = type
        this.thumb = thumb
    }

    override fun save(ctx: Context) {
        if (!this.exists(ctx)) this.insert(ctx) else this.update(ctx)
    }

    override fun insert(ctx: Context) {
        super.insert(ctx)
        ctx.getDatabase().use {
            this.insert("MediaItem", null, this@MediaItem.getValues())
        }
    }

    override fun update(ctx: Context) {
        super.update(ctx)
        ctx.getDatabase().use {
            // The WHERE clause is built by putting the numeric refID straight into the SQL text.
            this.update("MediaItem", this@MediaItem.getValues(), "RefID = ${refID}", null)
        }
    }

    override fun delete(ctx: Context) {
        super.delete(ctx)
        ctx.getDatabase().use {
            this.delete("MediaItem", "RefID = $refID")
        }
    }

    fun getValues(): ContentValues {
        val values = ContentValues()
        values.put("RefID",  refID)
        values.put("MediaPackageID", mediaPackageID)
        values.put("MediaPackageRefID", mediaPackageRefID)
        // A null path is stored as an empty string. A relative path is first resolved against the
        // process's working directory.
        values.put("File", file?.let { File(it).absolutePath } ?: "")
        values.put("Thumb", thumb?.let { File(it).absolutePath } ?: "")
        // A null mimeType is stored as "image".
        values.put("MimeType", mimeType?.name ?: Type.image.name)
        return values
    }
}
