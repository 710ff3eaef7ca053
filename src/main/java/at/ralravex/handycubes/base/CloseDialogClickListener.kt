/*
 * Click listener whose every click just dismisses the dialog passed in at construction.
 */
package at.ralravex.handycubes.base

import android.app.AlertDialog
import android.view.View

class CloseDialogClickListener(val dialog : AlertDialog) : View.OnClickListener
{
    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
