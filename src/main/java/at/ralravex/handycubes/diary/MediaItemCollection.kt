/*
 * Holds the media items of one package. save writes the package's current refID into each item
 * before saving it, and delete removes every item.
 */
package at.ralravex.handycubes.diary

import android.content.Context

class MediaItemCollection(val mediaPackage: MediaPackage): ArrayList<MediaItem>() {

    fun save(ctx: Context) {
        this.forEach {
            it.mediaPackageRefID = mediaPackage.refID
            it.save(ctx)
        }
    }

    fun delete(ctx: Context) {
        this.forEach {
            it.delete(ctx)
        }
    }
}
