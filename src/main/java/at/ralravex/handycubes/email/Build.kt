/*
 * Composes and sends a message: one activity gathers recipients, subject, body and attachments
 * into a single EmailObject, and a toolbar listener saves and sends it. Text fields write into
 * email as the user types. On send, the To, CC and BCC fields are split on commas into recipient
 * entries; the object is saved and sent as JSON, and when an ID comes back the connection screen
 * opens. Recipient fields get suggestions from a server search run by a Filter, whose rows are
 * matched against cached users to show profile pictures. Attachments come from a file picker or
 * the camera through onActivityResult and are listed by EMailAdapter, which also keeps a count
 * caption up to date.
 */
package at.ralravex.handycubes.email

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.provider.MediaStore
import android.support.constraint.ConstraintLayout
import android.support.v4.content.FileProvider
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.support.design.widget.TextInputEditText
import android.support.v7.widget.AppCompatMultiAutoCompleteTextView
import android.support.v7.widget.Toolbar
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.ImageView
import android.widget.MultiAutoCompleteTextView
import android.widget.TextView

import at.ralravex.handycubes.BaseObject
import at.ralravex.handycubes.CubeUser
import at.ralravex.handycubes.Khttp
import at.ralravex.handycubes.R
import at.ralravex.handycubes.base.ActivityConnection
import at.ralravex.handycubes.base.Base
import at.ralravex.handycubes.base.Document
import at.ralravex.handycubes.base.RemoteLog
import at.ralravex.handycubes.base.Search
import at.ralravex.handycubes.utils.CompressImage
import at.ralravex.handycubes.utils.afterTextChanged
import at.ralravex.handycubes.utils.decodeToBitmap
import at.ralravex.handycubes.utils.getInitials
import at.ralravex.handycubes.utils.getRealFilename
import at.ralravex.handycubes.utils.getStringDateTime
import at.ralravex.handycubes.utils.hideKeyboard
import at.ralravex.handycubes.utils.keyboardIsOpen
import at.ralravex.handycubes.utils.toast

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import net.cachapa.expandablelayout.ExpandableLayout

import org.json.JSONArray

class Build: Base() {
    /**
     * Each view property calls findViewById on every access and caches nothing, so none of them
     * may be read before onCreate has inflated activity_build.
     */
    private val cubes_message_toolbar: Toolbar get() = findViewById(R.id.cubes_message_toolbar)
    private val objectTableView: RecyclerView get() = findViewById(R.id.objectTableView)
    private val attachmentTableView: RecyclerView get() = findViewById(R.id.attachmentTableView)
    private val objectText: TextView get() = findViewById(R.id.objectText)
    private val attachmentText: TextView get() = findViewById(R.id.attachmentText)
    private val attachmentTextView: ExpandableLayout get() = findViewById(R.id.attachmentTextView)
    private val cubesmessage_to: AppCompatMultiAutoCompleteTextView get() = findViewById(R.id.cubesmessage_to)
    private val cubesmessage_text: TextInputEditText get() = findViewById(R.id.cubesmessage_text)
    private val cubesmessage_subject: TextInputEditText get() = findViewById(R.id.cubesmessage_subject)
    private val expandButton: ImageView get() = findViewById(R.id.expandButton)
    private val expandCCBCC: ExpandableLayout get() = findViewById(R.id.expandCCBCC)
    private val dotTextExpandable: ExpandableLayout get() = findViewById(R.id.dotTextExpandable)
    private val dotdotdotText: TextView get() = findViewById(R.id.dotdotdotText)
    /**
     * These extension properties search inside their receiver view; they are read on expandCCBCC
     * so that the CC, BCC and dot-text views are found within that layout.
     */
    private val View.CC: AppCompatMultiAutoCompleteTextView get() = findViewById(R.id.CC)
    private val View.BCC: AppCompatMultiAutoCompleteTextView get() = findViewById(R.id.BCC)
    private val View.dotText: TextView get() = findViewById(R.id.dotText)

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.build_toolbar, menu)
        return true
    }

    /**
     * Every item, known or not, is reported as handled; the up button runs the back handling and
     * then also finishes the activity.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                finish()
                return true
            }
            else -> return true
        }
    }

    /**
     * Suggestion adapter shared by the To, CC and BCC fields. It is created in onCreate and
     * attached in onPostCreate, so it must exist before onPostCreate runs.
     */
    lateinit var adapter: ArrayAdapter<CubeUser>
    /**
     * Target file for a camera shot, set just before the camera starts and read back when the
     * result with code 1432 arrives.
     */
    var tempFile: File? = null

    /**
     * The single message being edited; text listeners, restored data and the send path all read
     * and write this object.
     */
    var email = EmailObject()

    /**
     * Request code for the file picker started by build_attach and matched in onActivityResult.
     */
    val REQUESTCODE = 5
    /**
     * Folder for copied and camera files. It is set in onCreate, so a pick or photo handled later
     * always has it.
     */
    lateinit var filepath: File

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val inflater = LayoutInflater.from(this)
        // Inflates activity_build into the base screen's inflateableView container; every view
        // property above depends on this step.
        val views = window.decorView.rootView
        val view = views.findViewById<ConstraintLayout>(R.id.inflateableView)
        inflater.inflate(R.layout.activity_build, view as ViewGroup)
        // Installs an empty VM policy, so none of StrictMode's VM checks remain enabled for this
        // process.
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())

        // Loads all users in the background. Until this finishes, cubeUsers stays empty and
        // suggestion rows show initials instead of pictures.
        GlobalScope.async {
            cubeUsers = CubeUser.getAllUsers(this@Build).toMutableList()
        }


        adapter = myGetAdapter()
        setSupportActionBar(cubes_message_toolbar)
        // The !! throws if no action bar exists after setSupportActionBar.
        val ab = supportActionBar!!
        ab.setDisplayHomeAsUpEnabled(true)
        ab.setHomeButtonEnabled(true)
        ab.title = "Neue Nachricht"

        val extDir = Environment.getExternalStorageDirectory()
        // Files go to <external storage>/ralravex/EMail; mkdirs leaves an existing folder as it is
        // and its result is not checked.
        filepath = File(extDir.path + "/ralravex/EMail")
        filepath.mkdirs()

        // Both lists start empty. Constructing EMailAdapter also rewrites each caption, e.g.
        // objectText becomes "Gehört zu (0)" unless its text already contains "Anhänge".
        objectTableView.layoutManager = LinearLayoutManager(this)
        objectTableView.adapter = EMailAdapter(ArrayList<Document>(),objectText)

        attachmentTableView.layoutManager = LinearLayoutManager(this)
        attachmentTableView.adapter = EMailAdapter(ArrayList<Document>(),attachmentText)


        // Handles every toolbar item. Only sending is validated first; the remaining work is
        // delegated to BuildMenuItemClickListener.
        cubes_message_toolbar.setOnMenuItemClickListener {
            // Checks the input and marks the fields that are missing
            fun validate(): Boolean {
                var result = true

                // Both checks always run, so a blank recipient and an empty body are both flagged
                // in one tap.
                if (cubesmessage_to.text.isBlank()) {
                    result = false
                    cubesmessage_to.error = "Es muss mindestens ein Empfänger angegeben werden"
                }
                if (email.bodyText.isEmpty()) {
                    result = false
                    cubesmessage_text.error = "Es muss eine Nachricht angegeben werden"
                }
                // Unless the expand button is gone, the CC/BCC block is opened so those fields are
                // visible while correcting.
                if (!expandButton.visibility.equals(View.GONE)) {
                    expandCCBCC.expand()
                }

                return result
            }

            // Copies the fields into email before validate is called below, so the body check sees
            // the current text rather than a stale value.
            email.bodyText = cubesmessage_text.text.toString()
            email.label = cubesmessage_subject.text.toString()

            // Only sending is validated; BuildMenuItemClickListener handles every item.
            if (it.itemId != R.id.build_send || validate()) {
                BuildMenuItemClickListener(this@Build).onMenuItemClick(it)
            }
            return@setOnMenuItemClickListener true
        }
    }

    public var list = ArrayList<CubeUser>()
    /**
     * Passes list as the adapter's data, so the filter's changes to list are what the dropdown
     * shows.
     */
    private fun myGetAdapter(): ArrayAdapter<CubeUser> {
        return EMailSuggestionAdapter(this, this, R.layout.autocomplete_layout, R.id.Text, list)
    }


    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)



        // Keeps email in sync with every edit, so the body and subject are current whenever the
        // toolbar or the restore code reads them.
        cubesmessage_text.afterTextChanged {
            email.bodyText = it
        }



        cubesmessage_subject.afterTextChanged {
            email.label = it
        }

        // CommaTokenizer completes only the token after the last comma and appends ", " when a
        // suggestion is chosen.
        cubesmessage_to.setAdapter(adapter)
        cubesmessage_to.setTokenizer(MultiAutoCompleteTextView.CommaTokenizer())



        cubesmessage_to.afterTextChanged {
            if (it.length > 1) {

                val address = it.split(",")


                adapter.filter.filter(address.last().trim())
            }
        }


        // CC and BCC reuse the same adapter and filter as To, so all three fields share one
        // suggestion list.
        expandCCBCC.CC.setAdapter(adapter)
        expandCCBCC.CC.setTokenizer(MultiAutoCompleteTextView.CommaTokenizer())


        expandCCBCC.CC.afterTextChanged {
            if (it.length > 1) {

                val address = it.split(",")


                adapter.filter.filter(address.last().trim())
            }
        }

        expandCCBCC.BCC.setAdapter(adapter)
        expandCCBCC.BCC.setTokenizer(MultiAutoCompleteTextView.CommaTokenizer())


        expandCCBCC.BCC.afterTextChanged {
            if (it.length > 1) {

                val address = it.split(",")


                adapter.filter.filter(address.last().trim())
            }
        }
        // Opening CC/BCC hides the button but keeps its space (INVISIBLE); validate then also
        // expands the block, since it is not GONE.
        expandButton.setOnClickListener {
            expandCCBCC.expand()
            expandButton.visibility = View.INVISIBLE
        }

        // Polls isloading() every 300 ms on the current thread, and restores or fills the message
        // only once it returns false.
        while(isloading()){
            Thread.sleep(300)
            Log.i("","loop")
        }


        // An EmailObject stored under "Email" replaces the empty one; its subject, body and To/CC
        // addresses are loaded into the fields.
        if(InstanceHolder.hasObject("Email"))
        {
            email = InstanceHolder.getObjectForKey("Email") as EmailObject
            cubesmessage_subject.setText(email.label)
            cubesmessage_text.setText(email.bodyText)

            // Each To or CC address is appended with a trailing ", ", which the send split later
            // skips as a blank entry; BCC entries are not put back into a field.
            for (r in email.recipients) {
                if (r.addressType == EmailAddressObject.eAddressType.To.i) {
                    cubesmessage_to.append(r.email + ", ")

                }
                if (r.addressType == EmailAddressObject.eAddressType.CC.i) {
                    expandCCBCC.CC.append(r.email + ", ")
                    expandCCBCC.expand()
                    expandButton.visibility = View.INVISIBLE
                }
                cubesmessage_text.requestFocus()
                cubesmessage_text.setSelection(0)
            }
        }
        else

        {
            // A new message starts with the signature, and the cursor is placed before it so
            // typing goes above it.
            cubesmessage_text.setText("${EmailObject.getSignature(this)}")
            cubesmessage_text.requestFocus()
            cubesmessage_text.setSelection(0)
        }
        attachmentText.text = "Anhänge (${email.attachments.size})"
        // The tag records the toggle state: "down" means the list holds an empty adapter, "up"
        // means it shows email.attachments.
        attachmentText.tag = "down"
        attachmentTextView.expand()



        attachmentText.setOnClickListener {
            // Closes the keyboard first so the list has room when it opens.
            if (keyboardIsOpen(this)) {
                hideKeyboard(it, this)
            }
            if (attachmentText.tag == "down") {
                attachmentText.tag = "up"
                attachmentText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.attach_horizontal_blue, 0, R.drawable.up_gray, 0)
                // Passes email.attachments itself (a cast, not a copy), so deleting a row in this
                // list removes that attachment from the email.
                attachmentTableView.adapter = EMailAdapter(email.attachments as MutableList<Document>,attachmentText)
            } else
            {
                attachmentText.tag = "down"
                attachmentText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.attach_horizontal_blue, 0, R.drawable.down_gray, 0)

                // Collapsing swaps in an empty adapter, which sets the caption to "Anhänge (0)";
                // the next line puts back the real count.
                attachmentTableView.adapter = EMailAdapter(ArrayList<Document>(),attachmentText)
                attachmentText.text = "Anhänge (${email.attachments.size})"
            }

        }



        // Only with a subject present does the "..." tap show the original message.
        if (cubesmessage_subject.text!!.isNotEmpty()){

            dotTextExpandable.expand()
            dotdotdotText.text = "  ..."
            dotdotdotText.setOnClickListener(OriginClickListener(this))
        }


    }

    /**
     * Handles two results: a camera shot (code 1432) and a picked file (REQUESTCODE). Both end by
     * adding an EmailAttachment and refreshing the caption.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Relies on tempFile set by take_pic; if it is null, the result is silently ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 1432) {
            try {

                if (tempFile != null) {

                    // If compression returns null, the original photo is attached; its size in kB
                    // is rounded down, e.g. 2,048,000 bytes becomes 2000.
                    var d = CompressImage.compress(this, tempFile!!)
                    var ed = EmailAttachment()
                    if (d != null) {
                        ed.file = d
                        ed.filesize = d.length() / 1024
                    } else {
                        ed.file = tempFile!!
                        ed.filesize = tempFile!!.length() / 1024
                    }
                    ed.filename = tempFile!!.name
                    email.attachments.add(ed)
                    // The new item appears in the list only while it is toggled open, because
                    // otherwise the adapter holds an empty list; the caption is updated either
                    // way.
                    attachmentTableView.adapter?.notifyDataSetChanged()
                    attachmentText.text = "Anhänge (${email.attachments.size})"

                }

            } catch (e: Exception) {
                RemoteLog.error(this@Build, "Email.Build.OnActivityResult", "error while attaching file from cam", e)

            }
        }


        if (requestCode == REQUESTCODE && resultCode == Activity.RESULT_OK && data != null) {

            try {
                // The file is copied into filepath under its display name; the name must resolve
                // to a path inside that folder.
                var filename = getRealFilename(this, data.data)
                var f = File(filepath, filename)
                // A name like "../x" resolves outside filepath and is rejected here; the exception
                // is caught below, shown as a toast and logged.
                if (!f.canonicalPath.startsWith(filepath.canonicalPath + File.separator)) {
                    throw IllegalArgumentException("Invalid attachment filename: $filename")
                }
                run {
                    // Streams the picked content into the local file; use closes both streams even
                    // if the copy fails.
                    val i = contentResolver.openAssetFileDescriptor(data.data, "r").createInputStream()
                    val o = FileOutputStream(f)
                    i.use { input -> o.use { input.copyTo(it) } }
                }
                var d: File? = null

                // Compression is tried when "jpg" or "png" appears anywhere in the name, ignoring
                // case, e.g. "Photo.PNG"; otherwise the copied file is attached as is.
                if (filename.contains("jpg", true) || filename.contains("png", true)) {
                    d = CompressImage.compress(this, f)
                }
                var ed = EmailAttachment()
                if (d != null) {
                    ed.file = d
                    ed.filesize = d.length() / 1024
                } else {
                    ed.file = f
                    ed.filesize = f.length() / 1024
                }
                ed.filename = filename
                email.attachments.add(ed)
                attachmentTableView.adapter?.notifyDataSetChanged()
                attachmentText.text = "Anhänge (${email.attachments.size})"
            } catch (e: Exception) {
                toast(this, e.toString())
                RemoteLog.error(this@Build, "Email.Build.OnActivityResult", "error while attaching file", e)

            }



        }
    }

    /**
     * Lists Documents with a delete button and keeps a caption counter. Whether the caption reads
     * "Anhänge" or "Gehört zu" depends on whether its current text already contains "Anhänge".
     */
    class EMailAdapter(val data: MutableList<Document>, val textView: TextView) : RecyclerView.Adapter<EMailAdapter.ViewHolder>() {


        /**
         * Sets the caption as soon as the adapter is built, which is why swapping adapters alone
         * resets the count shown.
         */
        init {
            if (textView.text.contains("Anhänge")) {
                textView.text = "Anhänge (${data.size})"
            }
            else {
                textView.text = "Gehört zu (${data.size})"

            }
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EMailAdapter.ViewHolder {

            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.file_filetype_item, parent, false))
        }


        override fun onBindViewHolder(holder: EMailAdapter.ViewHolder, position: Int) {
            val obj = data[position]
            Log.e("size",obj.filename)
            holder.item_filename.text = obj.label
            // Sizes are in kB. 1500 shows as "1.50MB" (1500 / 1000), 999 shows as "999kB", and the
            // decimal sign follows the default locale.
            if (obj.filesize > 999) {
                holder.item_filezise.text = "${"%.2f".format(obj.filesize.toFloat() / 1000.0)}MB"
            } else {
                holder.item_filezise.text = "${obj.filesize}kB"
            }

            // A size of exactly 0 shows the type label instead of a number.
            if (obj.filesize == 0L) {
                holder.item_filezise.text = obj.typeLabel
            }
            holder.item_more.setImageResource(R.drawable.close_red)
            holder.item_filetype_image.setImageResource(Document.getImageByExtension(obj.extension))
            // Removes the row from data (which may be email.attachments itself), rewrites the
            // caption with the new count and redraws the whole list.
            holder.item_more.setOnClickListener {

                obj.ID

                data.remove(obj)
                if (textView.text.contains("Anhänge")) {
                    textView.text = "Anhänge (${data.size})"
                }
                else {
                    textView.text = "Gehört zu (${data.size})"
                }

                notifyDataSetChanged()
            }
        }

        override fun getItemCount(): Int {
            Log.e("size",data.size.toString())
            return data.size

        }


        /**
         * Looks up the row's views once per holder so binding does not repeat findViewById.
         */
        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val item_filename = itemView.findViewById(R.id.item_filename) as TextView

            val item_filezise = itemView.findViewById(R.id.item_filezise) as TextView
            val item_filetype_image = itemView.findViewById(R.id.item_filetype_image) as ImageView
            val item_more = itemView.findViewById(R.id.item_more) as ImageView
        }

    }

    var cubeUsers = mutableListOf<CubeUser>()

    /**
     * Runs the contact auto-complete search on the server for query (at most 20 rows) and turns
     * each row into a CubeUser with the name, address label and linked user ID. It is called from
     * the filter's worker thread.
     */
    fun getEMailSuggestions(query: String): ArrayList<CubeUser> {

        val result = ArrayList<CubeUser>()
        try {
            val search = Search()
            search.queryFullName = "RalraVex.Data.Crm.ContactInfoAutoCompleteQuery"
            search.maximumResultRows = 20
            search.pageSize = 20
            search.parameters.add(Search.Parameter("Value", query))
            search.columns.add(Search.Column("ID"));
            search.columns.add(Search.Column("Address.Label"))
            search.columns.add(Search.Column("Value"))
            search.columns.add(Search.Column("Address.User.ID"));

            var res: JSONArray? = null
            // An empty query sends no request, so the result stays empty.
            if (query.isNotEmpty()) {
                res = Khttp.search(this, search)
            }
            var rows: JSONArray? = null
            // Only the Rows of the last result object are kept; earlier result sets are
            // overwritten.
            for (i in 0 until (res?.length() ?: 0)) {
                rows = res?.getJSONObject(i)?.get("Rows") as JSONArray
            }

            for (i in 0 until (rows?.length() ?: 0)) {
                val row = (rows?.getJSONObject(i))
                val user = CubeUser()
                user.name = row!!.getString("Value")
                user.label = row.getString("Address.Label")
                val refid = row.getString("Address.User.ID")
                // A linked user ID of "null" maps to refID 0, which matches no loaded user, so
                // that row shows initials.
                user.refID = if (refid != "null") row.getLong("Address.User.ID") else 0
                result.add(user)

            }
        } catch (e: Exception) {
            // On any error, the users parsed so far are still returned.
            RemoteLog.error(this, "EMail.Built.getEMailSuggestions", "Error while parsing results", e)
        }
        return result
    }

}

/**
 * Dropdown adapter for recipient suggestions. It reads rows from build.list, which its filter
 * refills, and looks up profile pictures in build.cubeUsers.
 */
class EMailSuggestionAdapter(private val build: Build,context : Context,
                                  resource : Int, textViewResourceId : Int,
                                  objects: List<CubeUser>) : ArrayAdapter<CubeUser>(context, resource, textViewResourceId,objects)
{
    var myFilter: Filter = object : Filter()
    {
      // A chosen suggestion enters the field as the user's name, followed by the tokenizer's ", ".
      override fun convertResultToString(resultValue: Any?): CharSequence
      {
        return (resultValue as CubeUser).name
      }

      // Runs the server search off the UI thread; a null constraint yields an empty result.
      override fun performFiltering(constraint: CharSequence?): Filter.FilterResults
      {
        val filterResults = Filter.FilterResults()
        var tempList = ArrayList<CubeUser>()
        if (constraint != null)
        {
          tempList = build.getEMailSuggestions(constraint.toString())
        }
        filterResults.values = tempList
        filterResults.count = tempList.size// Number of entries
        return filterResults
      }

      override fun publishResults(constraint: CharSequence?, results: Filter.FilterResults)
      {
        val list = results.values as java.util.ArrayList<CubeUser>
        // Non-empty results replace build.list; an empty result clears it and invalidates the
        // dropdown so it closes.
        if (list.isNotEmpty())
        {
          build.list.clear()
          list.forEach { build.list.add(it) }
        }
        if (results.count > 0)
        {
          notifyDataSetChanged()
        }
        else
        {
          notifyDataSetInvalidated()
          build.list.clear()
        }
      }
    }


  override fun getView(position : Int, convertView : View?, parent : ViewGroup) : View
  {
    val view = super.getView(position, convertView, parent)
    val text = view.findViewById<TextView>(R.id.Text)
    val initials = view.findViewById<TextView>(R.id.initials)
    val profileCard = view.findViewById<CardView>(R.id.profileCard)
    val userImage = view.findViewById<ImageView>(R.id.userImage)
    val onlineCardView = view.findViewById<ImageView>(R.id.onlineCardView)

    onlineCardView.visibility = View.INVISIBLE

    val builder = SpannableStringBuilder()
    // Each row shows the label in bold, then the name on a second line.
    val txtSpannable = SpannableString(build.list[position].label)
    txtSpannable.setSpan(StyleSpan(Typeface.BOLD), 0, build.list[position].label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    builder.append(txtSpannable)
    builder.append("\n"+build.list[position].name)
    text.setText(builder,TextView.BufferType.SPANNABLE)

    // Initials are taken from the combined label-and-name text.
    val name = text.text.toString()
    initials.text = getInitials(name)

    var image : Bitmap? = null
    // Looks for a loaded user whose ID equals the row's refID; if several match, the last one
    // decoded wins, and with no match initials are shown.
    for(cu in build.cubeUsers)
    {
      if(cu.ID == build.list[position].refID)
      {
        image = decodeToBitmap(build, cu.image)
      }
    }
    if(image == null)
    {
      initials.visibility = View.VISIBLE
      profileCard.visibility = View.INVISIBLE
    }
    else
    {
      initials.visibility = View.INVISIBLE
      userImage.setImageBitmap(image)
      profileCard.visibility = View.VISIBLE
    }

    return view
  }

  override fun getFilter() : Filter
  {
    return myFilter
  }
}

/**
 * Carries out the toolbar actions on behalf of Build: picking a file, sending, and taking a photo.
 * Every item returns true.
 */
internal class BuildMenuItemClickListener(private val build: Build) : Toolbar.OnMenuItemClickListener
{
  override fun onMenuItemClick(item: MenuItem): Boolean
  {

    when (item.itemId)
    {

      R.id.build_attach ->
      {
        // Opens a chooser for any file type; the result returns to Build.onActivityResult with
        // REQUESTCODE.
        val intent = Intent().setType("*/*").setAction(Intent.ACTION_GET_CONTENT)
        build.startActivityForResult(Intent.createChooser(intent, "Datei auswählen"), build.REQUESTCODE)
      }

      R.id.build_send ->
      {
        // Build's listener has already validated and copied the subject and body into email before
        // this runs.
        if (keyboardIsOpen(build)) hideKeyboard(build.currentFocus, build)

        // clear adapters
        build.findViewById<RecyclerView>(R.id.objectTableView).adapter = Build.EMailAdapter(java.util.ArrayList(), build.findViewById<TextView>(R.id.objectText))
        // Only the displayed lists are reset, which also sets their captions to (0);
        // email.attachments is kept and still sent.
        build.findViewById<RecyclerView>(R.id.attachmentTableView).adapter = Build.EMailAdapter(java.util.ArrayList(), build.findViewById<TextView>(R.id.attachmentText))

        toast(build,"wird gesendet...")

        // Recipients, save and send run in a coroutine; UI changes such as the loading overlay are
        // posted back with runOnUiThread.
        GlobalScope.launch {
          println("----------------------------------------------asyncthread email.thread started")
          // show loading
          build.runOnUiThread { build.findViewById<ConstraintLayout>(R.id.loading).visibility = View.VISIBLE }

          // recipients
          build.email.recipients.clear()
          for (entry in build.findViewById<AppCompatMultiAutoCompleteTextView>(R.id.cubesmessage_to).text.split(","))
          {
            val mail = entry.trim()
            if (mail.isNotEmpty()) build.email.recipients.add(EmailAddressObject().apply {
              addressType = EmailAddressObject.eAddressType.An.i; email = mail
            })
          }
          for (entry in build.findViewById<ExpandableLayout>(R.id.expandCCBCC).findViewById<AppCompatMultiAutoCompleteTextView>(R.id.CC).text.split(","))
          {
            val mail = entry.trim()
            if (mail.isNotEmpty()) build.email.recipients.add(EmailAddressObject().apply {
              addressType = EmailAddressObject.eAddressType.CC.i; email = mail
            })
          }
          for (entry in build.findViewById<ExpandableLayout>(R.id.expandCCBCC).findViewById<AppCompatMultiAutoCompleteTextView>(R.id.BCC).text.split(","))
          {
            val mail = entry.trim()
            if (mail.isNotEmpty()) build.email.recipients.add(EmailAddressObject().apply { addressType = EmailAddressObject.eAddressType.BCC.i; email = mail })
          }
          // body
          build.email.bodyText = build.findViewById<TextInputEditText>(R.id.cubesmessage_text).text.toString()
          try
          {
            println("------------------------------------------asyncthreademail.save")
            // Save runs before sending, and the ID is then fetched through email.refID, so each
            // step depends on the one before it.
            build.email.save(build)
            println("--------------------------------------asyncthread email.send")
            Khttp.sendObject(build, build.email.toJson())
            println("-------------------------------asyncthread email.getid")
            val id = BaseObject.getID(build, build.email.refID)
            println("-------------------------------------------asyncthread email.getid")
            // An ID of 0 leaves the screen open with its input, and the loading overlay is still
            // hidden below.
            if (id != 0L)
            {
              println("asyncthread email.finish")
              build.startActivity(Intent(build, ActivityConnection::class.java).apply { putExtra("ID", id) })
              build.finish()
            }
          } catch (e: Exception)
          {
            // A failed save or send is logged and shown; the screen stays open with its input.
            RemoteLog.error(build, "Email.BuildOnCreate2.send", "error while sending email", e)
            build.runOnUiThread { toast(build, "fehler beim senden!") }
          }
          // Runs after both success and caught failure, so the overlay never stays visible after
          // an attempt.
          build.runOnUiThread {build.findViewById<ConstraintLayout>(R.id.loading).visibility = View.INVISIBLE }
        }
      }

      R.id.take_pic ->
      {
        // Create an image file name
        var f: File? = null
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Does nothing when no app can take pictures.
        if (takePictureIntent.resolveActivity(build.packageManager) != null)
        {
          try
          {
            // The photo file is named from the current date and time with ".jpg" in filepath; on
            // failure tempFile becomes null and no camera starts.
            f = File(build.filepath, getStringDateTime() + ".jpg")
          } catch (e: Exception)
          {
            RemoteLog.error(build,"StatusReport.Files/scameraselect/", "error on selecting file", e)
          }
          build.tempFile = f
          if (build.tempFile != null)
          {
            // Hands the camera a content URI from the app's FileProvider for tempFile; the result
            // comes back with code 1432.
            val photoURI = FileProvider.getUriForFile(build, "at.ralravex.handycubes.fileprovider", build.tempFile!!)
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            build.startActivityForResult(takePictureIntent, 1432)
          }
        }
      }
    }
    return true
  }
}
