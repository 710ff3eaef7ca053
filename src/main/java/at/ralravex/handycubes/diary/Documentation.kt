/*
 * Lets the user assemble media packages for the diary's construction report and lists the saved
 * packages in a RecyclerView. The packages live in Diary.constructionDiaryReport.mediaPackages,
 * and index 0 is always the package being edited in the dialog. The camera and the gallery picker
 * add items to it through onActivityResult. A 400 ms Timer calls refreshDialog to redraw the
 * dialog previews until OK or Abbrechen cancels it. Diary.photoFile carries the camera's target
 * file from the intent launch to the result callback, and mContext must be set by onAttach before
 * any of this runs.
 */
package at.ralravex.handycubes.diary

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.support.v4.content.FileProvider
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import at.ralravex.handycubes.BaseObject
import at.ralravex.handycubes.R
import at.ralravex.handycubes.base.RemoteLog
import at.ralravex.handycubes.base.Session
import at.ralravex.handycubes.utils.getStringDateTime
import at.ralravex.handycubes.utils.getThumb
import at.ralravex.handycubes.utils.getVideoThumb
import at.ralravex.handycubes.utils.keyboardIsOpen
import at.ralravex.handycubes.utils.toast
import at.ralravex.handycubes.utils.userThread

import com.coursion.freakycoder.mediapicker.galleries.Gallery

import java.io.File
import java.util.Timer
import java.util.TimerTask

import org.jetbrains.anko.runOnUiThread

class Documentation: Fragment()
{
    /**
     * Root view inflated in onCreateView and returned to the fragment manager.
     */
    lateinit var documentation: View
    /**
     * Reassigned on every click of the add-media button; refreshDialog and the description
     * listeners read whichever dialog was created last.
     */
    lateinit var mediaDialog: AlertDialog
    /**
     * Set in onAttach and used for thumbnails, logging, dialogs and UI-thread posting.
     */
    lateinit var mContext: Context
    var recordstatus: String="rec"

    /**
     * Handles two results: the gallery picker (request 32), which returns a list of file paths,
     * and the camera (Diary.CAMERAREQUEST), which writes to Diary.photoFile. Every item is
     * appended to package 0, and the running refresh timer then shows it in the dialog.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 32 && resultCode == Activity.RESULT_OK && data != null)
        {
            // The picker returns absolute paths under the "result" key; each path is wrapped in a
            // file Uri below only to read its path back.
            val selectionResult =  data.getStringArrayListExtra("result")

            userThread(true, user = Session.user) {
                var fileUri: Uri?

                for (curMedia in selectionResult!!) {
                    // Each file has its own try, so one failing thumbnail is logged and the
                    // remaining selections are still added.
                    try {
                        fileUri = Uri.fromFile(File(curMedia))
                        if (fileUri != null) {
                            val fileName: String = fileUri.path
                            // Types are matched by a case-insensitive substring test, not a true
                            // suffix check, so "IMG.JPG" counts as an image. A name containing two
                            // of these extensions is added once for each match.
                            if (fileName.contains(".jpg", true)) {
                                Diary.constructionDiaryReport.mediaPackages.AddMediaItem(
                                    fileName,
                                    MediaItem.Type.image,
                                    getThumb(mContext, File(fileUri.path))
                                )
                            }
                            if (fileName.contains(".png", true)) {
                                Diary.constructionDiaryReport.mediaPackages.AddMediaItem(
                                    fileName,
                                    MediaItem.Type.image,
                                    getThumb(mContext, File(fileUri.path))
                                )
                            }
                            if (fileName.contains(".gif", true)) {
                                Diary.constructionDiaryReport.mediaPackages.AddMediaItem(
                                    fileName,
                                    MediaItem.Type.image,
                                    getThumb(mContext, File(fileUri.path))
                                )
                            }
                            if (fileName.contains(".bmp", true)) {
                                Diary.constructionDiaryReport.mediaPackages.AddMediaItem(
                                    fileName,
                                    MediaItem.Type.image,
                                    getThumb(mContext, File(fileUri.path))
                                )
                            }
                            // Videos are the only type with a size limit, and only videos go
                            // through getVideoThumb instead of getThumb.
                            if (fileName.contains(".mp4", true)) {
                                var fileIsBig = false
                                //Check file size < 15MB
                                if (File(fileUri.path).length() / 1024 < 15000) {
                                    Diary.constructionDiaryReport.mediaPackages.AddMediaItem(
                                        fileName,
                                        MediaItem.Type.video,
                                        getVideoThumb(mContext,File(fileUri.path) )
                                    )

                                } else {
                                    fileIsBig = true
                                }
                                if(fileIsBig){
                                    // The toast is posted to the UI thread because this block runs
                                    // inside the userThread lambda.
                                    mContext.runOnUiThread {
                                        activity!!.toast("Datei ist zu groß!\nMaximal 15MB erlaubt")
                                    }
                                }
                            }
                        }
                    }
                    catch (ex: Exception)
                    {
                        RemoteLog.error(
                            mContext,
                            "Bautagebuch.MediaDialog/onActivityresult/DiaryClasses/Documentation",
                            "error on selecting file",
                            ex
                        )
                    }
                }
            }
        }

        // The camera puts no data in the Intent because it wrote the picture to the EXTRA_OUTPUT
        // Uri. The file is therefore found through Diary.photoFile, which was set just before the
        // camera was launched.
        if (resultCode == Activity.RESULT_OK) {
                if (requestCode == Diary.CAMERAREQUEST) {
                    userThread(true, user = Session.user) {
                        val file = Diary.photoFile
                        // A null photoFile means creating the target file failed before launch, so
                        // nothing is added.
                        if (file != null) {
                            Diary.constructionDiaryReport.mediaPackages.AddMediaItem(
                                file.path,
                                MediaItem.Type.image,
                                getThumb(mContext,file)
                            )
                        }
                    }
                }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        mContext = context
    }

    /**
     * Redraws the dialog's previews from package 0. It runs every 400 ms from the timer, so it
     * must be idempotent: it only sets visibility and images and never adds views.
     */
    fun refreshDialog(){
        try {

            // If there are audio or video items, their indicator icons are shown. The icons are
            // never hidden again here, so they stay visible once shown for as long as this dialog
            // exists.
            val mediapackage = Diary.constructionDiaryReport.mediaPackages.get(0)
            for (things in mediapackage.items) {
                if (things.mimeType == MediaItem.Type.audio) {
                    mediaDialog.findViewById<ImageView>(R.id.audioadd).visibility =
                        View.VISIBLE
                }
                if (things.mimeType == MediaItem.Type.video) {
                    mediaDialog.findViewById<ImageView>(R.id.videoadd1).visibility =
                        View.VISIBLE
                }
            }

            // Copies of the image items are made against a detached MediaPackage, so building this
            // preview list does not touch the report.
            var items = mutableListOf<MediaItem>()
            for (things in Diary.constructionDiaryReport.mediaPackages[0].items) {
                if (things.mimeType == MediaItem.Type.image) {
                    items.add(
                        MediaItem(
                            MediaPackage(BaseObject()),
                            things.file.toString(),
                            things.mimeType,
                            things.thumb
                        )
                    )
                }
            }

            // With no images, the dialog keeps its default icons. The else branch is reached only
            // for three or more images, because 0 is excluded here and 1 and 2 have their own
            // cases.
            if (!items.isEmpty()) {
                when (items.size) {
                    2 -> {
                        if (items[0].thumb != null) {
                            mediaDialog.findViewById<ImageView>(R.id.photoadd1)
                                .setImageURI(Uri.fromFile(File(items[0].thumb!!)))
                        }
                        if (items[1].thumb != null) {
                            mediaDialog.findViewById<ImageView>(R.id.photoadd2)
                                .setImageURI(Uri.fromFile(File(items[1].thumb!!)))
                        }
                    }
                    1 -> {
                        if (items[0].thumb != null) {
                            mediaDialog.findViewById<ImageView>(R.id.photoadd1)
                                .setImageURI(Uri.fromFile(File(items[0].thumb!!)))
                        }
                    }
                    else -> {
                        if (items[0].thumb != null) {
                            mediaDialog.findViewById<ImageView>(R.id.photoadd1)
                                .setImageURI(Uri.fromFile(File(items[0].thumb!!)))
                        }
                        if (items[1].thumb != null) {
                            mediaDialog.findViewById<ImageView>(R.id.photoadd2)
                                .setImageURI(Uri.fromFile(File(items[1].thumb!!)))
                        }
                        // The third image becomes the rounded background of the text3 label
                        // instead of an ImageView, so a "+N" count can be drawn over it.
                        if (items[2].thumb != null) {
                            mediaDialog.findViewById<TextView>(R.id.text3).background =
                                RoundedBitmapDrawableFactory.create(
                                    mContext.resources,
                                    File(items[2].thumb!!).path
                                )
                        }
                    }
                }
                // For example, 5 images give "+2": two in the image slots, one behind the label,
                // and two counted.
                if (items.size > 3) {
                    mediaDialog.findViewById<TextView>(R.id.text3).bringToFront()
                    mediaDialog.findViewById<TextView>(R.id.text3)
                        .setShadowLayer(30F, 0F, 0F, Color.BLACK)
                    mediaDialog.findViewById<TextView>(R.id.text3).text = "+" + (items.size - 3)
                }
            }
        }
        catch(fu: Exception)
        {
            // The catch covers failures such as views missing after the dialog closes or an
            // unreadable thumbnail file, so the UI thread does not crash.
            RemoteLog.error(mContext,"DiaryClasses.refreshDialog()","can't refresh dialog",fu)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreate(savedInstanceState)

        documentation = inflater.inflate(R.layout.diary_dokumentation, container, false)

            // Guarantees that index 0 exists, because the dialog handlers and refreshDialog all
            // read and write mediaPackages[0] without checking.
            if (Diary.constructionDiaryReport.mediaPackages.isEmpty()) {
                Diary.constructionDiaryReport.mediaPackages.add(
                    MediaPackage(
                        Diary.constructionDiaryReport
                    )
                )
            }
            //Mediapackage Recyclerview
            documentation.findViewById<RecyclerView>(R.id.mediapackagerecycler)
                .setBackgroundColor(Color.WHITE)
            documentation.findViewById<RecyclerView>(R.id.mediapackagerecycler).layoutManager =
                LinearLayoutManager(mContext)
            documentation.findViewById<RecyclerView>(R.id.mediapackagerecycler).addItemDecoration(
                DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL)
            )
            // The adapter gets the live list, and the OK handler sets a new adapter after each
            // commit so the list shows the change.
            documentation.findViewById<RecyclerView>(R.id.mediapackagerecycler).adapter =
                DiaryPackageAdapterNew(mContext, Diary.constructionDiaryReport.mediaPackages)

            //Medienpaket hinzufügen Button
            documentation.findViewById<TextView>(R.id.addMedia).setOnClickListener { v: View? ->

                //Refresh the dialog's icons every 400 ms
                val timer = Timer()
                // Timer runs its task on its own thread, so the refresh is posted to the UI
                // thread. That post queues behind this click handler, which assigns mediaDialog
                // before the first refresh can run.
                val refreshTask: TimerTask = object : TimerTask() {
                    override fun run() {
                        mContext.runOnUiThread {
                            refreshDialog()
                        }
                    }
                }

                timer.schedule(refreshTask, 0L, 400L)

                val alert = AlertDialog.Builder(mContext)
                alert.setTitle("Medienpaket erstellen")
                val dialogLayout = R.layout.diary_dokumentation_dialog
                alert.setView(dialogLayout)
                alert.setIcon(R.drawable.media_black)
                alert.setCancelable(false)
                // An empty description falls back to the current date-time string, so a committed
                // package is never unlabeled.
                alert.setPositiveButton("OK") { dialog: DialogInterface, _: Int ->
                    // once the dialog is closed, refreshDialog fails and would log an error every 400 ms
                    timer.cancel()
                    //Save data
                    if (mediaDialog.findViewById<EditText>(R.id.textbeschreibung).text.length > 0) {
                        Diary.constructionDiaryReport.mediaPackages[0].description =
                            mediaDialog.findViewById<EditText>(R.id.textbeschreibung).text.toString()
                    } else {
                        Diary.constructionDiaryReport.mediaPackages[0].description =
                            getStringDateTime()
                    }
                    // check if the data is changed
                    if (Diary.constructionDiaryReport.mediaPackages.canCommitFirstMediaPackage()) {
                        Diary.constructionDiaryReport.mediaPackages.addEmptyMediaPackage()
                        activity!!.toast("gespeichert")
                    }
                    recordstatus = "rec"

                    documentation.findViewById<RecyclerView>(R.id.mediapackagerecycler)
                        .setAdapter(
                            DiaryPackageAdapterNew(
                                mContext,
                                Diary.constructionDiaryReport.mediaPackages
                            )
                        )


                    dialog.dismiss()
                }
                // Replaces package 0 with a fresh one, so every item picked during this dialog is
                // dropped, not just the text.
                alert.setNegativeButton("Abbrechen") { dialog, _ ->
                    timer.cancel()
                    //Discard data
                    if (Diary.constructionDiaryReport.mediaPackages.isEmpty() == false) {
                        Diary.constructionDiaryReport.mediaPackages[0] =
                            MediaPackage(Diary.constructionDiaryReport)
                        Diary.constructionDiaryReport.mediaPackages[0].description = ""
                        activity!!.toast("verworfen")
                        recordstatus = "rec"
                    }
                    dialog.dismiss()
                }
                // The buttons only exist once the dialog is shown, so they are recolored after
                // show().
                mediaDialog = alert.create()
                mediaDialog.show()

                mediaDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(Color.rgb(0, 157, 220))
                mediaDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setTextColor(Color.rgb(0, 157, 220))
                //Photo add button
                mediaDialog.findViewById<ImageView>(R.id.photoadd1)
                    .setOnClickListener { v: View ->
                        //Save description first
                        Diary.constructionDiaryReport.mediaPackages[0].description =
                            mediaDialog.findViewById<EditText>(R.id.textbeschreibung).text.toString()
                        val alert = AlertDialog.Builder(mContext)
                        val dialogLayout = R.layout.diary_dialog_selection
                        alert.setView(dialogLayout)
                        val selectdialog = alert.create()
                        selectdialog.show()
                        selectdialog.findViewById<AppCompatImageView>(R.id.cameraselect)
                            .setOnClickListener { v: View? ->
                                selectdialog.dismiss()
                                val takePictureIntent =
                                    Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                // The camera is launched only if some installed app handles
                                // ACTION_IMAGE_CAPTURE; otherwise the tap does nothing.
                                if (takePictureIntent.resolveActivity(activity!!.packageManager) != null) {
                                    var photoFile: File? = null
                                    try {
                                        // Create the File where the photo should go
                                        photoFile = File(
                                            Diary.diaryPath, getStringDateTime() + ".jpg"
                                        )
                                    } catch (ex: Exception) {
                                        // Error occurred while creating the File
                                        RemoteLog.error(
                                            mContext,
                                            "Bautagebuch.Diary_Classes/scameraselect/",
                                            "error on selecting file",
                                            ex
                                        )
                                    }
                                    // Continue only if the File was successfully created
                                    Diary.photoFile = photoFile
                                    if (Diary.photoFile != null) {
                                        // The authority string must match a FileProvider declared
                                        // in the manifest, or getUriForFile throws. The content
                                        // Uri lets the camera app write into the app's diary
                                        // folder.
                                        val photoURI = FileProvider.getUriForFile(
                                            mContext,
                                            "at.ralravex.handycubes.fileprovider",
                                            Diary.photoFile!!
                                        )
                                        takePictureIntent.putExtra(
                                            MediaStore.EXTRA_OUTPUT,
                                            photoURI
                                        )
                                        // The result comes back to this fragment's
                                        // onActivityResult under Diary.CAMERAREQUEST.
                                        startActivityForResult(takePictureIntent, Diary.CAMERAREQUEST)
                                    }
                                }
                            }
                        selectdialog.findViewById<AppCompatImageView>(R.id.galeryselect)
                            .setOnClickListener { v: View? ->
                                selectdialog.dismiss()
                                // Opens the third-party Gallery picker with up to 30 selections.
                                // Its result comes back under request code 32, which
                                // onActivityResult checks.
                                val intent = Intent(mContext, Gallery::class.java)
                                intent.putExtra("title", "Medien auswählen")
                                intent.putExtra("mode", 1)
                                intent.putExtra("maxSelection", 30)
                                startActivityForResult(intent, 32)
                            }
                    }

        // These listeners are attached inside the add-media click handler, after the dialog is
        // shown, so each new dialog's description field gets them. The cursor starts hidden and is
        // shown only while the keyboard is open.
        mediaDialog.findViewById<EditText>(R.id.textbeschreibung).isCursorVisible = false
        mediaDialog.findViewById<EditText>(R.id.textbeschreibung)
            .setOnTouchListener { view: View, motionEvent: MotionEvent ->
                Diary.constructionDiaryReport.mediaPackages[0].description =
                    mediaDialog.findViewById<EditText>(R.id.textbeschreibung).text.toString()
                // The 1000 ms delay gives the soft keyboard time to open or close before
                // keyboardIsOpen is checked.
                Handler().postDelayed({
                    val keyboardOpen = keyboardIsOpen(activity)
                    if (keyboardOpen) {
                        mediaDialog.findViewById<EditText>(R.id.textbeschreibung).isCursorVisible =
                            true
                    } else {
                        if (!keyboardOpen) {
                            mediaDialog.findViewById<EditText>(R.id.textbeschreibung).isCursorVisible =
                                false
                        }
                    }
                }, 1000)
                // Returning false lets the EditText still handle the touch normally, so it gains
                // focus and opens the keyboard.
                false
            }

        // The key listener runs before the EditText applies the key, so the saved description may
        // lag the newest keystroke until the next event or the OK press.
        mediaDialog.findViewById<EditText>(R.id.textbeschreibung)
            .setOnKeyListener { v: View?, keyCode: Int, event: KeyEvent ->
                Diary.constructionDiaryReport.mediaPackages[0].description =
                    mediaDialog.findViewById<EditText>(R.id.textbeschreibung).text.toString()
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Checking ACTION_UP hides the cursor once per Enter press, not on both the
                    // down and up events.
                    if (event.action == KeyEvent.ACTION_UP) {
                        mediaDialog.findViewById<EditText>(R.id.textbeschreibung).isCursorVisible =
                            false
                    }
                }
                // Returning false leaves the key for the EditText to handle as usual.
                false
            }


        }
        return documentation
    }

}
