// Stand-in for the media picker's Gallery activity (com.coursion.freakycoder.mediapicker), written
// from this app's calls: lists the device's images and videos, lets the user tick up to
// "maxSelection" of them and returns their file paths in the "result" extra.
package com.coursion.freakycoder.mediapicker.galleries

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.LruCache
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Extras in: "title" (shown above the grid), "maxSelection" (default 1), "mode" (callers pass 1,
 * images and videos; both are always listed). Result: RESULT_OK with "result", an ArrayList of
 * absolute file paths in the order they were ticked; back gives RESULT_CANCELED.
 */
class Gallery : Activity() {

    private class Media(val id: Long, val path: String, val isVideo: Boolean)

    private val media = ArrayList<Media>()
    private val selected = ArrayList<Media>()
    private var maxSelection = 1
    private lateinit var grid: GridView
    private lateinit var confirm: Button
    private val loader: ExecutorService = Executors.newFixedThreadPool(2)
    private val thumbs = LruCache<Long, Bitmap>(120)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        maxSelection = intent.getIntExtra("maxSelection", 1).coerceAtLeast(1)
        val title = intent.getStringExtra("title") ?: ""
        setTitle(title)

        val header = TextView(this).apply {
            text = title
            textSize = 20f
            setPadding(32, 32, 32, 32)
        }
        grid = GridView(this).apply {
            numColumns = COLUMNS
            stretchMode = GridView.STRETCH_COLUMN_WIDTH
            adapter = MediaAdapter()
            setOnItemClickListener { _, _, position, _ -> toggle(media[position]) }
        }
        confirm = Button(this).apply { setOnClickListener { finishWithSelection() } }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(header)
            addView(grid, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(confirm)
        })
        updateConfirm()

        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(STORAGE), 1)
        } else {
            loadMedia()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) loadMedia()
        else Toast.makeText(this, "Kein Zugriff auf die Medien", Toast.LENGTH_LONG).show()
    }

    override fun onDestroy() {
        loader.shutdownNow()
        super.onDestroy()
    }

    /** Reads all images and videos from MediaStore, newest first. */
    private fun loadMedia() {
        media.clear()
        val columns = arrayOf(MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.MEDIA_TYPE)
        // This stub never reads the "mode" extra and always lists images and videos together,
        // while the library's Gallery also uses mode to restrict the picker to images only or
        // videos only.
        val where = "${MediaStore.Files.FileColumns.MEDIA_TYPE} IN (" +
            "${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE}, ${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO})"
        contentResolver.query(MediaStore.Files.getContentUri("external"), columns, where, null,
            "${MediaStore.Files.FileColumns.DATE_ADDED} DESC")?.use { c ->
            while (c.moveToNext()) {
                val path = c.getString(1) ?: continue
                media.add(Media(c.getLong(0), path, c.getInt(2) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO))
            }
        }
        (grid.adapter as BaseAdapter).notifyDataSetChanged()
    }

    private fun toggle(item: Media) {
        if (!selected.remove(item)) {
            if (selected.size >= maxSelection) {
                Toast.makeText(this, "Maximal $maxSelection Dateien", Toast.LENGTH_SHORT).show()
                return
            }
            selected.add(item)
        }
        (grid.adapter as BaseAdapter).notifyDataSetChanged()
        updateConfirm()
    }

    private fun updateConfirm() {
        confirm.text = "Auswählen (${selected.size}/$maxSelection)"
        confirm.isEnabled = selected.isNotEmpty()
    }

    private fun finishWithSelection() {
        setResult(RESULT_OK, Intent().putStringArrayListExtra("result", ArrayList(selected.map { it.path })))
        finish()
    }

    private fun loadThumb(item: Media, into: ImageView) {
        into.tag = item.id
        val cached = thumbs.get(item.id)
        into.setImageBitmap(cached)
        if (cached != null) return
        loader.execute {
            @Suppress("DEPRECATION")
            val bitmap = if (item.isVideo)
                MediaStore.Video.Thumbnails.getThumbnail(contentResolver, item.id, MediaStore.Video.Thumbnails.MINI_KIND, null)
            else
                MediaStore.Images.Thumbnails.getThumbnail(contentResolver, item.id, MediaStore.Images.Thumbnails.MINI_KIND, null)
            if (bitmap != null) runOnUiThread {
                thumbs.put(item.id, bitmap)
                if (into.tag == item.id) into.setImageBitmap(bitmap)
            }
        }
    }

    /** One square cell per item: thumbnail, a "Video" mark for videos and a tick box. */
    private inner class MediaAdapter : BaseAdapter() {
        override fun getCount() = media.size
        override fun getItem(position: Int) = media[position]
        override fun getItemId(position: Int) = media[position].id

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val cell = convertView as? FrameLayout ?: newCell()
            val item = media[position]
            loadThumb(item, cell.getChildAt(0) as ImageView)
            (cell.getChildAt(1) as TextView).visibility = if (item.isVideo) View.VISIBLE else View.GONE
            (cell.getChildAt(2) as CheckBox).isChecked = selected.contains(item)
            return cell
        }

        private fun newCell(): FrameLayout {
            return SquareCell().apply {
                layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT)
                addView(ImageView(context).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    setBackgroundColor(Color.LTGRAY)
                }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                addView(TextView(context).apply {
                    text = "Video"
                    setTextColor(Color.WHITE)
                    setBackgroundColor(0x80000000.toInt())
                    setPadding(8, 4, 8, 4)
                }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM or Gravity.START))
                addView(CheckBox(context).apply {
                    isClickable = false
                    isFocusable = false
                }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP or Gravity.END))
            }
        }
    }

    /** A cell as high as it is wide. */
    private inner class SquareCell : FrameLayout(this@Gallery) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) =
            super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }

    private companion object {
        const val COLUMNS = 3
        const val STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE
    }
}
