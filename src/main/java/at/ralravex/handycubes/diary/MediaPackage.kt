/*
 * Represents a described group of media items that is attached to a parent object and stored in
 * the MediaPackage table. Writes cascade: insert and update write the package row first and then
 * save every item. delete removes the items before the package itself.
 */
package at.ralravex.handycubes.diary

import android.content.ContentValues
import android.content.Context

import at.ralravex.handycubes.BaseObject
import at.ralravex.handycubes.getDatabase

import org.jetbrains.anko.db.delete

class MediaPackage(parentObject: BaseObject): BaseObject() {
    /**
     * Read once, at construction. A later change to the parent's refID does not reach this field.
     */
    var parentRefID = parentObject.refID
    var description: String = ""
    /**
     * The collection keeps a reference to this package, so it can read the package's refID at save
     * time.
     */
    var items = MediaItemCollection(this)


    override fun save(ctx: Context) {
        if (!this.exists(ctx)) this.insert(ctx) else this.update(ctx)
    }

    override fun insert(ctx: Context) {
        super.insert(ctx)
        ctx.getDatabase().use {
            this.insert("MediaPackage", null, this@MediaPackage.getValues())
        }
        // The items are saved after the package's own row, so each item picks up the refID the
        // package has at that point.
        this.items.save(ctx)
    }

    override fun update(ctx: Context) {
        super.update(ctx)
        ctx.getDatabase().use {
            this.update("MediaPackage", this@MediaPackage.getValues(), "RefID = $refID", null)
        }
        this.items.save(ctx)
    }

    override fun delete(ctx: Context) {
        // The items are deleted first, while refID still identifies this package.
        this.items.delete(ctx)
        super.delete(ctx)
        ctx.getDatabase().use {
            this.delete("MediaPackage", "RefID = $refID")
        }
    }

    fun getValues(): ContentValues {
        val values = ContentValues()
        values.put("RefID", refID)
        values.put("ParentRefID", parentRefID)
        values.put("Description", description)
        return values
    }
}
