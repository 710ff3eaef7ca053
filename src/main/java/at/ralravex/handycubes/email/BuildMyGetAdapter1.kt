package at.ralravex.handycubes.email

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.support.v7.widget.CardView
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.ImageView
import android.widget.TextView
import at.ralravex.handycubes.CubeUser
import at.ralravex.handycubes.R
import at.ralravex.handycubes.utils.decodeToBitmap
import at.ralravex.handycubes.utils.getInitials

class BuildMyGetAdapter1(private val build: Build,context : Context,
                                  resource : Int, textViewResourceId : Int,
                                  objects: List<CubeUser>) : ArrayAdapter<CubeUser>(context, resource, textViewResourceId,objects)
{
    /**
     * The filter writes its results into build.list, and getView reads rows by position from
     * build.list rather than from this adapter's own objects.
     */
    var myFilter: Filter = object : Filter()
    {
      override fun convertResultToString(resultValue: Any?): CharSequence
      {
        return (resultValue as CubeUser).name
      }

      // Android runs this on a worker thread. A null constraint yields an empty list with count 0.
      override fun performFiltering(constraint: CharSequence?): Filter.FilterResults
      {
        val filterResults = Filter.FilterResults()
        var tempList = ArrayList<CubeUser>()
        if (constraint != null)
        {
          tempList = build.getEMailSuggestions(constraint.toString())
        }
        filterResults.values = tempList
        filterResults.count = tempList.size// Number of entries
        return filterResults
      }

      override fun publishResults(constraint: CharSequence?, results: Filter.FilterResults)
      {
        // build.list is replaced only by a non-empty result. An empty result falls through to the
        // count-0 branch, which clears it after invalidating.
        val list = results.values as java.util.ArrayList<CubeUser>
        if (list.isNotEmpty())
        {
          build.list.clear()
          list.forEach { build.list.add(it) }
        }
        if (results.count > 0)
        {
          notifyDataSetChanged()
        }
        else
        {
          notifyDataSetInvalidated()
          build.list.clear()
        }
      }
    }


  override fun getView(position : Int, convertView : View?, parent : ViewGroup) : View
  {
    val view = super.getView(position, convertView, parent)
    val text = view.findViewById<TextView>(R.id.Text)
    val initials = view.findViewById<TextView>(R.id.initials)
    val profileCard = view.findViewById<CardView>(R.id.profileCard)
    val userImage = view.findViewById<ImageView>(R.id.userImage)
    val onlineCardView = view.findViewById<ImageView>(R.id.onlineCardView)

    // The online indicator is always hidden in this list.
    onlineCardView.visibility = View.INVISIBLE

    val builder = SpannableStringBuilder()
    val txtSpannable = SpannableString(build.list[position].label)
    txtSpannable.setSpan(StyleSpan(Typeface.BOLD), 0, build.list[position].label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    builder.append(txtSpannable)
    builder.append("\n"+build.list[position].name)
    text.setText(builder,TextView.BufferType.SPANNABLE)

    // The text now holds the label, a newline and the name, so the initials are taken from both.
    val name = text.text.toString()
    initials.text = getInitials(name)

    var image : Bitmap? = null
    // There is no break, so if several users share the ID, the last match supplies the image.
    for(cu in build.cubeUsers)
    {
      if(cu.ID == build.list[position].refID)
      {
        image = decodeToBitmap(build, cu.image)
      }
    }
    // A null image means no user matched refID or decoding gave no bitmap, so initials are shown
    // instead.
    if(image == null)
    {
      initials.visibility = View.VISIBLE
      profileCard.visibility = View.INVISIBLE
    }
    else
    {
      initials.visibility = View.INVISIBLE
      userImage.setImageBitmap(image)
      profileCard.visibility = View.VISIBLE
    }

    return view
  }

  override fun getFilter() : Filter
  {
    return myFilter
  }
}
