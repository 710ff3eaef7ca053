/*
 * On click, opens ActivitiyConnectedObjects for a fixed source ID and the Dms document type name,
 * then dismisses the given dialog.
 */
package at.ralravex.handycubes.base

import android.app.AlertDialog
import android.content.Intent
import android.view.View

class OpenDocumentListener(val menu: BaseStartListener,val dialog:AlertDialog) : View.OnClickListener
{

    override fun onClick(v: View) {
        val intent = Intent(menu.base,ActivitiyConnectedObjects::class.java)
        intent.putExtra("sourceID", 26858463L)
        intent.putExtra("typeName", "RalraVex.Data.Dms.Document")
        menu.base.startActivity(intent)
        dialog.dismiss()
    }
}
