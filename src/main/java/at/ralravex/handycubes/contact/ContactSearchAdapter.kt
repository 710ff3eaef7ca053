/*
 * Shows contact search results in a RecyclerView, one row per result, and opens the address screen
 * for the row that is tapped. Each row's CheckedTextView gets the label in bold and, on a new
 * line, the address in italic at a smaller fixed size. A tap loads the full contact by its ID,
 * stores it in InstanceHolder under the key "contact", and only then starts ActivityAddress.
 */
package at.ralravex.handycubes.contact

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView

import at.ralravex.handycubes.R
import at.ralravex.handycubes.email.InstanceHolder

class ContactSearchAdapter(val ctx: Context, val list: List<ActivityContactSearch.SearchQueryResult>) : RecyclerView.Adapter<ContactSearchAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.check_list_item, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]
        holder.name.text = item.label + "\n" + item.addressText
        val styledLabel = SpannableString(item.label)
        // SPAN_EXCLUSIVE_EXCLUSIVE spans the whole label, but text later inserted at either end
        // would not take the bold style.
        styledLabel.setSpan(StyleSpan(Typeface.BOLD), 0, item.label.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val styledAddress = SpannableString(item.addressText)
        styledAddress.setSpan(StyleSpan(Typeface.ITALIC), 0, item.addressText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // AbsoluteSizeSpan with one argument sets the size in pixels, not dp, so the address looks
        // larger or smaller depending on screen density.
        styledAddress.setSpan(AbsoluteSizeSpan(20), 0, item.addressText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // TextUtils.concat keeps the spans of each part, while plain string concatenation would
        // drop them.
        holder.name.text = TextUtils.concat(styledLabel, "\n", styledAddress)

        // The listener is set again on every bind, so a recycled holder always opens the item now
        // at that position.
        holder.itemView.setOnClickListener {
            // The contact is loaded from storage only when the row is tapped, not while binding.
            val adr = Contact.getContactById(ctx, item.ID)
            InstanceHolder.addObjectForKey(adr, "contact")
            val i = Intent(ctx, ActivityAddress::class.java)
            ContextCompat.startActivity(ctx, i, null)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var name: CheckedTextView

        init {
            // The cast throws if R.id.text in check_list_item is not a CheckedTextView.
            name = itemView.findViewById(R.id.text) as CheckedTextView
        }

    }
}
