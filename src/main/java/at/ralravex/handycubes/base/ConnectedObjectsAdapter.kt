/*
 * Binds each ConnectedObject in list to a row of file_filetype_item, showing its label, and for
 * objects typed "Dokument" a size and a file-type icon chosen from the extension. Clicking a row
 * dispatches on typeLabel. Documents are downloaded in a coroutine, then either handed to the
 * package installer or announced by a notification that opens the file. E-mails, Cubes messages
 * and other objects are loaded or built, stored in InstanceHolder under a fixed key, and then the
 * matching activity is started with ctx.
 */
package at.ralravex.handycubes.base

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import at.ralravex.handycubes.BaseObject
import at.ralravex.handycubes.Khttp
import at.ralravex.handycubes.R
import at.ralravex.handycubes.email.CubesMessageObject
import at.ralravex.handycubes.email.CubesMessageRead
import at.ralravex.handycubes.email.EmailObject
import at.ralravex.handycubes.email.InstanceHolder
import at.ralravex.handycubes.email.Read
import at.ralravex.handycubes.email.getDataObjectforEmail
import at.ralravex.handycubes.utils.NotificationHelper
import at.ralravex.handycubes.utils.toast

import java.io.File

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.jetbrains.anko.runOnUiThread

/**
 * list is read by position on every bind and for the count, so callers that change or reassign it
 * must notify the adapter themselves.
 */
class ConnectedObjectsAdapter(val ctx: Context,var list: ArrayList<ConnectedObject>): RecyclerView.Adapter<ConnectedObjectsAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.file_filetype_item, parent, false)
        return ViewHolder(v)
    }


    /**
     * Looks up the row's views once per holder, so binding only sets text, images and visibility.
     */
    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val filename = itemView.findViewById<TextView>(R.id.item_filename)
        val filesize = itemView.findViewById<TextView>(R.id.item_filezise)
        val item_filetype_image = itemView.findViewById<ImageView>(R.id.item_filetype_image)
        val downloadIcon = itemView.findViewById<ImageView>(R.id.item_more)

    }


    override fun onBindViewHolder(holder:ViewHolder, position: Int) {
        val item = list[position]
        holder.filename.text =item.label
        when (item.typeLabel){
            "Dokument" -> {
                // Sizes above 999 are divided by 1000 and shown with two decimals, so 1500 gives
                // "1.50MB", with the decimal mark taken from the default locale. Sizes of 999 and
                // below are shown as they are, e.g. "999kB".
                if(item.size>999){
                    val mb = item.size.toFloat().div(1000.0)
                    holder.filesize.text = String.format("%.2f",(mb))+"MB"
                }else{
                    holder.filesize.text = item.size.toString()+"kB"

                }
                // Matching is by case-insensitive substring, so "docx" shows the doc icon. An
                // extension containing "null" sets no icon at all.
                if (!item.extension.contains("null")) {
                    // The checks are independent, so when several substrings match, the last one
                    // in the order jpg, xls, pdf, doc, email decides the icon.
                    if (item.extension.contains("jpg", true)) {
                        holder.item_filetype_image.setImageResource(
                            R.drawable.jpg_filtype)

                        }
                    if (item.extension.contains("xls", true)){
                            holder.item_filetype_image.setImageResource(
                            R.drawable.xls_filetype)

                        }
                    if (item.extension.contains("pdf", true)) {
                        holder.item_filetype_image.setImageResource(
                            R.drawable.pdf_filetype)

                        }
                    if (item.extension.contains("doc", true)) {
                        holder.item_filetype_image.setImageResource(
                            R.drawable.doc_filetype)

                        }
                    if (item.extension.contains("email", true)) {
                        holder.item_filetype_image.setImageResource(
                            R.drawable.email_filetype)
                        }
                    // The unknown icon applies only when none of the five substrings occur.
                    if (!item.extension.contains("jpg", true) &&
                        !item.extension.contains("xls", true) &&
                        !item.extension.contains("pdf", true) &&
                        !item.extension.contains("doc", true) &&
                        !item.extension.contains("email", true)){
                        holder.item_filetype_image.setImageResource(
                                R.drawable.unknown_filetype)
                    }
                }
            }
            else -> {
                // Non-document rows show their type label in the size field and hide the download
                // icon.
                holder.filesize.text = item.typeLabel
                holder.downloadIcon.visibility = View.INVISIBLE
            }
        }
        // The listener captures item from this bind, so a click acts on the object bound at that
        // time.
        holder.itemView.setOnClickListener( object : View.OnClickListener {
            override fun onClick(it: View) {
                when(item.typeLabel){
                    "Dokument" -> {
                        toast(ctx,"wird heruntergeladen...")
                        // The download runs in GlobalScope off the calling thread. An empty
                        // returned path is treated as failure, and nothing further happens.
                        GlobalScope.launch {
                            val filepath = Document.downloadDocumentById(ctx,item.ID)
                            if (filepath.length > 0){
                                val intent = Intent(Intent.ACTION_VIEW)
                                // The file is exposed through the FileProvider authority rather
                                // than as a file path, and the read-grant flag lets the viewing
                                // app open it.
                                val uri = FileProvider.getUriForFile(ctx, "at.ralravex.handycubes.fileprovider", File(filepath))
                                intent.setDataAndType(uri, "*/*")
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                                // The extension is the text after the last dot: "app.apk" gives
                                // "apk". Such files go to the installer with the package-archive
                                // type.
                                if (filepath.split(".").last().contains("apk",true)){

                                    val apkfile = File(filepath)
                                    val file = FileProvider.getUriForFile( ctx ,"at.ralravex.handycubes.fileprovider",apkfile)

                                    val apkintent = Intent(Intent.ACTION_VIEW)
                                    apkintent.setDataAndType(file,"application/vnd.android.package-archive")
                                    // NEW_TASK is needed because ctx need not be an Activity. The
                                    // start is posted to the UI thread because this code runs
                                    // inside the coroutine.
                                    apkintent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    ctx.runOnUiThread {
                                        ContextCompat.startActivity(ctx, apkintent, null)
                                    }
                                } else{
                                    // Other files are not opened directly; instead, a notification
                                    // carries a PendingIntent that wraps the view intent.
                                    val pendingIntent = PendingIntent.getActivity(ctx, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                                    val n = NotificationHelper(ctx)
                                    val s = filepath.split("/").last()
                                    val nb: Notification.Builder = n.getChannelNotification("Download abgeschlossen",s, pendingIntent)
                                    // Because the id is fixed at 123, a newer download's
                                    // notification replaces the previous one.
                                    n.manager.notify(123, nb.build())
                                }
                            }
                        }
                    }
                    "E-Mail-Nachrichten" -> {
                        val email = EmailObject()
                        // This fetch runs on the click's thread. When it returns null, the e-mail
                        // is not stored, but Read is still started with the ID extra.
                        var Data = Khttp.getDataObject(ctx,getDataObjectforEmail(item.ID))
                        if (Data != null) {
                            email.parseEmailFromJson(ctx,Data)
                            InstanceHolder.addObjectForKey(email,"EmailRead")
                        }
                        val intent = Intent(ctx,Read::class.java)
                        intent.putExtra("ID",item.ID)
                        ContextCompat.startActivity(
                                ctx, intent
                                , null)
                    }
                    "Cubes-Nachricht" ->{
                        // The message object is stored under "CubesMessageObject" before the
                        // activity starts.
                        InstanceHolder.addObjectForKey(CubesMessageObject.getCubesMessageObjectByID(ctx,item.ID),"CubesMessageObject")
                        val intent = Intent(ctx, CubesMessageRead::class.java)
                        ContextCompat.startActivity(
                            ctx, intent
                            , null)
                    }
                    else -> {
                        // For any other type, a BaseObject is built with only ID, label and type
                        // copied from the row, then stored under "BaseObject".
                        val baseO = BaseObject()
                        baseO.ID = item.ID
                        baseO.label = item.label
                        baseO.type = item.type
                        InstanceHolder.addObjectForKey(baseO,"BaseObject")
                        val intent = Intent(ctx, ActivityBaseObject::class.java)
                        ContextCompat.startActivity(
                                ctx, intent
                                , null)
                    }
                }
            }
        })
    }

    override fun getItemCount(): Int {
        return list.size
    }
}
