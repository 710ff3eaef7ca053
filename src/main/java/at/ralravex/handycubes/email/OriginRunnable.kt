/*
 * Fills the views of the listener's build with the quoted original email: a German header block
 * with sender, time and subject, then the HTML body, then a scroll to the origin section. It
 * touches Android views, so it must run on the UI thread.
 */
package at.ralravex.handycubes.email

import android.util.Base64
import android.webkit.WebView
import android.widget.ScrollView
import android.widget.TextView
import at.ralravex.handycubes.R
import at.ralravex.handycubes.utils.getNiceStringDateTimeFromUnix
import net.cachapa.expandablelayout.ExpandableLayout

internal class OriginRunnable(private val parent : OriginClickListener,private val origin : EmailObject) : Runnable
{
  override fun run()
  {
    parent.build.findViewById<TextView>(R.id.dotdotdotText).textSize = 19f
    parent.build.findViewById<TextView>(R.id.dotdotdotText).setBackgroundColor(parent.build.resources.getColor(R.color.white,parent.build.theme))
    // If origin.from is null, the string template prints the word "null" after "Von:".
    parent.build.findViewById<TextView>(R.id.dotdotdotText).text = "-----Ursprüngliche Nachricht-----\nVon: ${origin.from?.email}\n" +
      "Gesendet:${getNiceStringDateTimeFromUnix(origin.receivedTime)}\nBetreff: ${origin.label}"
    // Base64, so that "%" and "#" in the HTML are not read as URL escapes and fragment.
    parent.build.findViewById<WebView>(R.id.webviewOrigin).loadData(Base64.encodeToString(origin.bodyHtmlWithEmbeddedImages.toByteArray(), Base64.NO_WRAP),"text/html; charset=UTF-8","base64")
    // Posting queues the scroll to run after the current work, so expandOrigin's top can reflect
    // the text set above.
    parent.build.findViewById<ScrollView>(R.id.scrollviewCM).post {
      parent.build.findViewById<ScrollView>(R.id.scrollviewCM).scrollTo(0,parent.build.findViewById<ExpandableLayout>(R.id.expandOrigin).top)
    }
  }
}
