/*
 * Captures a handwritten signature on a SignaturePad and saves it as a PNG in the app cache, then
 * uploads it in the background. onCreate wires every control: the colour button's tag string holds
 * the current pen colour, and a local size variable shared by the plus and minus handlers holds
 * the current maximum stroke width. On save, BitmapToFile writes the bitmap, the file is wrapped
 * in a Document, and its JSON is passed to Khttp.sendObject inside a coroutine.
 */
package at.ralravex.handycubes.signature

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.TextView

import at.ralravex.handycubes.Khttp
import at.ralravex.handycubes.R
import at.ralravex.handycubes.base.Document
import at.ralravex.handycubes.base.RemoteLog

import com.github.gcacace.signaturepad.views.SignaturePad

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

class SignatureActivity : AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signature)

        findViewById<SignaturePad>(R.id.signature_pad).setOnSignedListener(object: SignaturePad.OnSignedListener {
            override fun onStartSigning() {

            }

            override fun onSigned() {

            }

            override fun onClear() {

            }

        })
        findViewById<Button>(R.id.color).setBackgroundColor(Color.BLACK)
        // The tag is the toggle state read by the click handler below. It must start as "black" to
        // match the initial button colour and the pen.
        findViewById<Button>(R.id.color).tag = "black"
        findViewById<Button>(R.id.color).setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                // Each click flips between the two colours and updates the tag, the pen and the
                // button background together, so all three stay in agreement.
                if (findViewById<Button>(R.id.color).tag == "black") {
                    findViewById<Button>(R.id.color).tag = "blue"
                    findViewById<SignaturePad>(R.id.signature_pad).setPenColor(Color.parseColor("#4169e1"))
                    findViewById<Button>(R.id.color).setBackgroundColor(Color.parseColor("#4169e1"))
                } else {
                    findViewById<Button>(R.id.color).tag = "black"
                    findViewById<SignaturePad>(R.id.signature_pad).setPenColor(Color.BLACK)
                    findViewById<Button>(R.id.color).setBackgroundColor(Color.BLACK)
                }
            }
        })

        // The width moves in steps of 10 between 1 and 31. Plus goes from 1 to 11, 21 and 31, then
        // stops because 31 is not below 31. Minus walks back down to 1. fontsizeText shows the
        // same value as an integer.
        var size: Float = 1f
        findViewById<SignaturePad>(R.id.signature_pad).setMaxWidth(size)
        findViewById<TextView>(R.id.fontsizeText).setText(size.toInt().toString())

        findViewById<Button>(R.id.minus).setOnClickListener(object: View.OnClickListener {
            override fun onClick(it: View) {
                if (size > 1f) {
                    size -= 10
                    findViewById<SignaturePad>(R.id.signature_pad).setMaxWidth(size)
                    findViewById<TextView>(R.id.fontsizeText).setText(size.toInt().toString())
                }
            }
        })
        findViewById<Button>(R.id.plus).setOnClickListener(object: View.OnClickListener {
            override fun onClick(it: View) {
                if (size < 31f) {
                    size += 10
                    findViewById<SignaturePad>(R.id.signature_pad).setMaxWidth(size)
                    findViewById<TextView>(R.id.fontsizeText).setText(size.toInt().toString())
                }
            }
        })

        findViewById<Button>(R.id.sign_clear).setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {

                findViewById<SignaturePad>(R.id.signature_pad).clear()
            }
        })

        findViewById<Button>(R.id.sign_save).setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                val image: Bitmap = findViewById<SignaturePad>(R.id.signature_pad).getTransparentSignatureBitmap(true)

                // Every save writes to the same cache file name, so each save replaces the
                // previous PNG.
                val file = BitmapToFile(image, "Signature.png")

                val temp = Document()
                temp.filename = "Signature.png"
                temp.file = file
                // The PNG is deleted from the cache only when sending reports success. Otherwise
                // it stays until the next save overwrites the same name. The upload runs off the
                // UI thread.
                GlobalScope.launch {
                    val success = Khttp.sendObject(this@SignatureActivity, temp.toJson())
                    if (success) {
                        if (file.isFile) {
                            file.delete()
                        }
                    }
                }
            }
        })
    }

    /**
     * Encodes the bitmap as PNG into memory first, then writes the bytes to the named file in the
     * cache directory in one call. On any exception the error goes to RemoteLog and the File is
     * still returned, whether or not its contents were written.
     */
    fun BitmapToFile(bitmap: Bitmap, filename: String): File {
        // Get the context wrapper
        val wrapper = this

        // Initialize a new file instance to save bitmap object
        var file = File(wrapper.cacheDir,filename)

        try{
            file.createNewFile()
            val bos = ByteArrayOutputStream()
            // PNG is lossless, so the quality argument of 0 does not lower image quality.
            bitmap.compress(Bitmap.CompressFormat.PNG,0, bos)
            val bitmapdata = bos.toByteArray()

            val fos = FileOutputStream(file)
            fos.write(bitmapdata)
            fos.flush()
            fos.close()

        }catch (e: Exception){

            RemoteLog.error(this, "SignatureActivity.BitmapToFile", "error while writing file", e)
        }
        return file
    }

}
