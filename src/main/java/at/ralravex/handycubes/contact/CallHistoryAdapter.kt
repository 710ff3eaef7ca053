/*
 * Binds each PhoneCallObjectAdapter to a phone_call row: an icon for the call direction, the other
 * party's name and number, and the start time. The start time is shown as a time of day for
 * today's calls and as a date otherwise. Tapping a row opens a dialog with the date, duration and
 * party. Its confirm button starts a callback through PhoneCallObjekt.doPhoneCall.
 */
package at.ralravex.handycubes.contact

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import at.ralravex.handycubes.R
import at.ralravex.handycubes.utils.Return00Format
import at.ralravex.handycubes.utils.getEmailDateFromUnix
import at.ralravex.handycubes.utils.getEmailTimeFromUnix
import at.ralravex.handycubes.utils.getStringDateTimefromPhoneCallDate
import at.ralravex.handycubes.utils.isUnixFromToday
import org.jetbrains.anko.alert

class CallHistoryAdapter(val items: List<PhoneCallObjectAdapter>, val ctx: Context) : RecyclerView.Adapter<CallHistoryAdapter.ViewHolder>() {

    // get the size of the list
    override fun getItemCount(): Int {
        return items.size
    }

    // inflate the layout file
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder{
        val v = LayoutInflater.from(parent.context).inflate(R.layout.phone_call, parent, false)
        return ViewHolder(v)
    }

    // bind the recyclerview item with your sources
    override fun onBindViewHolder(holder: CallHistoryAdapter.ViewHolder, position: Int) {
        val item = items[position]
        // The literal text "null" is replaced in the item itself, so later binds of the same
        // position already see "Unbekannt".
        if(item.caller == "null"){
            item.caller = "Unbekannt"
        }
        if(item.receiver == "null"){
            item.receiver = "Unbekannt"
        }
        // Integer division by 1000 treats the difference as milliseconds. For example, 125000
        // gives 125 seconds, split into 2 minutes and 5 seconds, each passed through
        // Return00Format and joined with a colon. Minutes are not capped, so 3725 seconds gives 62
        // and 5. Anything below 60, negative values included, takes the else branch.
        var durationSeconds = (item.endTime - item.startTime) / 1000
        var durationText = ""
        if(durationSeconds >= 60){
            durationText = (durationSeconds.toInt()/60).Return00Format() + ":" + (durationSeconds.toInt()%60).Return00Format()
        }else{
            durationText = "00:" + durationSeconds.toInt().Return00Format()
        }
        // Matching ignores case. Any value other than the two listed, such as a missed call, gets
        // the missed icon and shows the caller.
        when(item.callType.toLowerCase()){
            "ausgehend" -> {
                holder.image.setBackgroundResource(android.R.drawable.sym_call_outgoing)
                holder.name.text = item.receiver + "\n" + item.phoneNumber
            }
            "eingehend" -> {
                holder.image.setBackgroundResource(android.R.drawable.sym_call_incoming)
                holder.name.text = item.caller + "\n" + item.phoneNumber
            }

            else-> {
                holder.image.setBackgroundResource(android.R.drawable.sym_call_missed)
                holder.name.text = item.caller + "\n" + item.phoneNumber
            }
        }

        // Calls from today show only the time; older ones show only the date.
        if(isUnixFromToday(item.startTime)){
            holder.time.text = getEmailTimeFromUnix(item.startTime)
        }else{
            holder.time.text = getEmailDateFromUnix(item.startTime)
        }

        // The listener is replaced on each bind, so it captures the item and duration of the
        // current position. The dialog text reuses the name and number line shown in the row.
        holder.itemView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                (ctx.alert("Am: ${getStringDateTimefromPhoneCallDate(item.startTime)}\n\nDauer: $durationText\n\nVon:\n${holder.name.text}\n\n möchten sie zurückrufen?".trimMargin()){
                    title = "Anruf Info"
                    positiveButton(android.R.string.yes) { dialog ->
                        dialog.dismiss()
                        var call = PhoneCallObjekt()
                        call.PhoneNumber = item.phoneNumber
                        call.doPhoneCall(ctx)

                    }
                    negativeButton(android.R.string.no) { dialog ->
                        dialog.dismiss()
                    }
                }.show() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).apply{
                    // The positive button is looked up after show(), once the dialog has created
                    // it. Its label is cleared and a green call icon is drawn to its right
                    // instead.
                    text = ""
                    setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.call_green,0)
                }
            }
        })
    }

    // Holds the views for adding it to image and text
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * These views are looked up once per inflated row and reused whenever RecyclerView
         * recycles that row.
         */
        val image: ImageView = itemView.findViewById(R.id.imageView5)
        val name: TextView = itemView.findViewById(R.id.textView13)
        val time: TextView = itemView.findViewById(R.id.textView11)
    }
}
