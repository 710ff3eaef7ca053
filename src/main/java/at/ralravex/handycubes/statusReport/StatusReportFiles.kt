/*
 * An activity where the user gathers photos and videos into named media folders for a status
 * report entry. onCreate loads the entry from InstanceHolder, shows its folders in a RecyclerView,
 * and fetches the parent's label in the background if the entry has none. The add-media dialog
 * fills folders[0], the folder in progress. Camera and gallery picks come back through
 * onActivityResult, which appends to folders[0].items, and refreshDialog then redraws the dialog's
 * previews. The shared state is qualityCheckObject, mediaDialog, and tempFile, which carries the
 * camera target from launch to result.
 */
package at.ralravex.handycubes.statusReport

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.support.constraint.ConstraintLayout
import android.support.v4.content.FileProvider
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import at.ralravex.handycubes.Khttp
import at.ralravex.handycubes.R
import at.ralravex.handycubes.base.Base
import at.ralravex.handycubes.base.Document
import at.ralravex.handycubes.base.Folder
import at.ralravex.handycubes.base.RemoteLog
import at.ralravex.handycubes.base.Search
import at.ralravex.handycubes.base.Session
import at.ralravex.handycubes.email.InstanceHolder
import at.ralravex.handycubes.utils.CompressImage
import at.ralravex.handycubes.utils.getStringDateTime
import at.ralravex.handycubes.utils.getThumb
import at.ralravex.handycubes.utils.keyboardIsOpen
import at.ralravex.handycubes.utils.toast
import com.coursion.freakycoder.mediapicker.galleries.Gallery
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import java.io.File

class StatusReportFiles : Base() {
    /**
     * The entry being edited. onCreate replaces it with the stored one, and index 0 of its folders
     * is the folder the dialog is filling.
     */
    var qualityCheckObject: StatusReportEntry = StatusReportEntry()
    /**
     * Assigned only when the add-media dialog is built, so refreshDialog and onActivityResult must
     * not run before that first build, because reading an unassigned lateinit throws.
     */
    lateinit var mediaDialog : AlertDialog
    /**
     * Set when the camera is launched and read back when request code 1432 returns; it is the file
     * the camera was told to write to.
     */
    var tempFile: File? = null
    /**
     * Directory on external storage that holds captured photos; onCreate creates it.
     */
    var filepath : File? =null

    /**
     * The inflated forward item is handled by the toolbar listener set in onCreate, not by
     * onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.qualitycheck_next, menu)
        return true
    }

    /**
     * Up navigation finishes this screen and starts StatusReportSearch explicitly instead of
     * relying on the back stack; every item is reported as consumed.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                finish()
                val intent: Intent = Intent(this, StatusReportSearch::class.java)
                startActivity(intent)
            }
            else -> {

            }
        }
        return true
    }

    /**
     * Runs a blocking Khttp.search for one object ID that asks only for the Label column. onCreate
     * calls it from a coroutine, not on the UI thread. The last response element with "Rows" wins,
     * and within it the last row's Label wins: rows labelled A then B give B. It returns "" on no
     * data or on any parse error.
     */
    fun getName(id:Long):String{
        var search = Search()
        search.queryFullName = "RalraVex.Data.Base.BaseObjectQuery"
        with(search){
            this.parameters.add(Search.Parameter("IDs", arrayOf(id)))
            this.columns.add(Search.Column("Label"))
        }
        var label : String = ""
        val returnedData = Khttp.search(this, search)
            returnedData?.apply {
                try{
                    var rows : JSONArray? = null
                    for(position in 0..this.length()-1) {
                        var data = this.getJSONObject(position)
                        // JSONObject.get throws when the key is missing, so an element without
                        // "Rows" lands in the catch block and the whole lookup yields "".
                        if (data["Rows"] != null) {
                            rows = data["Rows"] as JSONArray
                        }
                    }
                    if (rows != null) {
                        for (rowid in 0..rows.length() - 1) {
                            var row = rows.getJSONObject(rowid)
                            label = row.getString("Label")
                        }
                    }
                }catch (e:Exception){
                    RemoteLog.error(this@StatusReportFiles, "StatusReportFiles.getName", "error in method parseData()", e)
                    // apply is inline, so this return leaves getName itself, not just the lambda.
                    return ""
                }
            }
        return label
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is inflated into the inflateableView container supplied by Base, so the
        // toolbar and recycler lookups below depend on this line running first.
        LayoutInflater.from(this).inflate(R.layout.activity_quality_check_files, window.decorView.rootView.findViewById<View>(R.id.inflateableView) as ConstraintLayout)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        // mkdirs only returns false if the directory already exists, and that result is ignored,
        // so repeated launches are harmless.
        Session.thumbNailPath = File(Environment.getExternalStorageDirectory().getPath() + "/ralravex/thumbs")
        Session.thumbNailPath.mkdirs()
        filepath = File(Environment.getExternalStorageDirectory().getPath() + "/ralravex/StatusReport")
        filepath?.mkdirs()
        findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.forward -> {
                    // The entry is stored before finishing so StatusReportFinish can read it under
                    // this key.
                    InstanceHolder.addObjectForKey(qualityCheckObject,"QualitiCheckObject")
                    finish()
                    val intent = Intent(this, StatusReportFinish::class.java)
                    startActivity(intent)
                }
                else -> {

                }
            }
            true
        }

        // Without a stored entry, the search screen is started, but this method keeps going with
        // the default empty entry.
        if(InstanceHolder.hasObject("statusreportentry")){
            qualityCheckObject = InstanceHolder.getObjectForKey("statusreportentry") as StatusReportEntry
        }else{
            toast(this,"Fehler..")
            val caller : Intent = Intent(this, StatusReportSearch::class.java)
            startActivity(caller)
        }
        if(qualityCheckObject.parentObjectLabel.length>0){
            supportActionBar!!.title = qualityCheckObject.parentObjectLabel
        }else{
            // The lookup runs off the UI thread. The title and cached label are then set inside
            // runOnUiThread, because views may only be touched there.
            GlobalScope.launch {
                val label = getName(qualityCheckObject.parentObject)
                runOnUiThread {
                    qualityCheckObject.parentObjectLabel = label
                    supportActionBar!!.title = label
                }
            }
        }

        // The dialog and both result paths write to folders[0], so at least one folder must exist.
        if(qualityCheckObject.folders.isEmpty()) qualityCheckObject.folders.add(Folder())
        findViewById<RecyclerView>(R.id.mediapackagerecycler).setBackgroundColor(Color.WHITE)
        findViewById<RecyclerView>(R.id.mediapackagerecycler).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.mediapackagerecycler).addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        findViewById<RecyclerView>(R.id.mediapackagerecycler).adapter = StatusReportAdapter(this, qualityCheckObject.folders)

        // Each click builds a fresh dialog and reassigns mediaDialog, so refreshDialog always
        // draws into the latest one.
        findViewById<TextView>(R.id.addMedia).setOnClickListener {
            val medialBuilder = AlertDialog.Builder(this)
            medialBuilder.setTitle("Medienpaket erstellen")
            medialBuilder.setView(R.layout.diary_dokumentation_dialog)
            medialBuilder.setIcon(R.drawable.media_black)
            medialBuilder.setCancelable(false)
            // Saves the typed text as the label, or a timestamp when the field is empty. It then
            // inserts a new empty Folder at index 0, which pushes the finished one down. For
            // example, [F] becomes [new, F("Roof")]. The adapter is rebuilt so the list shows the
            // change.
            fun saveFolder() {
                if (mediaDialog.findViewById<EditText>(R.id.textbeschreibung).text.length > 0) {
                    qualityCheckObject.folders[0].label = mediaDialog.findViewById<EditText>(R.id.textbeschreibung).text.toString()
                } else {
                    qualityCheckObject.folders[0].label = getStringDateTime()
                }
                if (qualityCheckObject.folders.isNotEmpty()) {
                    qualityCheckObject.folders.add(0, Folder())
                    toast(this, "gespeichert")
                }
                findViewById<RecyclerView>(R.id.mediapackagerecycler).adapter = StatusReportAdapter(this, qualityCheckObject.folders)
            }
            medialBuilder.setPositiveButton("OK") { dialog: DialogInterface?, _: Int ->
                saveFolder()
                dialog!!.dismiss()
            }
            // Cancelling replaces folders[0] with an empty Folder, dropping its label and any
            // media already picked.
            medialBuilder.setNegativeButton("Abbrechen") { dialog: DialogInterface?, _: Int ->
                if (qualityCheckObject.folders.isNotEmpty()) {
                    //replace the first folder, as it only can be the unfinished inserted folder
                    qualityCheckObject.folders[0] = Folder()
                    toast(this, "verworfen")
                }
                dialog!!.dismiss()
            }
            mediaDialog = medialBuilder.create()
            // The dialog's buttons and custom view exist only after show, so the getButton and
            // findViewById calls below must follow it.
            mediaDialog.show()
            mediaDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.rgb(0, 157, 220))
            mediaDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.rgb(0, 157, 220))
            // The label is copied before leaving for the camera or gallery, so text typed so far
            // stays on the folder.
            mediaDialog.findViewById<ImageView>(R.id.photoadd1).setOnClickListener { selectmediatype ->
                /////////////////save folder names when clicking on the Add media
                qualityCheckObject.folders[0].label = mediaDialog.findViewById<EditText>(R.id.textbeschreibung).text.toString()
                val selectMap = AlertDialog.Builder(this);
                selectMap.setView(R.layout.diary_dialog_selection)
                val selectdialog = selectMap.create()
                selectdialog.show()
                selectdialog.findViewById<AppCompatImageView>(R.id.cameraselect).setOnClickListener { takeOnlyPicture ->
                    selectdialog.dismiss()
                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    // resolveActivity guards against devices with no camera app, in which case
                    // nothing happens.
                    if (intent.resolveActivity(packageManager) != null) {
                        tempFile = try {
                            File(filepath, getStringDateTime() + ".jpg");
                        } catch (e: Exception) {
                            RemoteLog.error(this, "StatusReport.Files/scameraselect/", "error on selecting file", e);
                            null
                        }
                        tempFile?.let {
                            // The FileProvider URI is passed as EXTRA_OUTPUT, so the camera writes
                            // the full image into tempFile. The result arrives in onActivityResult
                            // under 1432.
                            val photoURI = FileProvider.getUriForFile(this,"at.ralravex.handycubes.fileprovider",tempFile!!)
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                            startActivityForResult(intent, 1432)
                        }
                    }
                }
                selectdialog.findViewById<AppCompatImageView>(R.id.galeryselect).setOnClickListener { selectpictures ->
                    selectdialog.dismiss()
                    // The picker is limited to 30 items, and its result comes back under request
                    // code 33 as the string list extra "result".
                    val intent = Intent(this, Gallery::class.java)
                    intent.putExtra("title", "Medien auswählen")
                    intent.putExtra("mode", 1)
                    intent.putExtra("maxSelection",30)
                    startActivityForResult(intent, 33)
                }
            }
            // The cursor stays hidden until the delayed keyboard check below finds the soft
            // keyboard open.
            mediaDialog.findViewById<EditText>(R.id.textbeschreibung).isCursorVisible = false
            mediaDialog.findViewById<EditText>(R.id.textbeschreibung).setOnTouchListener { v, event ->
                /////////////////save folder names when clicking on the Text view
                qualityCheckObject.folders[0].label = mediaDialog.findViewById<EditText>(R.id.textbeschreibung).text.toString()
                // After 1000 ms, the cursor is shown or hidden to match whether the keyboard is
                // open at that moment.
                Handler().postDelayed({
                    val keyboardOpen = keyboardIsOpen(this)
                    if (keyboardOpen) {
                        mediaDialog.findViewById<EditText>(R.id.textbeschreibung).isCursorVisible = true
                    } else if (!keyboardOpen) {
                        mediaDialog.findViewById<EditText>(R.id.textbeschreibung).isCursorVisible = false
                    }
                }, 1000)
                // Returning false lets the EditText still handle the touch, so it gains focus and
                // can open the keyboard.
                false
            }
            mediaDialog.findViewById<EditText>(R.id.textbeschreibung).setOnKeyListener(object : View.OnKeyListener {
                // Key listeners run before the view applies the key, so the copied label can lag
                // by that key. saveFolder reads the field again on OK.
                override fun onKey(v: View, keyCode: Int, event: KeyEvent?): Boolean {
                    /////////////////save folder names when typing in the Text view
                    qualityCheckObject.folders[0].label = mediaDialog.findViewById<EditText>(R.id.textbeschreibung).text.toString()
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        if (event!!.getAction() == KeyEvent.ACTION_UP) {
                            mediaDialog.findViewById<EditText>(R.id.textbeschreibung).isCursorVisible = false
                        }
                    }
                    // Returning false leaves the key for the EditText to process normally.
                    return false
                }
            });
        }
    }

    /**
     * Handles both media sources, and both append to folders[0].items. A cancelled camera or
     * gallery result adds nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 33 && resultCode == Activity.RESULT_OK && data != null) {
            val paths: ArrayList<String> = data.getStringArrayListExtra("result");
            // Each path is handled on its own: an exception is logged and the loop moves on, and
            // the previews are refreshed after every path.
            for (path in paths) {
                try {
                    val uri = Uri.fromFile(File(path));
                    uri?.also {
                        var uripath = it.path
                        // Files whose path contains .mp4 (case-insensitive) are kept uncompressed,
                        // and every other file goes through CompressImage.
                        if (uripath.contains(".mp4", ignoreCase = true)) {
                            var filesize = File(uri.path).length()
                            // The size is converted to KB. For example, 20,000,000 bytes is 19531
                            // KB, which is not below 15000, so the toast is shown and the file is
                            // skipped; 10,000,000 bytes is 9765 KB and is added.
                            filesize = filesize / 1024
                            val maxfilesize = 15000
                            var toobig = false
                            if (filesize < maxfilesize) {
                                val newdoc : Document = Document();
                                newdoc.file = File(it.path);
                                newdoc.filename = it.path;
                                qualityCheckObject.folders[0].items.add(newdoc);
                            } else {
                                toobig = true
                            }
                            if (toobig == true) {
                                toast(this, "Datei ist zu groß!\nMaximal 15MB erlaubt");
                            }
                        } else {
                            val newdoc : Document = Document();
                            newdoc.file = CompressImage.compress(File(it.path));
                            newdoc.filename = it.path;
                            qualityCheckObject.folders[0].items.add(newdoc);
                        }
                    }
                } catch (e: Exception) {
                    RemoteLog.error(this, "StatusReport.MediaDialog/onActivityresult/DiaryClasses/Documentation", "error on selecting file", e);
                }
                //refresh the dialog to view a new image preview
                refreshDialog()
            }
        }
        // Verification, that the Result could be used
        if (resultCode == Activity.RESULT_OK && requestCode == 1432) {
            // The document's file is the compressed result, while filename keeps the original
            // camera path.
            tempFile?.let {
                val newdoc : Document = Document();
                newdoc.file = CompressImage.compress(File(it.path));
                newdoc.filename = it.path;
                qualityCheckObject.folders[0].items.add(newdoc);
            }
            refreshDialog()
        }

    }

    /**
     * Redraws the dialog previews from folders[0].items. The first pass reveals the video icon if
     * any item's extension contains "mp4", checked case-sensitively here. The second pass collects
     * non-video items for the thumbnail slots.
     */
    fun refreshDialog() {
        val mediaList = qualityCheckObject.folders[0].items
        for (item in mediaList) {
            item as Document
            if (item.extension.contains("mp4", ignoreCase = false)) {
                mediaDialog.findViewById<ImageView>(R.id.videoadd1).visibility = View.VISIBLE
            }
        }
        var adaptermedialist = mutableListOf<Document>();
        for (item in mediaList) {
            item as Document
            if (!item.extension.contains("mp4", ignoreCase = false)) {
                var newfile = Document()
                newfile.file = item.file;
                // The non-null assertion requires every non-video item to carry a file.
                newfile.filename =item.file!!.path;
                adaptermedialist.add(newfile);
            }
        }
        // The count picks how many slots are filled: one or two images fill photoadd1 and
        // photoadd2, and three or more also use text3.
        when (adaptermedialist.size) {
            0 -> {

            }
            1 -> {
                mediaDialog.findViewById<ImageView>(R.id.photoadd1).setImageURI(Uri.fromFile(File(getThumb(this, adaptermedialist.get(0).file!!))))
            }
            2 -> {
                mediaDialog.findViewById<ImageView>(R.id.photoadd1).setImageURI(Uri.fromFile(File(getThumb(this, adaptermedialist.get(0).file!!))))
                mediaDialog.findViewById<ImageView>(R.id.photoadd2).setImageURI(Uri.fromFile(File(getThumb(this, adaptermedialist.get(1).file!!))))
            }
            else -> {
                mediaDialog.findViewById<ImageView>(R.id.photoadd1).setImageURI(Uri.fromFile(File(getThumb(this, adaptermedialist.get(0).file!!))))
                mediaDialog.findViewById<ImageView>(R.id.photoadd2).setImageURI(Uri.fromFile(File(getThumb(this, adaptermedialist.get(1).file!!))))
                // The third thumbnail becomes the rounded background of a text view, so a count
                // can be drawn over it.
                mediaDialog.findViewById<TextView>(R.id.text3).setBackground(RoundedBitmapDrawableFactory.create(resources, File(getThumb(this, adaptermedialist.get(2).file!!)).path))
                // With more than three images, text3 shows the number not previewed. For example,
                // five images show "+2".
                if (adaptermedialist.size > 3) {
                    mediaDialog.findViewById<TextView>(R.id.text3).bringToFront()
                    mediaDialog.findViewById<TextView>(R.id.text3).setShadowLayer(30F, 0F, 0F, Color.BLACK)
                    mediaDialog.findViewById<TextView>(R.id.text3).setText("+" + (adaptermedialist.size - 3))
                }
            }
        }
    }
}
