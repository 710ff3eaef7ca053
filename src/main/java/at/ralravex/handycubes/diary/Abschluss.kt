/*
 * Shows the closing page of the diary report held in Diary.constructionDiaryReport, which every
 * edit here writes into directly. The special-incidents text is copied into the report on the
 * confirm icon, before the receiver dialog opens and on save, while the label is copied on every
 * text change. Receivers are chosen from all CubeUser entries in a sorted multi-choice dialog, and
 * their IDs are kept in the "Receivers" setting as a comma-joined string. Save flags the report
 * and its new media items for sync, stores the report, sets Diary.saved and goes back; cancel only
 * goes back.
 */
package at.ralravex.handycubes.diary

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import at.ralravex.handycubes.CubeUser
import at.ralravex.handycubes.R
import at.ralravex.handycubes.Settings
import at.ralravex.handycubes.base.RemoteLog
import at.ralravex.handycubes.getSettingsRepository
import at.ralravex.handycubes.utils.afterTextChanged
import at.ralravex.handycubes.utils.hideKeyboard
import at.ralravex.handycubes.utils.keyboardIsOpen

class Abschluss : Fragment() {

    /**
     * Set in onAttach, which runs before onCreateView reads it.
     */
    lateinit var ctx: Context

    override fun onAttach(context: Context) {
        super.onAttach(context)

        ctx = context

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val save = inflater.inflate(R.layout.diary_abschluss, container, false)
        val cubeUsers = CubeUser.getAllUsers(ctx)

        save.findViewById<EditText>(R.id.besondereText).setText(Diary.constructionDiaryReport.specialIncidents)


        // Confirm icon for the incidents text: hides the keyboard and itself, then copies the text
        // into the report.
        save.findViewById<ImageView>(R.id.besondereTextOBbtn).setOnClickListener {
            try {
                hideKeyboard(it, activity)
                (save.findViewById<ImageView>(R.id.besondereTextOBbtn)).visibility = (View.INVISIBLE)
                Diary.constructionDiaryReport.specialIncidents = save.findViewById<EditText>(R.id.besondereText).text.toString()
                save.requestFocus()
            } catch (e: Exception) {
                RemoteLog.error(ctx, "ConstructionDiary.Diary_Classes/Documentation/specialindcidentsOnClickListener", "error onclick specialincidents" ,e)
            }
        }

        save.findViewById<EditText>(R.id.besondereText).setOnTouchListener { v, event ->
            try {
                // erst nach 1sekunde wenn tastatur hochgefaehrt ist -> OBbtn anzeigen

                Handler().postDelayed({
                    if (keyboardIsOpen(activity)) {
                        save.findViewById<ImageView>(R.id.besondereTextOBbtn).visibility = View.VISIBLE
                    }
                }, 1000)
                // Returning false leaves the touch to the EditText, so it still takes focus and
                // opens the keyboard.
                false
            } catch (e: Exception) {
                RemoteLog.error(ctx, "ConstructionDiary.specialindcidentsOnTouchListene", "error ontouch specialincidents" ,e)
                false
            }
        }
        // names is sorted, and boolArray holds the checked state for names at the same index.
        val names = ArrayList<String>()
        for (u in cubeUsers) {
            names.add(u.name)
        }
        names.sort()

        val boolArray = ArrayList<Boolean>()
        for(i in 0 until names.size) {
            boolArray.add(false)
        }

        // check settings for stored receivers and make them checked in alert dialog


        var storedRecs: Array<String> = getSettingsRepository(ctx).getValue("Receivers","").split(',').toTypedArray()
        // For example, "3, 1" splits into "3" and " 1", which trim to IDs 3 and 1; each user with
        // such an ID checks every entry that has that user's name.
        for(r in storedRecs) {
            // Splitting an empty setting yields one empty string, and "3, 1, " a blank last one,
            // which this check skips.
            if(r.isNotBlank()) {
                for (u in cubeUsers) {
                    if (u.ID == r.trim().toLong()) {
                        for((i, n) in names.withIndex()) {
                            if (u.name == n) {
                                boolArray[i] = true
                            }

                        }

                    }
                }
            }
        }

        val rememberednames = ArrayList<String>()
        for((i,n) in names.withIndex()) {
            if(boolArray[i] == true) rememberednames.add(n)
        }

        // joinToString puts ", " between names, e.g. "Anna, Ben".
        save.findViewById<TextView>(R.id.informierenSpinner).text = rememberednames.joinToString()

        save.findViewById<TextView>(R.id.informierenSpinner)

                .setOnClickListener {

            // Copies the incidents text into the report before the dialog opens.
            Diary.constructionDiaryReport.specialIncidents = save.findViewById<EditText>(R.id.besondereText).text.toString()
            val alert = AlertDialog.Builder(ctx)

            // The dialog gets a copy of the checked states, but its listener writes each change
            // back into boolArray. Unchecking without pressing OK therefore still shows on the
            // next opening, while the label and setting stay as they were.
            alert.setMultiChoiceItems(names.toTypedArray(), boolArray.toBooleanArray())
            { _, which, isChecked ->
                boolArray[which] = isChecked
                            }

            alert.setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss()

                // Each checked name adds the IDs of all users with that name.
                val selectedIDS = ArrayList<Long>()
                val selectedNames = ArrayList<String>()
                for((i, n) in names.withIndex()) {
                    if(boolArray[i]) {
                        selectedNames.add(n)
                        for(u in cubeUsers) {
                            if(u.name == n) {
                                selectedIDS.add(u.ID)
                            }
                        }
                    }
                }

                save.findViewById<TextView>(R.id.informierenSpinner).text = selectedNames.joinToString()
                // Stored as e.g. "3, 1", the format the parsing above trims and reads back.
                getSettingsRepository(ctx).save(Settings("Receivers", selectedIDS.joinToString()))
            }


            val d = alert.create()
            d.show()
            // getButton returns the button only after show() has built the dialog.
            d.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.rgb(83, 151, 219))

        }


        var bezText = save.findViewById<EditText>(R.id.bezeichnungText)
        bezText.setText(Diary.constructionDiaryReport.label)

        bezText.afterTextChanged {
            Diary.constructionDiaryReport.label = it
        }

        save.findViewById<Button>(R.id.buttonsave).setOnClickListener {

            Diary.constructionDiaryReport.specialIncidents = save.findViewById<EditText>(R.id.besondereText).text.toString()

            // When the first media package can be committed, an empty package is appended after
            // it.
            if(Diary.constructionDiaryReport.mediaPackages.canCommitFirstMediaPackage()) {
                Diary.constructionDiaryReport.mediaPackages.addEmptyMediaPackage()
            }
            Diary.constructionDiaryReport.setQueueForSync()

            // ungesyncte mediapackageItems fuer upload vormerken
            for(mp in Diary.constructionDiaryReport.mediaPackages) {
                for(mpi in mp.items) {
                    if(mpi.ID==0L) mpi.sync = 1
                }

            }
            // Saving after setting the sync flags stores them with the report.
            Diary.constructionDiaryReport.save(ctx)
            Diary.saved = true
            activity!!.onBackPressed()

        }
        save.findViewById<Button>(R.id.buttoncancel).setOnClickListener{
            activity!!.onBackPressed()
        }

        return save
    }

    companion object {
        val receivers: MutableList<Long> = ArrayList()
    }

}
