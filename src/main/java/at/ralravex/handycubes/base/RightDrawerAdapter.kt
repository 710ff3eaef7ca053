/*
 * Lists ConnectedObjectType entries in a RecyclerView, sorted by Label, with each row showing the
 * Label followed by the Count in parentheses, e.g. Orders(3). Tapping a row opens
 * ActivitiyConnectedObjects with this adapter's sourceID and the tapped type's TypeName as extras.
 */
package at.ralravex.handycubes.base

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import at.ralravex.handycubes.R

class RightDrawerAdapter(val ctx: Context, list: List<ConnectedObjectType>, val sourceID:Long) : RecyclerView.Adapter<RightDrawerAdapter.ViewHolder>(){
    /**
     * Sorting happens only in this initializer; a list assigned later is shown in the order given.
     */
    var list : List<ConnectedObjectType> = list.sortedBy{it.Label}

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RightDrawerAdapter.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.recycler_item_right560, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]

        holder.itemView.background=ctx.getDrawable(R.drawable.roundedge_gray2)
        holder.text.text= item.Label + "(" + item.Count + ")"

        holder.text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.unknown_filetype, 0, 0, 0)

        // The listener captures the item from this bind, so the extras match the entry currently
        // shown in the row.
        holder.itemView.setOnClickListener {
            val intent = Intent(ctx, ActivitiyConnectedObjects::class.java)
            intent.putExtra("sourceID", sourceID)
            intent.putExtra("typeName", item.TypeName)
            ctx.startActivity(intent)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val text: TextView = itemView.findViewById(R.id.textField)
    }
}
