/*
 * Seek bar listener that, on each progress change, shows the value as a percentage in the dialog's
 * text view and saves it as "compressValue"; touch start and stop do nothing.
 */
package at.ralravex.handycubes.base

import android.app.AlertDialog
import android.widget.SeekBar
import android.widget.TextView

import at.ralravex.handycubes.R

class CompressValueListener(val menu: BaseStartListener,val dialog: AlertDialog) : SeekBar.OnSeekBarChangeListener
{
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

        val txt = dialog.findViewById<TextView>(R.id.textView2)
        txt.text = "BildQualität nach dem Komprimieren\n  " + progress + "%"

        val edit = menu.base.stordata.edit()
        edit.putInt("compressValue", progress)
        // commit runs on every progress step, so each intermediate value while dragging is stored.
        edit.commit()


    }

    override fun onStartTrackingTouch(seekbar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekbar: SeekBar?) {

    }
}
