/*
 * Top-level Android helpers shared by the app's screens: toasts and snackbars, preference writes,
 * Base64 and SHA-256 encoding, copying content URIs into Diary.diaryPath, thumbnails with EXIF
 * orientation applied, server URL normalising, keyboard and connectivity checks, and chips for
 * email attachments. The functions hold no state between calls except the state and color arrays
 * and the lazy ColorStateListMenuText built from them, which reads ExceptionHandler.ctx on first
 * access, so that context must be set before the first access. New files in the diary and
 * thumbnail folders are named by getStringDateTimeMillis. Failures are mostly caught, sent to
 * RemoteLog.error and turned into "", null or false.
 */
package at.ralravex.handycubes.utils

import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.ThumbnailUtils
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.support.design.chip.Chip
import android.support.design.chip.ChipDrawable
import android.support.design.chip.ChipGroup
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat.getDrawable
import android.support.v4.content.ContextCompat.startActivity
import android.text.Editable
import android.text.TextWatcher
import android.text.style.ImageSpan
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import at.ralravex.handycubes.ExceptionHandler
import at.ralravex.handycubes.R
import at.ralravex.handycubes.base.Document
import at.ralravex.handycubes.base.RemoteLog
import at.ralravex.handycubes.base.Session
import at.ralravex.handycubes.diary.Diary
import at.ralravex.handycubes.email.EmailObject
import at.ralravex.handycubes.email.Read

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.security.MessageDigest
import java.util.UUID

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/*
General helpful functions for all activities and not specific only one.
*/
var state = arrayOf(
    intArrayOf(-android.R.attr.state_enabled),
    intArrayOf(android.R.attr.state_enabled),
    intArrayOf(-android.R.attr.state_checked),
    intArrayOf(android.R.attr.state_pressed)
)

/**
 * Entry i is the colour for state set i, so this array must stay the same length and order as
 * state.
 */
var color = intArrayOf(R.color.solitblue, R.color.lighterGray, R.color.solitblue, R.color.solitblue)
/**
 * ColorStateList takes the first state set that matches, so a disabled item gets the first colour
 * even while pressed or unchecked. The colours above are resource ids, resolved on first use.
 */
val ColorStateListMenuText by lazy { ColorStateList(state, color.map { getColor(ExceptionHandler.ctx, it) }.toIntArray()) }

/**
 * Lets the caller pick the duration; for an Activity receiver Kotlin picks this overload over
 * Context.toast because the receiver type is more specific.
 */
fun Activity.toast(message: CharSequence, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, message, duration).show()
}

fun Context.toast(message: CharSequence) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

/**
 * Both Context.toast(message) and this function would compile to a static toast(Context,
 * CharSequence) in the same class, so the JVM name keeps them apart.
 */
@JvmName("toastOn")
fun toast(ctx: Context, message: CharSequence) = ctx.toast(message)

/*
shows a nice gray box on the bottom of the screen with given text for a while
*/
fun snackToast(message: String, parentView: View) {
    // LENGTH_LONG is fixed; parentView is only used to find a layout to attach the bar to.
    Snackbar.make(parentView, message, Snackbar.LENGTH_LONG).show()
}

/**
 * The receiver context checks the permission and the activity shows the request; the result
 * arrives in the activity's onRequestPermissionsResult with request code 1.
 */
fun Context.requestPermission(activity: Activity, permission: String) {
    val permissionList = mutableListOf<String>()
    // Only a denied permission is asked for, so the list holds zero or one entries and nothing is
    // shown when it is already granted.
    if (checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
        permissionList.add(permission)
    }
    if (permissionList.isNotEmpty()) {
        ActivityCompat.requestPermissions(activity, permissionList.toTypedArray(), 1)
    }
}

/**
 * "12" gives 12, while "", "abc" and out-of-range text such as "99999999999" all give 0.
 */
fun String.toIntOrZero(): Int {
    return this.toIntOrNull() ?: 0
}

/*
puts a value into the given preferences
*/
fun storeSharedPreferences(ctx: Context, sp: SharedPreferences, name: String, value: Any) {
    // Values of other types, for example Float or Set, match no branch, so nothing is put but
    // commit still runs; commit writes synchronously and its Boolean result is ignored.
    try {
        val prefs = sp.edit()
        when (value) {
            is String -> prefs.putString(name, value)
            is Boolean -> prefs.putBoolean(name, value)
            is Int -> prefs.putInt(name, value)
            is Long -> prefs.putLong(name, value)
        }
        prefs.commit()
    } catch (e: Exception) {
        RemoteLog.error(ctx, "Util/storeSharedPreferences", "failed to store Preferences", e)
    }

}

/*
Splits a given string with a space (or dot) separator and returns the first upper character of the first 2 parts found
*/
fun getInitials(name: String): String {
    // Spaces are checked before dots: "anna maria" gives "AM", "j.doe smith" gives "JS", "a.b"
    // gives "AB", "Ann" gives "AN" and "x" gives "". An empty first part, as in " bob", throws
    // inside substring, is caught, and the result is "".
    var initials = ""
    try {
        when {
            name.split(" ").size > 1 -> {
                val parts = name.split(" ")
                initials = parts[0].substring(0, 1) + parts[1].substring(0, 1)
            }
            name.split(".").size > 1 -> {
                val parts = name.split(".")
                initials = parts[0].substring(0, 1) + parts[1].substring(0, 1)
            }
            name.length > 1 ->
                initials = name.substring(0, 2)
        }
    } catch (e: Exception) {
        println(e)
    }

    return initials.toUpperCase()
}

/*
Returns the file for a given URI
*/
fun getRealFilename(ctx: Context, uri: Uri): String {
    // Reads the DISPLAY_NAME column of the first row; a null cursor or a missing column throws, is
    // caught and logged, shows an "Error" toast and yields "".
    try {
        val cursor: Cursor =
            ctx.contentResolver.query(uri, null, null, null, null)!!
        val nameIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)
        cursor.moveToFirst()
        return cursor.getString(nameIndex)
    } catch (e: Exception) {
        RemoteLog.error(ctx, "Utils.getRealFilename", "error", e)
        ctx.toast("Error")
    }
    return ""
}

/*
gets the mime of the given file and returns the extension of the file by the mime
*/
fun getFileExtension(ctx: Context, file: File): String {
    // Uses the MIME subtype as the extension, so "application/pdf" gives "pdf"; when the resolver
    // returns no type, the !! throws, is logged and "" is returned.
    val resolver = ctx.getContentResolver()
    var extension: String = ""
    try {
        val type = resolver.getType(Uri.fromFile(file))
        extension = type!!.split("/")[1]
        return extension
    } catch (e: Exception) {
        RemoteLog.error(ctx, "Utils.getFileExtension", "error", e)
    }
    return extension
}

/*
creates SHA-256 hash of the given string and encodes it to Base64
*/
fun hashpwd(str: String): String {
    // The 32-byte digest encodes to 44 Base64 characters, and Base64.DEFAULT appends a newline, so
    // stored hashes must be compared with the same encoding.
    val bytes = str.toByteArray()
    val md = MessageDigest.getInstance("SHA-256")
    val digest = md.digest(bytes)
    return Base64.encodeToString(digest, Base64.DEFAULT)
}

/*
returns the given File object as Base64 string
*/
fun encodeFile(ctx: Context, file: File): String {
    // The whole file is held in one array sized from file.length(), and the Base64 text is about
    // 4/3 of that size.
    try {
        val inputStream = FileInputStream(file)
        val bytes = ByteArray(file.length().toInt())
        inputStream.read(bytes)
        return Base64.encodeToString(bytes, Base64.DEFAULT)
    } catch (e: Exception) {
        RemoteLog.error(ctx, "utils.encodeFile", "Fehler encodieren der Datei", e)
    }
    return ""
}

/*
writes the given Base64 string to the given file path
*/
fun decodeFile(ctx: Context, string: String, path: File) {
    // Decoding runs before the try, so malformed Base64 throws IllegalArgumentException to the
    // caller; only write failures are logged. writeBytes replaces any existing file content.
    val bytes = string.toByteArray()
    val decoded = Base64.decode(bytes, Base64.DEFAULT)
    try {
        path.writeBytes(decoded)
    } catch (e: Exception) {
        RemoteLog.error(ctx, "utils.decodeFile", "Fehler decodieren der Datei", e)
    }
}

/*
returns the Base64 string as bitmap
*/
fun decodeToBitmap(ctx: Context, encodedImage: String): Bitmap? {
    // The literal text "null" is treated as no image. BitmapFactory returns null for bytes that
    // are not a decodable image.
    if (encodedImage == "null") return null
    try {
        val decodedString = Base64.decode(encodedImage, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
    } catch (e: Exception) {
        RemoteLog.error(ctx, "utils.decodeToBitmap", "Fehler decodieren der Datei", e)
    }
    return null
}

/*
returns the filepath to a new created jpg file
*/
fun getNewJpgFileName(ctx: Context): File? {
    // Only builds the path in the diary folder; no file is created on disk.
    try {
        return File(Diary.diaryPath, "${getStringDateTimeMillis()}.jpg")
    } catch (e: Exception) {
        RemoteLog.error(ctx, "common.getNewJpgFileName", "error on creating file", e)
        return null
    }
}

/*
creates a copy of the given uri object (file) to the diary path and returns the created File object
*/
fun saveVideoFromUri(context: Context, uri: Uri): File? {
    // The extension comes from the MIME subtype, e.g. "video/3gpp" gives "3gpp"; when the type is
    // unknown the failure is logged and "mp4" is used instead.
    val resolver = context.getContentResolver()
    var extension: String = ""
    try {
        val type = resolver.getType(uri)
        extension = type!!.split("/")[1]
    } catch (e: Exception) {
        RemoteLog.error(context, "common.saveVideoFromUri", "error on creating Videofile", e)
    }
    if (extension == "") {
        extension = "mp4"
    }
    try {
        val newFile = File(Diary.diaryPath, "${getStringDateTimeMillis()}.${extension}")
        // use closes both streams even when copying fails; a null stream from the resolver throws
        // at the !! and the method returns null.
        context.contentResolver.openInputStream(uri).use { input ->
            newFile.outputStream().use { output ->
                input!!.copyTo(output)
            }
        }
        return newFile
    } catch (e: Exception) {
        RemoteLog.error(context, "common.saveVideoFromUri", "error on creating Videofile", e)
        return null
    }
}

/*
creates a copy of the given uri object (file) to the diary path and returns the created File object
*/
fun saveFileFromUri(context: Context, uri: Uri): File? {
    // The copy is always named .jpg, whatever the source's actual type is.
    try {
        val newFile = File(Diary.diaryPath, "${getStringDateTimeMillis()}.jpg")
        context.contentResolver.openInputStream(uri).use { input ->
            newFile.outputStream().use { output ->
                input!!.copyTo(output)
            }
        }
        return newFile
    } catch (e: Exception) {
        RemoteLog.error(context, "common.saveFromUri", "error on creating jpgfile", e)
        return null
    }
}

/*
returns the File as small thumbnail and return the filepath
*/
fun getThumb(ctx: Context, file: File): String {
    // extractThumbnail scales and centre-crops to 100x100 first, then the EXIF orientation read
    // from the original file is applied to that small bitmap. The JPEG at quality 100 goes to a
    // .tmp file in Session.thumbNailPath; the path is returned, or "" after any failure.
    try {
        var thumbBitmap = ThumbnailUtils.extractThumbnail(
            BitmapFactory.decodeFile(file.toString()), 100, 100
        )

        thumbBitmap = modifyOrientation(thumbBitmap, file.absolutePath)

        val newFile = File(Session.thumbNailPath, "${getStringDateTimeMillis()}.tmp")
        val stream: OutputStream = FileOutputStream(newFile)
        thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        return newFile.path
    } catch (e: Exception) {
        RemoteLog.error(ctx, "common.getThumb", "error on creating thumbnail", e)
    }
    return ""
}

/**
 * Takes a MINI_KIND frame and stores it as JPEG at quality 10; when no frame can be extracted,
 * compress throws on the null bitmap, which is logged, and "" is returned.
 */
fun getVideoThumb(ctx: Context, file: File): String {
    try {
        val thumbBitmap = ThumbnailUtils.createVideoThumbnail(file.path, MediaStore.Video.Thumbnails.MINI_KIND)
        val newFile = File(Session.thumbNailPath, "${getStringDateTimeMillis()}.tmp")
        val stream: OutputStream = FileOutputStream(newFile)
        thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 10, stream)
        return newFile.path
    } catch (e: Exception) {
        RemoteLog.error(ctx, "common.getVideoThumb", "error on creating videothumbnail", e)
    }
    return ""
}

/*
returns a new UUID
*/
fun getUID() : String {
    // A random 36-character UUID string with hyphens.
    return UUID.randomUUID().toString()
}

/**
 * Drops the DialogInterface and passes only which, which is DialogInterface.BUTTON_POSITIVE here;
 * the default handler does nothing beyond the dialog's own dismissal.
 */
fun AlertDialog.Builder.positiveButton(
    text: String = "Ok",
    handleClick: (which: Int) -> Unit = {}
) {
    this.setPositiveButton(text) { _, which ->
        handleClick(which)
    }
}

/**
 * Same wrapper for the negative button; which is DialogInterface.BUTTON_NEGATIVE.
 */
fun AlertDialog.Builder.negativeButton(
    text: String = "Cancel",
    handleClick: (which: Int) -> Unit = {}
) {
    this.setNegativeButton(text) { _, which ->
        handleClick(which)
    }
}

/**
 * cast("int", "42") returns 42 as Int, and cast("long", 7) returns 7L, because the value is first
 * turned into its string form.
 */
fun cast(type: String, value: Any?) : Any? {
    // Unknown type names return value unchanged; "int" or "long" with a non-numeric value, null
    // included, throw NumberFormatException.
    when(type) {
        "int" -> return value.toString().toInt()
        "long" -> return value.toString().toLong()
    }
    return value
}

/*
check if internet connection is available, returns true if available
*/
fun internetAvailable(ctx: Context): Boolean {
    val connectivityManager =
        ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
    // Reports false when there is no active network; true only means the active network reports
    // itself connected, not that a server is reachable.
    return (activeNetwork != null && activeNetwork.isConnected())
}


fun urlCompleter(url: String): String {
    var url_complete = url
    if (!url_complete.contains("http", true)) {
        url_complete = "https://$url_complete"
    }
    if (!url_complete.contains("/ClientApi/ExecuteJsonCommand", true)) {
        url_complete += "/ClientApi/ExecuteJsonCommand"
    }
    return url_complete
}

fun urlViewer(url: String): String {
    return url.replace("https://", "")
        .replace("/ClientApi/ExecuteJsonCommand", "")
}

/*
hides keyboard from the given activity
*/
fun hideKeyboard(v: View, a: FragmentActivity?) {
    // The activity must not be null, or the !! throws; HIDE_NOT_ALWAYS leaves the keyboard up if
    // the user opened it explicitly.
    var im = a!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    im.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS)
}

/*
returns true if keyboard is open on given activity
*/
fun keyboardIsOpen(a: FragmentActivity?): Boolean {
    // isAcceptingText reports whether an editor is attached to the input method, which is used
    // here as the sign that the keyboard is open.
    var im = a!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    return im.isAcceptingText
}

/**
 * "Oreo" is the default, so the empty O and O_MR1 branches keep it; for example level 28 gives
 * "Pie" and 27 gives "Oreo".
 */
fun getOsName(): String {
    var osname = "Oreo"
    when (Build.VERSION.SDK_INT) {
        Build.VERSION_CODES.M -> {
            osname = "Marshmallow"
        }
        Build.VERSION_CODES.N -> {
            osname = "Nougat"
        }
        Build.VERSION_CODES.N_MR1 -> {
            osname = "Nougat"
        }
        Build.VERSION_CODES.O -> {
        }
        Build.VERSION_CODES.O_MR1 -> {
        }
        Build.VERSION_CODES.P -> {
            osname = "Pie"
        }
        else -> {
            // other versions take the name of the Build.VERSION_CODES field that holds their number
            val fields = Build.VERSION_CODES::class.java.getFields()
            // The first matching field in getFields order wins, giving the constant's name as
            // written, e.g. "LOLLIPOP" for level 21; when no field matches, first throws
            // NoSuchElementException.
            val codeName = fields.first { it.type == Int::class.java && it.getInt(null) == Build.VERSION.SDK_INT }.name
            osname = codeName
        }
    }
    return osname
}

//rotates images to the right position
@Throws(IOException::class)
fun modifyOrientation(bitmap: Bitmap, image_absolute_path: String): Bitmap {
    // Opening the EXIF data can throw IOException; an image without an orientation tag is read as
    // ORIENTATION_NORMAL and returned unchanged, as are the transpose and transverse orientations.
    val ei = ExifInterface(image_absolute_path)
    val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

    return when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> rotateImage(bitmap, 90f)
        ExifInterface.ORIENTATION_ROTATE_180 -> rotateImage(bitmap, 180f)
        ExifInterface.ORIENTATION_ROTATE_270 -> rotateImage(bitmap, 270f)
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> flipImage(bitmap, true, false)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> flipImage(bitmap, false, true)
        else -> bitmap
    }
}

fun rotateImage(bitmap: Bitmap, degrees: Float): Bitmap {
    val matrix = Matrix()
    matrix.postRotate(degrees)
    // With a 90 or 270 degree rotation the result's width and height are swapped; filter true
    // smooths the resampling.
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true
    )
}

fun flipImage(bitmap: Bitmap, horizontal: Boolean, vertical: Boolean): Bitmap {
    val matrix = Matrix()
    // A scale of -1 on an axis mirrors it, e.g. (-1, 1) for a horizontal flip; createBitmap moves
    // the result back into positive coordinates.
    matrix.preScale((if (horizontal) -1 else 1).toFloat(), (if (vertical) -1f else 1f)
    )
    return Bitmap.createBitmap(
        bitmap,
        0,
        0,
        bitmap.width,
        bitmap.height,
        matrix,
        true
    )
}

/*
this function takes an EmailObject and fills a ChipGroup with Chips - one chip for one attachment
also sets the onClickListener with download/show file
*/
fun createChipsInChipGroup(ctx: Context, email: EmailObject, chipGroup: ChipGroup, closeable: Boolean) {
    // Clearing first means repeated calls rebuild the chips instead of adding duplicates.
    chipGroup.removeAllViews()
    for (attachment in email.attachments) {
        val chip = Chip(chipGroup.context)
        chip.text = attachment.label
        chip.isClickable = true
        chip.tag
        if(closeable) {
            // The close icon is only shown in closeable mode, so the close listener below can only
            // fire there.
            chip.isCloseIconVisible = true
            chip.closeIcon = getDrawable(ctx, R.drawable.close_icon_gray)
        }
        chip.chipCornerRadius = 2f
        chip.chipIcon = getDrawable(
            ctx,
            Document.getImageByExtension(attachment.extension)
        )
        chip.setOnCloseIconClickListener { view ->
            chipGroup.removeView(view)
            // Removes the attachment from the email's own list, so later code sees it without the
            // removed entry.
            email.attachments.remove(attachment)
        }
        chip.setOnClickListener { view ->
            if(closeable) {
                ctx.toast("open")
                // Only attachments whose extension contains "email", in any case, open the Read
                // screen, with the attachment ID and label as extras.
                if(attachment.extension.contains("email", true)) {
                    val intent = Intent(ctx, Read::class.java)
                    intent.putExtra("ID", attachment.ID)
                    intent.putExtra("Subject", attachment.label)
                    startActivity(ctx, intent, null)
                }
            } else {
                ctx.toast("wird heruntergeladen...")
                // The download runs in a coroutine tied to no screen lifecycle; an empty path from
                // downloadDocumentById means no notification is posted.
                GlobalScope.launch {
                    val filepath = Document.downloadDocumentById(ctx, attachment.ID)
                    if(filepath.length > 0){
                        val intent = Intent(Intent.ACTION_VIEW)
                        val uri = Uri.parse(filepath)
                        intent.setDataAndType(uri, "*/*")
                        // Request code 1 with FLAG_UPDATE_CURRENT reuses one pending intent,
                        // updated with the newest extras, and notification id 123 also stays the
                        // same, so each finished download replaces the previous notification.
                        val pendingIntent = PendingIntent.getActivity(ctx, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                        val n = NotificationHelper(ctx)
                        // The last path segment is the notification text, e.g. "/a/b/report.pdf"
                        // gives "report.pdf".
                        val s = filepath.split("/")[filepath.split("/").lastIndex]
                        val nb: Notification.Builder =
                            n.getChannelNotification("Download abgeschlossen", s, pendingIntent)
                        n.manager.notify(123,nb.build())
                    }
                }
            }
        }
        chipGroup.addView(chip)
    }
}

/*
is used to search for a textview which contains a given string
*/
fun findTextViewWithText(toCheck: View?, toFind: String): View? {
    // Depth-first search in child order returning the first exact, case-sensitive text match;
    // subclasses such as Button and EditText count as TextViews, and a null view gives null.
    if (toCheck is TextView) {
        val foundText: String = toCheck.text.toString()
        if (foundText == toFind) {
            return toCheck
        }
    } else if (toCheck is ViewGroup) {
        val childCount: Int = toCheck.childCount
        for (i in 0 until childCount) {
            val found = findTextViewWithText(
                toCheck.getChildAt(i),
                toFind
            )
            if (found != null) {
                return found
            }
        }
    }
    return null
}

fun createChip(ctx: Context, text: String): ImageSpan {
    val emailChip = ChipDrawable.createFromResource(ctx, R.xml.email__chip)
    emailChip.setText(text)
    // Bounds must be set explicitly, because a drawable without bounds gives the ImageSpan zero
    // size.
    emailChip.setBounds(0, 0, emailChip.getIntrinsicWidth(), emailChip.getIntrinsicHeight())
    return ImageSpan(emailChip)
}

fun createChipforArrayAdapter(ctx: Context, text: String): ImageSpan {
    val emailChip = ChipDrawable.createFromResource(ctx, R.xml.email__chip)
    emailChip.setText(text)
    emailChip.setBounds(0, 0, emailChip.getIntrinsicWidth(), emailChip.getIntrinsicHeight())
    // Unlike createChip, this chip is checkable and never shows a close icon.
    emailChip.setCheckable(true)
    emailChip.setCloseIconVisible(false)
    return ImageSpan(emailChip)
}

fun appInForeground(context: Context): Boolean {
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // The process list can be null, which is taken as not in the foreground; only the process
    // named exactly like the package with IMPORTANCE_FOREGROUND counts.
    val runningAppProcesses =
        activityManager.runningAppProcesses ?: return false
    for (processInfo in runningAppProcesses) {
        if (processInfo.processName == context.packageName && processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            return true
        }
    }
    return false
}

/*
is used to trigger an action when the text of a lineEdittext changed.
*/
fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
    // Each call adds another watcher, so calling it twice on one field runs both callbacks; a null
    // editable arrives as the text "null".
    this.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            afterTextChanged.invoke(editable.toString())
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    })
}

/*
returns the color of the given resource id resolved with the theme of the context
*/
fun getColor(ctx: Context, color: Int) : Int {
    // Resolves theme attributes in the colour resource through ctx.theme; the two-argument
    // Resources.getColor needs API 23 or higher.
    return ctx.resources.getColor(color, ctx.theme)
}

/*
adds a leading Zero in front of a number if not 2-digits
*/
fun Int.Return00Format(): String {
    // 7 gives "07" and 12 gives "12"; any value below 10 gets the zero, so -5 gives "0-5".
    return if (this < 10) "0$this" else "$this"
}
