/*
 * Shows a list of projects as cards and reacts to taps on them. Each row shows the project's code
 * and its label, with the parent object's label under it. A helmet or clipboard icon follows
 * ConstructionDiary.actAsProject. A row turns blue when the project's refID matches a projectRefID
 * in refids, and stays gray otherwise. A single tap opens the Diary activity with the row's data.
 * A double tap flips the icon and calls ConstructionDiary.switchConfiguration. The image tag
 * string is the shared state that tells the double-tap handler which icon is currently showing.
 */
package at.ralravex.handycubes.diary

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import at.ralravex.handycubes.Project
import at.ralravex.handycubes.R
import at.ralravex.handycubes.REFID
import at.ralravex.handycubes.utils.DoubleClickListener

/**
 * items sets the row count and the content of each row. refids is searched in full for every row
 * that is bound, so binding costs one pass over refids per row.
 */
class MainAdapter(val items: List<Project>, val refids: List<REFID>, val ctx: Context): RecyclerView.Adapter<MainAdapter.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because the RecyclerView adds the item view to the parent itself.
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.listviewitemlayout, parent, false))
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.projectnumber.text = items[position].Code
        holder.projectname.text = items[position].label + "\n" + items[position].ParentObjectLabel

        if (ConstructionDiary.actAsProject(ctx, items[position].refID)) { // wenn der Eintrag ein Projekt ist
            // The tag is set together with the drawable because onDoubleClick decides which way to
            // toggle by comparing this string, not the drawable.
            holder.image.tag = "clipboard_black"
            holder.image.setBackgroundResource(R.drawable.clipboard_black)
        } else {
            holder.image.setBackgroundResource(R.drawable.helmet_black)
            holder.image.tag = "helmet_black"
        }

        //Abfrage ob es für das Projekt schon eine Bautagebuchaufzeichnung gibt. Wenn ja wird die Listview als blau sonst als grau angezeigt
        holder.itemView.background = ctx.getDrawable(R.drawable.roundedge_gray)
        // The gray background and the text colour are set first on every bind because a recycled
        // holder still carries the blue styling of the row it showed before.
        holder.projectnumber.setTextColor(Color.rgb(0,157,220))
        holder.projectname.setTextColor(Color.rgb(0,157,220))
        // The loop does not stop at the first hit, but any match leaves the row blue with white
        // text.
        for (i in refids) {
            if (items[position].refID == i.projectRefID) {
                holder.itemView.background = ctx.getDrawable(R.drawable.roundedge_ralravex)
                holder.projectnumber.setTextColor(Color.WHITE)
                holder.projectname.setTextColor(Color.WHITE)
            }
        }

        // A new listener is set on each bind, and it replaces the listener of the row this holder
        // showed before.
        holder.itemView.setOnClickListener(object : DoubleClickListener() { // wird ausgelöst wenn man auf einen Listviewitem klickt
            override fun onSingleClick(v: View) {
                // Taps do nothing while project_overview.threadrunning is true, so nothing is
                // highlighted and no activity starts.
                if (!project_overview.threadrunning) {
                    holder.itemView.background = ctx.getDrawable(R.drawable.roundedge_ralravex)
                    holder.projectnumber.setTextColor(Color.WHITE)
                    holder.projectname.setTextColor(Color.WHITE)
                    val intent = Intent(ctx, Diary::class.java)
                    intent.putExtra("number", items[position].Code)
                    intent.putExtra("label", items[position].label + "\n" + items[position].ParentObjectLabel)
                    intent.putExtra("ProjectRefID", items[position].refID)
                    // If several refids match, the refID of the last match is the one sent. If
                    // none match, the extra is left out of the intent.
                    for (i in refids) {
                        if (items[position].refID == i.projectRefID) {
                            intent.putExtra("ConstructionDiaryReport.RefID", i.refID)
                        }
                    }
                    ctx.startActivity(intent)

                }
            }

            override fun onDoubleClick(v: View) {
             // wird ausgelöst wenn man doppelt auf einen Listviewitem klickt
             // man wechselt zwischen Helm und Clipboard
                if (holder.image.tag == "helmet_black") { // wenn das Bild ein Helm ist
                    holder.image.tag = "clipboard_black"
                    holder.image.setBackgroundResource(R.drawable.clipboard_black)
                    ConstructionDiary.switchConfiguration(ctx, items[position].refID)
                }
                else {
                    holder.image.tag = "helmet_black"
                    holder.image.setBackgroundResource(R.drawable.helmet_black)
                    ConstructionDiary.switchConfiguration(ctx, items[position].refID)
                }
            }
        })
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The three child views are looked up once per holder and reused on every later bind.
     */
    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val projectnumber: TextView = itemView.findViewById(R.id.DiaryProjectNumber)
        val projectname: TextView = itemView.findViewById(R.id.projektlabel)
        val image: ImageView = itemView.findViewById(R.id.kindof)
    }
}
