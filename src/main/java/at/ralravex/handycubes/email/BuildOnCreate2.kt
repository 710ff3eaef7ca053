package at.ralravex.handycubes.email

import android.content.Intent
import android.provider.MediaStore
import android.support.constraint.ConstraintLayout
import android.support.design.widget.TextInputEditText
import android.support.v4.content.FileProvider
import android.support.v7.widget.AppCompatMultiAutoCompleteTextView
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import at.ralravex.handycubes.BaseObject
import at.ralravex.handycubes.Khttp
import at.ralravex.handycubes.R
import at.ralravex.handycubes.base.ActivityConnection
import at.ralravex.handycubes.base.RemoteLog
import at.ralravex.handycubes.utils.getStringDateTime
import at.ralravex.handycubes.utils.hideKeyboard
import at.ralravex.handycubes.utils.keyboardIsOpen
import at.ralravex.handycubes.utils.toast
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.cachapa.expandablelayout.ExpandableLayout
import java.io.File

internal class BuildOnCreate2(private val build: Build) : Toolbar.OnMenuItemClickListener
{
  override fun onMenuItemClick(item: MenuItem): Boolean
  {

    when (item.itemId)
    {

      R.id.build_attach ->
      {
        // Any MIME type is accepted. The result comes back under build.REQUESTCODE.
        val intent = Intent().setType("*/*").setAction(Intent.ACTION_GET_CONTENT)
        build.startActivityForResult(Intent.createChooser(intent, "Datei auswählen"), build.REQUESTCODE)
      }

      R.id.build_send ->
      {
        if (keyboardIsOpen(build)) hideKeyboard(build.currentFocus, build)

        // clear adapters
        build.findViewById<RecyclerView>(R.id.objectTableView).adapter = Build.EMailAdapter(java.util.ArrayList(), build.findViewById<TextView>(R.id.objectText))
        // Both lists are emptied before sending.
        build.findViewById<RecyclerView>(R.id.attachmentTableView).adapter = Build.EMailAdapter(java.util.ArrayList(), build.findViewById<TextView>(R.id.attachmentText))

        toast(build,"wird gesendet...")

        // This coroutine is not tied to the activity's lifecycle. Visibility changes on the
        // loading view are posted back with runOnUiThread.
        GlobalScope.launch {
          println("----------------------------------------------asyncthread email.thread started")
          // show loading
          build.runOnUiThread { build.findViewById<ConstraintLayout>(R.id.loading).visibility = View.VISIBLE }

          // recipients
          build.email.recipients.clear()
          for (EMAIL in build.findViewById<AppCompatMultiAutoCompleteTextView>(R.id.cubesmessage_to).text.split(","))
          {
            val mail = EMAIL.trim()
            if (mail.isNotEmpty()) build.email.recipients.add(EmailAddressObject().apply {
              addressType = EmailAddressObject.eAddressType.An.i; email = mail
            })
          }
          for (EMAIL in build.findViewById<ExpandableLayout>(R.id.expandCCBCC).findViewById<AppCompatMultiAutoCompleteTextView>(R.id.CC).text.split(","))
          {
            val mail = EMAIL.trim()
            if (mail.isNotEmpty()) build.email.recipients.add(EmailAddressObject().apply {
              addressType = EmailAddressObject.eAddressType.CC.i; email = mail
            })
          }
          for (EMAIL in build.findViewById<ExpandableLayout>(R.id.expandCCBCC).findViewById<AppCompatMultiAutoCompleteTextView>(R.id.BCC).text.split(","))
          {
            val mail = EMAIL.trim()
            if (mail.isNotEmpty()) build.email.recipients.add(EmailAddressObject().apply { addressType = EmailAddressObject.eAddressType.BCC.i; email = mail })
          }
          // body
          build.email.bodyText = build.findViewById<TextInputEditText>(R.id.cubesmessage_text).text.toString()
          try
          {
            println("------------------------------------------asyncthreademail.save")
            // The order matters: save the email locally, send its JSON, then look up the id by
            // refID.
            build.email.save(build)
            println("--------------------------------------asyncthread email.send")
            Khttp.sendObject(build, build.email.toJson())
            println("-------------------------------asyncthread email.getid")
            val id = BaseObject.getID(build, build.email.refID)
            println("-------------------------------------------asyncthread email.getid")
            // An id of 0 means no id came back. The activity then stays open, and only the loading
            // view is hidden.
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
          // This runs whether or not the activity was finished above.
          build.runOnUiThread {(build.findViewById<ConstraintLayout>(R.id.loading) as ConstraintLayout).visibility = View.INVISIBLE }
        }
      }

      R.id.take_pic ->
      {
        // Create an image file name
        var f: File? = null
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Without an app that can capture images, this item does nothing.
        if (takePictureIntent.resolveActivity(build.packageManager) != null)
        {
          try
          {
            // The file is named after the current date-time plus ".jpg".
            f = File(build.filepath, getStringDateTime() + ".jpg")
          } catch (e: Exception)
          {
            RemoteLog.error(build,"StatusReport.Files/scameraselect/", "error on selecting file", e)
          }
          build.tempFile = f
          if (build.tempFile != null)
          {
            // FileProvider throws unless this authority and the file's directory are configured
            // for it.
            val photoURI = FileProvider.getUriForFile(build, "at.ralravex.handycubes.fileprovider", build.tempFile!!)
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            // Request code 1432 marks the camera result. The output file is kept in
            // build.tempFile.
            build.startActivityForResult(takePictureIntent, 1432)
          }
        }
      }
    }
    // Every item, known or not, is reported as handled.
    return true
  }
}
