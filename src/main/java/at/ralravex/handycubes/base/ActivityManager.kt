/*
 * Static navigation helpers for object screens. `start` resolves the activity for a
 * `StartParameters` from its type string, or from a type looked up by ID when the string is empty.
 * It then launches that activity with the parameters as the "startparameters" extra.
 * `showReverseConnectedObjectsControl` fills views the given activity must already contain with a
 * collapsible "Gehört zu" list. It switches between an empty and a filled `RCOadapter` according
 * to the header's tag.
 */
package at.ralravex.handycubes.base

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import at.ralravex.handycubes.BaseObject
import at.ralravex.handycubes.R
import at.ralravex.handycubes.email.Build
import at.ralravex.handycubes.email2.CubesMessageRead
import at.ralravex.handycubes.utils.hideKeyboard
import at.ralravex.handycubes.utils.keyboardIsOpen
import java.io.Serializable
import net.cachapa.expandablelayout.ExpandableLayout

class ActivityManager {

    companion object {

        /**
         * Start the activity matching the type of the start parameters and add the parameters into the new intent
         */
        fun start(ctx: Context, startParameters: StartParameters) {
            // Any exception from lookup, cast or launch is caught and dropped, so a failed start
            // leaves the user on the current screen without a message.
            try {
                var intent = Intent()
                when {
                    startParameters.type.isNotEmpty() -> {
                        intent = checkType(ctx, startParameters.type)
                    }
                    else -> {
                        // If this lookup also returns an empty string, `intent` stays the plain
                        // `Intent()` with no target activity.
                        val type = BaseObject.getTypeByID(ctx, startParameters.id)
                        if(type.isNotEmpty()) {
                            // The resolved type is written back, so the started activity receives
                            // parameters with the type filled in.
                            startParameters.type = type
                            intent = checkType(ctx, startParameters.type)
                        }
                    }
                }

                // Receiving activities read the parameters under this key; the cast throws if the
                // object is not Serializable, which the catch absorbs.
                intent.putExtra("startparameters", startParameters as Serializable)

                ctx.startActivity(intent, null)

            }
            catch (e : Exception){

            }
        }

        /**
         * Unknown type strings fall through to `ActivityBaseObject`, so every type opens some
         * screen.
         */
        fun checkType(ctx: Context, type : String): Intent =
                when (type){
                    "RalraVex.Data.Tms.Checklist" -> Intent(ctx,ActivityChecklist::class.java)
                    "RalraVex.Data.Base.CubesMessage", "RalraVex.Data.EMail.EMailMessage" -> Intent(ctx,CubesMessageRead::class.java)
                    else -> Intent(ctx,ActivityBaseObject::class.java)

                }
        fun showReverseConnectedObjectsControl(activity : Activity , reverseConnectedObjects : MutableList<Document>){
            // With an empty list the views are left untouched.
            if (reverseConnectedObjects.isNotEmpty()) {
                activity.findViewById<RecyclerView>(R.id.objectTableView).layoutManager = LinearLayoutManager(activity)
                activity.findViewById<RecyclerView>(R.id.objectTableView).setHasFixedSize(true)
                // Begins with an empty adapter, so only the header with its count shows until the
                // header is tapped.
                activity.findViewById<RecyclerView>(R.id.objectTableView).adapter = Build.EMailAdapter(ArrayList(), activity.findViewById<TextView>(R.id.objectText))
                activity.findViewById<TextView>(R.id.objectText).text = "Gehört zu (${reverseConnectedObjects.size})"
                // The tag encodes the state: "down" means collapsed and "up" means expanded; the
                // click handler flips it.
                activity.findViewById<TextView>(R.id.objectText).tag = "down"
                activity.findViewById<ExpandableLayout>(R.id.objectTextView).expand()
                activity.findViewById<TextView>(R.id.objectText).setOnClickListener {
                    // The cast throws if the activity is not a `FragmentActivity`.
                    if (keyboardIsOpen(activity as FragmentActivity)){
                        hideKeyboard(it, activity)
                    }
                    if (activity.findViewById<TextView>(R.id.objectText).tag == "down") {
                        activity.findViewById<TextView>(R.id.objectText).tag = "up"
                        activity.findViewById<TextView>(R.id.objectText).setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.cubebluewhite, 0, R.drawable.up_gray, 0)
                        // Expanding swaps in an adapter holding the documents and switches the
                        // trailing icon to the up arrow.
                        activity.findViewById<RecyclerView>(R.id.objectTableView).adapter = RCOadapter(reverseConnectedObjects, activity.findViewById<TextView>(R.id.objectText))
                    } else {
                        activity.findViewById<TextView>(R.id.objectText).tag = "down"
                        activity.findViewById<TextView>(R.id.objectText).setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.cubebluewhite, 0, R.drawable.down_gray, 0)
                        // Collapsing swaps in an empty adapter and resets the count text, e.g.
                        // three documents give "Gehört zu (3)".
                        activity.findViewById<RecyclerView>(R.id.objectTableView).adapter = RCOadapter(ArrayList(), activity.findViewById<TextView>(R.id.objectText))
                        activity.findViewById<TextView>(R.id.objectText).text = "Gehört zu (${reverseConnectedObjects.size})"
                    }
                }
            }
        }
    }
}
