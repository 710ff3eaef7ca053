/*
 * Holds one parent object's media packages, with index 0 as the package that new items enter and
 * that commit checks inspect; save stamps every package with the parent's refID, then saves it.
 */
package at.ralravex.handycubes.diary

import android.content.Context

import at.ralravex.handycubes.BaseObject

class MediaPackageCollection (val parentObject : BaseObject) : ArrayList<MediaPackage>() {

    fun AddMediaItem(file: String, type: MediaItem.Type, thumb: String) {
        val mediaPackage: MediaPackage
        // Only an empty list gets a new front package, so later calls keep filling the same one.
        if(isEmpty()) {
            mediaPackage = MediaPackage(parentObject)
            add(0, mediaPackage)
        } else {
            mediaPackage = get(0)
        }
        mediaPackage.items.add(MediaItem(mediaPackage, file, type, thumb))
    }

    fun save(ctx: Context) {
        for(item in this) {
            item.parentRefID = parentObject.refID
            item.save(ctx);
        }
    }

    fun getIDs(): List<Long> {
        return this.map { item -> item.ID }
    }

    fun canCommitFirstMediaPackage(): Boolean {
        if(isEmpty()) {
            return false;
        }
        return this.get(0).items.size > 0;
    }

    fun addEmptyMediaPackage() {
        this.add(0, MediaPackage(Diary.constructionDiaryReport))
    }

}
