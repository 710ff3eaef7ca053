package at.ralravex.handycubes.utils

import android.app.Activity
import android.app.AlertDialog
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import at.ralravex.handycubes.CubeUser

/**
 * Opens on construction a dialog to pick Cube users as message recipients. The users whose names
 * are already in target start checked; OK writes every checked name into target as "Name, ",
 * the form CubesMessageBuild.getSelectedIDs splits on "," and matches against CubeUser.name.
 */
class UserSearchDialog(val activity: Activity, val target: TextView, val users: List<CubeUser>) {
    // The users that match the search text, in the order the list shows them.
    private val shown = ArrayList<CubeUser>()

    init {
        val current = target.text.split(',').map { it.trim() }
        users.forEach { user -> user.checked = current.any { it.equals(user.name, true) } }

        val search = EditText(activity).apply { hint = "Suchen..." }
        val listView = ListView(activity).apply { choiceMode = ListView.CHOICE_MODE_MULTIPLE }
        val adapter = ArrayAdapter<String>(activity, android.R.layout.simple_list_item_multiple_choice, ArrayList<String>())
        listView.adapter = adapter

        fun filter(query: String) {
            shown.clear()
            shown.addAll(users.filter { it.name.contains(query, true) || it.label.contains(query, true) }
                .sortedBy { it.name.toLowerCase() })
            adapter.clear()
            adapter.addAll(shown.map { it.name })
            shown.forEachIndexed { i, user -> listView.setItemChecked(i, user.checked) }
        }

        listView.setOnItemClickListener { _, _, position, _ -> shown[position].checked = listView.isItemChecked(position) }
        search.afterTextChanged { filter(it.trim()) }
        filter("")

        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(search)
            addView(listView)
        }

        AlertDialog.Builder(activity)
            .setTitle("Empfänger auswählen")
            .setView(layout)
            .setPositiveButton("OK") { _, _ ->
                target.text = users.filter { it.checked }.joinToString("") { it.name + ", " }
            }
            .setNegativeButton("Abbrechen", null)
            .show()
    }
}
