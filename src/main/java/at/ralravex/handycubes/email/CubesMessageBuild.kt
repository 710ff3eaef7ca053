/*
 * Builds and sends a message to selected users, with a subject, body text, linked objects and file
 * or photo attachments. onCreate restores the message from InstanceHolder if one is stored, fills
 * the form from it and sets up two toggled lists that show the message's own document lists
 * through CubesMessageAdapter. File-picker and camera results come back through onActivityResult,
 * which copies or compresses the file and appends a Document to the message's attachments. Sending
 * copies the form into the message, matches recipient names back to user IDs, posts the JSON in
 * the background and closes the screen.
 */
package at.ralravex.handycubes.email

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.constraint.ConstraintLayout
import android.support.design.widget.TextInputEditText
import android.support.v4.content.FileProvider
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import at.ralravex.handycubes.CubeUser
import at.ralravex.handycubes.Khttp
import at.ralravex.handycubes.R
import at.ralravex.handycubes.base.Base
import at.ralravex.handycubes.base.Document
import at.ralravex.handycubes.base.RemoteLog
import at.ralravex.handycubes.base.User
import at.ralravex.handycubes.utils.CompressImage
import at.ralravex.handycubes.utils.UserSearchDialog
import at.ralravex.handycubes.utils.getInitials
import at.ralravex.handycubes.utils.getRealFilename
import at.ralravex.handycubes.utils.getStringDateTime
import at.ralravex.handycubes.utils.hideKeyboard
import at.ralravex.handycubes.utils.keyboardIsOpen
import at.ralravex.handycubes.utils.toast

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import net.cachapa.expandablelayout.ExpandableLayout

class CubesMessageBuild : Base() {

    /**
     * Folder under external storage where picked files and camera photos are written; it is
     * assigned in onCreate, so reading it before then throws.
     */
    lateinit var filepath: File
    /**
     * Photo target chosen when the camera is launched; kept here because the camera result carries
     * no file, so onActivityResult reads it back.
     */
    var tempFile: File? = null

    /**
     * Identifies file-picker results in onActivityResult; camera results use 1431 instead.
     */
    val REQUESTCODE = 2938

    /**
     * Users matched by name in getSelectedIDs and listed by getCubesUser.
     */
    var list=listOf<CubeUser>()
    var array: MutableList<String> = ArrayList()

    /**
     * The message being edited; the expanded adapters hold its lists directly, so edits in the
     * lists change this object.
     */
    var message = CubesMessageObject()


    override fun onCreateOptionsMenu(menu: Menu?): Boolean { menuInflater.inflate(R.menu.build_toolbar, menu); return true }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LayoutInflater.from(this).inflate(R.layout.activity_cubes_message, this.window.decorView.rootView.findViewById<ConstraintLayout>(R.id.inflateableView) as ViewGroup)

        // mkdirs creates any missing parent folders; its result is ignored, so a failure only
        // shows up later when a file is written.
        this.filepath=File(Environment.getExternalStorageDirectory().path+"/ralravex/CubesMessage")
        this.filepath.mkdirs()

        list= listOf()
        list= CubeUser.getAllUsers(this)

        // A message stored under this key replaces the fresh one, so the form opens pre-filled.
        if(InstanceHolder.hasObject("CubesMessageObject")) { this.message = InstanceHolder.getObjectForKey("CubesMessageObject") as CubesMessageObject }

        // Each recipient name is appended followed by ", ", e.g. IDs of Anna and Ben give "Anna,
        // Ben, "; getSelectedIDs parses this text back into IDs when sending.
        if(this.message.assignedUserIDs.isNotEmpty()){ this.message.assignedUserIDs.forEach { this.findViewById<TextView>(R.id.cubesmessage_to).text = this.findViewById<TextView>(R.id.cubesmessage_to).text.toString() + CubeUser.getUserNameByID(this, it) + ", " } }

        this.findViewById<RecyclerView>(R.id.objectTableView).layoutManager=LinearLayoutManager(this)
        // Both lists start with an empty adapter, which is the collapsed state; the adapter's init
        // writes a "(0)" count into the header, which the lines below overwrite with the real
        // count.
        this.findViewById<RecyclerView>(R.id.objectTableView).adapter=CubesMessageAdapter(ArrayList(), findViewById<TextView>(R.id.objectText), this.message)

        this.findViewById<RecyclerView>(R.id.attachmentTableView).layoutManager=LinearLayoutManager(this)
        this.findViewById<RecyclerView>(R.id.attachmentTableView).adapter=CubesMessageAdapter(ArrayList(), findViewById<TextView>(R.id.attachmentText), this.message)

        this.setSupportActionBar(findViewById(R.id.cubes_message_toolbar))
        this.supportActionBar!!.setDisplayHomeAsUpEnabled(true); supportActionBar!!.setHomeButtonEnabled(true); supportActionBar!!.title = "Cubes Nachricht"

        // The linked-objects header is only made clickable when the message has such objects.
        if(this.message.reverseConnectedObjects.isNotEmpty()){
            this.findViewById<TextView>(R.id.objectText).text="Gehört zu (" + this.message.reverseConnectedObjects.size + ")"
            // The tag holds the toggle state: "down" means the list shows an empty adapter, "up"
            // means it shows the message's list. The ExpandableLayout itself stays expanded;
            // collapsing is done by swapping adapters.
            this.findViewById<TextView>(R.id.objectText).tag="down"
            this.findViewById<ExpandableLayout>(R.id.objectTextView).expand()
            this.findViewById<TextView>(R.id.objectText).setOnClickListener {
                if (keyboardIsOpen(this)) hideKeyboard(it, this)
                if (findViewById<TextView>(R.id.objectText).tag  == "down") {
                    this.findViewById<TextView>(R.id.objectText).tag ="up"
                    this.findViewById<TextView>(R.id.objectText).setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.cubebluewhite, 0, R.drawable.up_gray, 0)
                    this.findViewById<RecyclerView>(R.id.objectTableView).adapter= CubesMessageAdapter(this.message.reverseConnectedObjects, this.findViewById<TextView>(R.id.objectText), this.message)
                } else {
                    this.findViewById<TextView>(R.id.objectText).tag ="down"
                    this.findViewById<TextView>(R.id.objectText).setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.cubebluewhite,0,R.drawable.down_gray,0)
                    // Creating the empty adapter resets the header to "(0)" in its init, so the
                    // next line restores the real count.
                    this.findViewById<RecyclerView>(R.id.objectTableView).adapter= CubesMessageAdapter(ArrayList(), this.findViewById<TextView>(R.id.objectText), this.message)
                    this.findViewById<TextView>(R.id.objectText).text = "Gehört zu ("+this.message.reverseConnectedObjects.size+")"
                }
            }
        }

        // The attachment section is set up even when the message has none yet, since files and
        // photos can be added to it later.
        this.findViewById<TextView>(R.id.attachmentText).text="Anhänge (" + this.message.connectedObjects.size + ")"
        this.findViewById<TextView>(R.id.attachmentText).tag="down"
        this.findViewById<ExpandableLayout>(R.id.attachmentTextView).expand()
        // Same toggle as the linked-objects header, but bound to the message's attachment list.
        this.findViewById<TextView>(R.id.attachmentText).setOnClickListener {
            if (keyboardIsOpen(this)) hideKeyboard(it, this)
            if (this.findViewById<TextView>(R.id.attachmentText).tag == "down") {
                this.findViewById<TextView>(R.id.attachmentText).tag ="up"
                this.findViewById<TextView>(R.id.attachmentText).setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.attach_horizontal_blue,0,R.drawable.up_gray,0)
                this.findViewById<RecyclerView>(R.id.attachmentTableView).adapter= CubesMessageAdapter(this.message.connectedObjects, this.findViewById<TextView>(R.id.attachmentText), this.message)
            } else {
                this.findViewById<TextView>(R.id.attachmentText).tag ="down"
                this.findViewById<TextView>(R.id.attachmentText).setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.attach_horizontal_blue,0,R.drawable.down_gray,0)
                this.findViewById<RecyclerView>(R.id.attachmentTableView).adapter= CubesMessageAdapter(ArrayList(), this.findViewById<TextView>(R.id.attachmentText), this.message)
                // Restores the attachment count that the empty adapter's init just reset to zero.
                this.findViewById<TextView>(R.id.attachmentText).text = "Anhänge ("+this.message.connectedObjects.size+")"
            }
        }

        this.findViewById<TextInputEditText>(R.id.cubesmessage_subject).setText(this.message.label)
        this.findViewById<TextInputEditText>(R.id.cubesmessage_text).setText(this.message.description)

        // Handles the toolbar actions: attach, photo and send. The listener reports every item as
        // handled.
        this.findViewById<Toolbar>(R.id.cubes_message_toolbar).setOnMenuItemClickListener { when(it.itemId) {
            // Opens a chooser for any MIME type; the result is handled in onActivityResult under
            // REQUESTCODE.
            R.id.build_attach -> { this.startActivityForResult(Intent.createChooser(Intent().setType("*/*").setAction(Intent.ACTION_GET_CONTENT), "Datei auswählen"), REQUESTCODE); return@setOnMenuItemClickListener true }
            R.id.take_pic -> {
                val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // If no app can take pictures, nothing happens and no message is shown.
                if (takePictureIntent.resolveActivity(this.packageManager) != null) {
                    var file: File? = null
                    // Names the photo after the current date and time returned by
                    // getStringDateTime, inside filepath.
                    try { file = File(this.filepath, getStringDateTime() + ".jpg") }
                    catch (e: Exception) { RemoteLog.error(this,"StatusReport.Files/scameraselect/","error on selecting file",e) }
                    this.tempFile = file
                    if (this.tempFile != null) {
                        // The camera app writes to a content URI from this FileProvider authority,
                        // not to a raw path; the picture ends up in tempFile.
                        val photoURI = FileProvider.getUriForFile(this,"at.ralravex.handycubes.fileprovider", tempFile!!)
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                        this.startActivityForResult(takePictureIntent, 1431)
                    }
                }
                return@setOnMenuItemClickListener true
            }
            R.id.build_send -> {
                // Sending needs at least one name in the recipient field that matches a known
                // user; otherwise only a toast is shown.
                if (this.getSelectedIDs().isNotEmpty()) {
                    this.findViewById<ConstraintLayout>(R.id.loading).visibility = View.VISIBLE
                    this.message.label = "${this.findViewById<TextInputEditText>(R.id.cubesmessage_subject).text}"
                    this.message.description = "${this.findViewById<TextInputEditText>(R.id.cubesmessage_text).text}"
                    this.message.assignedUserIDs=this.getSelectedIDs()

                    // The message is stored under "CubesMessage" before the network call starts.
                    InstanceHolder.addObjectForKey(this.message, "CubesMessage")
                    GlobalScope.launch {
                        // Keeps a reference to the message so the attachments sent can be walked
                        // after the call returns.
                        val temp = message
                        if (!Khttp.sendObject(this@CubesMessageBuild, this@CubesMessageBuild.message.toJson())) {
                            InstanceHolder.getObjectForKey("CubesMessage")
                            runOnUiThread { toast(this@CubesMessageBuild, "fehler beim senden!") }
                        } else {
                            InstanceHolder.getObjectForKey("CubesMessage")
                            // After a successful send, the local copy of each attachment is
                            // deleted if it is a regular file and its extension does not contain
                            // "null"; a failed delete is only logged.
                            temp.connectedObjects.forEach {
                                if (it.file != null && it.file!!.isFile) {
                                    if (!it.file!!.isDirectory && !it.extension.contains("null", true)) {
                                        if (!it.file!!.delete()) {
                                            RemoteLog.error(this@CubesMessageBuild, "CubesMessage.send","error while deleting files",Exception("filedelete error"))
                                        }
                                    }
                                }
                            }
                        }
                        // The loading overlay is hidden on the UI thread, and the screen closes
                        // whether the send succeeded or failed.
                        runOnUiThread { this@CubesMessageBuild.findViewById<ConstraintLayout>(R.id.loading).visibility = View.INVISIBLE }
                        this@CubesMessageBuild.finish()
                    }
                } else toast(this, "Mindestens 1 Empfänger muss ausgewählt sein!")
            }
        }; return@setOnMenuItemClickListener true }
    }

    /**
     * The home button goes back and finishes the activity; every item, including unknown ones, is
     * reported as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean { if (item != null && item.itemId == android.R.id.home) { this.onBackPressed(); finish(); return true }; return true }


    override fun onContextItemSelected(item: MenuItem?): Boolean { toast(this, "selected"); return true }



    /**
     * Splits the recipient text on commas, trims each part and compares it case-insensitively with
     * every user's name. For "Anna, Ben, " the parts are "Anna", "Ben" and an empty string, which
     * gives the two matching IDs. A name typed twice, or users sharing a name, add the ID more
     * than once.
     */
    fun getSelectedIDs(): MutableList<Long>{
        val idList=ArrayList<Long>()

        val csv = this.findViewById<TextView>(R.id.cubesmessage_to).text.split(',')
        this.list.forEach { user-> csv.forEach { name ->  if(user.name.equals(name.trim(), true)) idList.add(user.ID) } }

        return  idList
    }



    /**
     * The recipient field listener is set here, so it is rebound with a freshly loaded user list
     * on each start. The placeholder is written only when onCreate filled in no names.
     */
    override fun onStart() {
        super.onStart()
        
        val users= CubeUser.getAllUsers(this)
        this.findViewById<TextView>(R.id.cubesmessage_to).setOnClickListener {
            hideKeyboard(it, this)
            // The dialog gets the recipient TextView, which getSelectedIDs later parses.
            UserSearchDialog(this,this.findViewById(R.id.cubesmessage_to), users)
        }
        if(this.findViewById<TextView>(R.id.cubesmessage_to).text.isEmpty())
            this.findViewById<TextView>(R.id.cubesmessage_to).text="Empfänger hinzufügen.."
    }

    /**
     * Refills the shared array with the users' names in sorted order and wraps it in an adapter
     * with custom rows.
     */
    private fun getCubesUser(): ArrayAdapter<String>{
        array.removeAll(array)
        list.forEach { array.add(it.name) }
        array.sort()

        return object: ArrayAdapter<String>(this,R.layout.autocomplete_layout,R.id.Text, array){
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view: View=super.getView(position,convertView,parent)
                val text=view.findViewById<TextView>(R.id.Text)
                val initials=view.findViewById<TextView>(R.id.initials)
                val profileCard=view.findViewById<CardView>(R.id.profileCard)
                val userImage=view.findViewById<ImageView>(R.id.profilePicture)

                // A row whose name contains a fixed marker string shows the stored profile
                // picture; every other row shows initials built from the name.
                if(text.text.toString().contains("jane.doe")){
                    initials.visibility=View.INVISIBLE
                    profileCard.visibility=View.VISIBLE
                    userImage.setImageBitmap(BitmapFactory.decodeFile(User.getImagePath(this@CubesMessageBuild)))
                }
                else{
                    initials.visibility=View.VISIBLE
                    profileCard.visibility=View.INVISIBLE
                    val name=text.text.toString()
                    initials.text=getInitials(name)
                }
                return view
            }
        }
    }



    /**
     * Handles two results: a file picked with REQUESTCODE and a photo taken with request code
     * 1431. Each adds a Document to the message's attachments and refreshes the attachment header.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode==this.REQUESTCODE&&resultCode == Activity.RESULT_OK&&data!=null){ try{
            val filename=getRealFilename(this, data.data)
            val file=File(this.filepath,filename)
            // Keeps the copy inside filepath. A name such as "../x" resolves outside the folder
            // and throws here, which ends in the error toast below.
            if(!file.canonicalPath.startsWith(this.filepath.canonicalPath + File.separator)) throw IllegalArgumentException("invalid file name")

            val fd = this.contentResolver.openAssetFileDescriptor(data.data, "r")
            val instream = fd.createInputStream()
            val outputStream = FileOutputStream(file)
            // use closes both streams after the copy, even if it fails.
            instream.use { input -> outputStream.use { input.copyTo(it) } }

            // Only names containing "jpg" or "png" in any case are compressed. When compress
            // returns null, the uncompressed copy is attached instead.
            var compressed: File? = null; if(filename.contains("jpg", true)||filename.contains("png", true)) compressed=CompressImage.compress(this, file)

            this.message.connectedObjects.add(Document().apply {
                if(compressed!=null){
                    this.file=compressed
                    // filesize is in kilobytes by integer division, e.g. 1536 bytes gives 1.
                    this.filesize=compressed.length()/1024
                } else{
                    this.file=file
                    this.filesize=file.length()/1024
                }
                this.filename=filename
            })
            // This refreshes whichever adapter is set; while the list is collapsed it is the empty
            // one, so only the header count shows the new attachment.
            this.findViewById<RecyclerView>(R.id.attachmentTableView).adapter?.notifyDataSetChanged()
            this.findViewById<TextView>(R.id.attachmentText).text="Anhänge (" + this.message.connectedObjects.size + ")"
        } catch (e: Exception){ toast(this,"Fehler beim hinzufügen der Datei");RemoteLog.error(this,"Email.CubesMessage.OnActivityResult","error while attaching file from picker",e) }}
        // A failed camera attachment is only logged; unlike the picker branch, no toast is shown.
        if(resultCode==Activity.RESULT_OK&&requestCode==1431){ try{
            if(this.tempFile!=null) {
                val compressed = CompressImage.compress(this, this.tempFile!!)
                this.message.connectedObjects.add(Document().apply {
                    if(compressed!=null){
                        this.file=compressed
                        this.filesize=compressed.length()/1024
                    } else{
                        this.file=this@CubesMessageBuild.tempFile
                        this.filesize=this@CubesMessageBuild.tempFile!!.length()/1024
                    }
                    // The displayed name is always the original photo name, even when the
                    // compressed file is attached.
                    this.filename=this@CubesMessageBuild.tempFile!!.name
                })
                this.findViewById<RecyclerView>(R.id.attachmentTableView).adapter?.notifyDataSetChanged()
                this.findViewById<TextView>(R.id.attachmentText).text = "Anhänge (" + this.message.connectedObjects.size + ")"
            }
        } catch(e:Exception){ RemoteLog.error(this,"Email.CubesMessage.OnActivityResult", "error while attaching file from cam", e) }}
    }



    /**
     * Shows a list of documents with a remove button and keeps the header text's count in sync
     * with the list size. The header's current text decides whether it is labelled "Anhänge" or
     * "Gehört zu".
     */
    class CubesMessageAdapter(val data: MutableList<Document>, val textView: TextView, val cm: CubesMessageObject): RecyclerView.Adapter<CubesMessageAdapter.ViewHolder>() {
        init{
            // Any header text without "Anhänge" gets the "Gehört zu" label, including a layout
            // default that has neither.
            if(this.textView.text.contains("Anhänge")) this.textView.text="Anhänge (" + this.data.size + ")" else this.textView.text="Gehört zu (" + this.data.size + ")"
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CubesMessageAdapter.ViewHolder {
            val view: View = LayoutInflater.from(parent.context).inflate(R.layout.file_filetype_item, parent, false)
            return ViewHolder(view)
        }
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val doc=this.data[position]
            holder.item_filename.text=doc.label

            // filesize is in kB. Values above 999 are shown in MB by dividing by 1000, e.g. 1500
            // gives "1.50MB" (the decimal separator follows the default locale). Smaller values
            // show as kB.
            if(doc.filesize>999) holder.item_filezise.text=String.format("%.2f",(doc.filesize.toFloat()/1000.0)) + "MB" else holder.item_filezise.text=doc.filesize.toString() + "kB"
            // A size of zero replaces the size text with the document's type label.
            if(doc.filesize==0L) holder.item_filezise.text=doc.typeLabel

            holder.item_more.setImageResource(R.drawable.close_red)
            holder.item_filetype_image.setImageResource(Document.getImageByExtension(doc.extension))
            holder.item_more.setOnClickListener {
                // data is the message's own list, so this removes the document from the message.
                this.data.remove(doc)
                // As in init, the header text decides which label is written.
                if(this.textView.text.contains("Anhänge")) {
                    this.textView.text = "Anhänge (" + this.data.size + ")"
                }
                else {
                    this.textView.text = "Gehört zu (" + this.data.size + ")"
                }
                // The whole list is rebound after a removal, so positions and counts stay
                // consistent.
                this.notifyDataSetChanged()
            }
        }
        override fun getItemCount(): Int { return this.data.size }
        /**
         * Caches the row's views so binding does not look them up again.
         */
        class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            val item_filename: TextView = itemView.findViewById(R.id.item_filename)
            val item_filezise: TextView = itemView.findViewById(R.id.item_filezise)
            val item_filetype_image: ImageView = itemView.findViewById(R.id.item_filetype_image)
            val item_more: ImageView = itemView.findViewById(R.id.item_more)
        }
    }
}
