/*
 * Data for one menu entry: name, normal and selected icon, and an optional view holder.
 */
package at.ralravex.handycubes.base

class MenuEntry(
    val name: String,
    val icon: Int,
    val selectedIcon: Int,
    var holder: BaseAdapterMenu.ViewHolder?)
