/*
 * Shows a detail screen for one object that is read from InstanceHolder under the key
 * "BaseObject", inflating its layout into a container supplied by the Base parent's window.
 * onCreate fills the ID, label and type rows, fetches connected object types with a cube action
 * for a RecyclerView, and fetches reverse connections through Khttp.getDataObject, appending them
 * to the shared object's list. A header toggles a table of those reverse connections. Tapping an
 * entry stores it under the same key and starts a new instance of this activity, so the holder
 * entry must be set before each start.
 */
package at.ralravex.handycubes.base

import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import at.ralravex.handycubes.BaseObject
import at.ralravex.handycubes.Khttp
import at.ralravex.handycubes.R
import at.ralravex.handycubes.email.InstanceHolder
import net.cachapa.expandablelayout.ExpandableLayout
import org.json.JSONArray

class ActivityBaseObject : Base() {
    /**
     * Placeholder until onCreate replaces it with the holder's object; the activity finishes if
     * none is stored.
     */
    var baseObject: BaseObject = BaseObject()
    /**
     * Filled from the parsed cube action response and handed to the RecyclerView adapter together
     * with the object's ID.
     */
    var connectedObjectType = listOf<ConnectedObjectType>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val inflater = LayoutInflater.from(this)
        val root = window.decorView.rootView
        // Must run after super.onCreate so the parent's layout, with its inflateableView
        // container, already exists; a missing container makes the cast throw.
        val inflateableView = root.findViewById<ConstraintLayout>(R.id.inflateableView)
        inflater.inflate(R.layout.activity_base_object, inflateableView as ViewGroup)

        setSupportActionBar(findViewById(R.id.baseobject_read_toolbar))
        val actionbar = supportActionBar!!
        actionbar.setDisplayHomeAsUpEnabled(true)
        actionbar.setHomeButtonEnabled(true)

        // Without a holder entry the activity closes and returns before any view is filled or any
        // request is sent.
        if (InstanceHolder.hasObject("BaseObject")) {
            this.baseObject = InstanceHolder.getObjectForKey("BaseObject") as BaseObject
        } else {
            finish()
            return
        }

        // ID, Label and Type are each an included layout with its own desc and textviewtext
        // children, so each value is looked up inside its row.
        findViewById<View>(R.id.ID).findViewById<TextView>(R.id.desc).setText("ID")
        findViewById<View>(R.id.ID).findViewById<TextView>(R.id.textviewtext).setText(baseObject.ID.toString())
        findViewById<View>(R.id.Label).findViewById<TextView>(R.id.desc).setText("Label")
        findViewById<View>(R.id.Label).findViewById<TextView>(R.id.textviewtext).setText(baseObject.label.toString())
        findViewById<View>(R.id.Type).findViewById<TextView>(R.id.desc).setText("Type")
        findViewById<View>(R.id.Type).findViewById<TextView>(R.id.textviewtext).setText(baseObject.type.toString())
        actionbar.setTitle(baseObject.type)

        // The action's name plus one "ID" parameter select the connected types, and
        // ConnectedObjectType.parseJson turns the returned text into the list.
        val cubeAction = CubeActionObject()
        cubeAction.name = "RalraVex.Data.Base.Actions.GetConnectedObjectTypes"
        cubeAction.parameters.add(CubeActionObject.Parameter("ID", baseObject.ID))
        connectedObjectType = ConnectedObjectType.parseJson(Khttp.cubeAction(this, cubeAction))
        findViewById<RecyclerView>(R.id.connectedObjectsRecycler).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.connectedObjectsRecycler).adapter = RightDrawerAdapter(this, this.connectedObjectType, baseObject.ID)

        // Requests only ReverseConnectedObjects, with the nested ID, TypeLabel and Label
        // properties that the loop below reads.
        val temp = Khttp.getDataObject(this, DataObject().apply {
            id = baseObject.ID
            properties.add(DataObject.Property("ReverseConnectedObjects").apply {
                properties.add(DataObject.Property("ID"))
                properties.add(DataObject.Property("TypeLabel"))
                properties.add(DataObject.Property("Label"))
            })
        })
        // A null response leaves the list unchanged; a missing key in any entry makes the org.json
        // getters throw.
        if (temp != null) {
            for (i in 0 until temp.length()) {
                val any = temp.getJSONObject(i)
                val reverseConnectedObjects = any["ReverseConnectedObjects"] as JSONArray
                for (j in 0 until reverseConnectedObjects.length()) {
                    val reverse = reverseConnectedObjects.getJSONObject(j)
                    // Entries are appended to the shared object's list, so they add to any entries
                    // it already holds.
                    this.baseObject.reverseConnectedObjects.add(Document().apply {
                        ID = reverse.getLong("ID")
                        type = reverse.getString("TypeLabel")
                        label = reverse.getString("Label")
                    })
                }
            }
        }
        // The header appears only when connections exist, for example "Gehört zu (3)" for three
        // entries; the tag "down" marks the table as collapsed.
        if (baseObject.reverseConnectedObjects.isNotEmpty()) {
            this.findViewById<TextView>(R.id.objectText).text = "Gehört zu (" + baseObject.reverseConnectedObjects.size + ")"
            this.findViewById<TextView>(R.id.objectText).setTag("down")
            this.findViewById<ExpandableLayout>(R.id.objectTextView).expand()
            this.findViewById<TextView>(R.id.objectText).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The tag drives the toggle: "down" rebuilds the table and switches to "up"
                    // with an up arrow, anything else clears the table.
                    if (this@ActivityBaseObject.findViewById<TextView>(R.id.objectText).getTag() == "down") {
                        this@ActivityBaseObject.findViewById<TextView>(R.id.objectText).setTag("up")
                        this@ActivityBaseObject.findViewById<TextView>(R.id.objectText).setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.cubebluewhite, 0, R.drawable.up_gray, 0)
                        this@ActivityBaseObject.findViewById<TableLayout>(R.id.objectTableView).removeAllViews()
                        this@ActivityBaseObject.baseObject.reverseConnectedObjects.forEach { baseO ->
                            var row = TableRow(this@ActivityBaseObject)

                            var cards = LayoutInflater.from(this@ActivityBaseObject).inflate(R.layout.file_filetype_item, row, false)
                            cards.findViewById<TextView>(R.id.item_filename).text = baseO.label
                            // Shows only the last dot-separated segment, so a type of
                            // "a.b.Document" displays as "Document".
                            cards.findViewById<TextView>(R.id.item_filezise).text = baseO.type.split(".").last()
                            cards.findViewById<ImageView>(R.id.item_more).setImageResource(0)
                            // Overwrites the holder key before starting the new activity, which
                            // reads that key in its own onCreate.
                            cards.setOnClickListener {
                                InstanceHolder.addObjectForKey(baseO, "BaseObject")
                                val intent = Intent(this@ActivityBaseObject, ActivityBaseObject::class.java)
                                startActivity(intent)
                            }
                            row.addView(cards)
                            this@ActivityBaseObject.findViewById<TableLayout>(R.id.objectTableView).addView(row)
                        }
                    } else {
                        this@ActivityBaseObject.findViewById<TextView>(R.id.objectText).setTag("down")
                        this@ActivityBaseObject.findViewById<TextView>(R.id.objectText).setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.cubebluewhite, 0, R.drawable.down_gray, 0)
                        // Collapsing removes every row, so the next expand rebuilds the table from
                        // the current list.
                        this@ActivityBaseObject.findViewById<TableLayout>(R.id.objectTableView).removeAllViews()
                    }
                }
            })
        }
    }

    /**
     * Home goes back and finishes this screen; every other item is also reported as handled by
     * returning true.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean  = when (item?.itemId) {
        android.R.id.home -> {
            onBackPressed()
            finish()
            true
        }
        else -> true

    }
}
