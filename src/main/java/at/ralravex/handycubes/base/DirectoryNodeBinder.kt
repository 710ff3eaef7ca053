/*
 * Binds each tree node of a checklist to a recycled row view in a RecyclerView. Every bind first
 * resets the holder to a blank state, then shows a checkbox, a radio button or a folder icon with
 * an arrow, based on whether the node is a leaf and on the entry's type. Each bind also writes the
 * row's adapter position into its ChecklistEntry. A radio click then uses those positions to walk
 * outward among the parent's children, unchecking the adjacent run of radio siblings so that they
 * act as one group. Comment edits reach whichever entry was bound last, through one listener per
 * holder.
 */
package at.ralravex.handycubes.base

import android.app.Activity
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

import at.ralravex.handycubes.R
import at.ralravex.handycubes.utils.afterTextChanged
import at.ralravex.handycubes.utils.hideKeyboard

import net.cachapa.expandablelayout.ExpandableLayout

import tellh.com.recyclertreeview_lib.TreeNode
import tellh.com.recyclertreeview_lib.TreeViewBinder

/**
 * rv is used only to redraw rows whose radio was unchecked, and activity must be a
 * FragmentActivity because every hideKeyboard call casts it.
 */
class DirectoryNodeBinder(val rv : RecyclerView, val activity: Activity ) : TreeViewBinder<DirectoryNodeBinder.ViewHolder>() {

    val visible = View.VISIBLE
    val invisible = View.INVISIBLE

    override fun bindView(holder: ViewHolder, position: Int, node: TreeNode<*>) {
        holder.ivArrow.rotation = 0f
        // Expanded nodes turn the arrow by 90 degrees, and collapsed nodes show it at 0.
        val rotateDegree = if (node.isExpand) 90.toFloat() else 0.toFloat()
        holder.ivArrow.rotation = rotateDegree

        // Siblings of current node
        var childs = mutableListOf<TreeNode<*>>()

        // A root node has no parent, so childs stays empty and the radio walks below find no
        // siblings.
        if(node.getParent()!=null) {
            childs = node.getParent()!!.getChildList()
        }

        // The node content must be a TreeItem, and any other type makes this cast throw.
        val dirNode = node.getContent() as TreeItem

        // The stored position is only as current as this row's last bind, and the radio handler
        // compares siblings against it.
        val item = dirNode.entry
        // Save the position in the tree

        item.position = position

        holder.name.setText(item.label)


        holder.expandableLayout.findViewById<View>(R.id.expanded)!!.findViewById<TextView>(R.id.description)!!.setText(item.description)

        // The holder's one comment listener writes edits into the item bound last.
        holder.item = item
        // holder.item was set just above, so if setText fires the comment listener, it writes into
        // this entry and not into the row's previous entry.
        holder.expandableLayout.findViewById<View>(R.id.expanded)!!.findViewById<EditText>(R.id.comment)!!.setText(item.comment)

        hideKeyboard(holder.itemView,  activity as FragmentActivity) // Hide Keyboard


        // Disable everything
        holder.checkBox.visibility = invisible
        // Holders are recycled, so a checked box or a visible control left from another row must
        // be cleared before this row is set up.
        holder.checkBox.isChecked = false
        holder.radioButton.visibility = invisible
        holder.radioButton.isChecked = false
        holder.imageView.visibility = invisible
        holder.ivArrow.visibility = invisible
        // Any row that was open when recycled starts collapsed again.
        holder.expandableLayout.collapse()

        // Set everything back to initial state
        holder.name.setPadding(0,0,0,0)
        // A label listener left from a checkbox or radio row would take a folder row's click.
        holder.name.setOnClickListener(null)
        // A label click listener left from a checkbox or radio row would otherwise still fire on a
        // folder row.
        holder.name.isClickable = false




        // Only leaves get an input control, and any non-leaf row shows the folder icon and arrow.
        if (node.isLeaf) {
            when (item.checklistEntryType) {
                ChecklistEntry.eChecklistEntryType.Checkbox -> {
                    holder.checkBox.visibility = visible
                    // Only the true case is set here, because the reset above already unchecked
                    // the box.
                    if (item.checked) {
                        holder.checkBox.isChecked = true
                    }


                    // Indents the label so it clears the checkbox that is now visible.
                    holder.name.setPadding(20,0,0,0);


                    // Toggle expandable Layout
                    holder.name.setOnClickListener {

                        holder.expandableLayout.toggle()

                        hideKeyboard(holder.expandableLayout,  activity as FragmentActivity) // Hide Keyboard

                    }

                    // Toggle expandable Layout
                    holder.expandableLayout.findViewById<ImageView>(R.id.ok)!!.setOnClickListener {

                        // The ok icon inside the details closes them again and hides the keyboard.
                        holder.expandableLayout.toggle()

                        hideKeyboard(it,  activity as FragmentActivity) // Hide Keyboard
                    }


                    holder.checkBox.setOnClickListener {

                        // The box has already toggled itself by the time this runs, so its new
                        // state is copied into the entry.
                        item.checked = holder.checkBox.isChecked

                        holder.expandableLayout.collapse()
                    }
                }


                ChecklistEntry.eChecklistEntryType.Radio -> {
                    holder.radioButton.visibility = visible
                    if (item.checked) {
                        holder.radioButton.isChecked = true
                    }

                    holder.name.setPadding(20,0,0,0);


                    holder.name.setOnClickListener {

                        holder.expandableLayout.toggle()

                        hideKeyboard(holder.expandableLayout,  activity as FragmentActivity) // Hide Keyboard

                    }

                    // Toggle expandable Layout
                    holder.expandableLayout.findViewById<ImageView>(R.id.ok)!!.setOnClickListener {

                        holder.expandableLayout.toggle()

                        hideKeyboard(it,  activity as FragmentActivity) // Hide Keyboard
                    }


                    // A radio click unchecks the contiguous radio siblings on both sides of this
                    // row, and then stores this row's own state.
                    holder.radioButton.setOnClickListener {
                        // Collapse the details of this entry
                        holder.expandableLayout.collapse()

                        // Go up the tree
                        for (x in position - 1 downTo 0) {

                            // Finds the sibling whose recorded position is x. For example,
                            // clicking a radio at 5 with radios at 4 and 3 and a checkbox at 2
                            // unchecks 4 and 3, then stops at 2.
                            val child = childs.find { (it.getContent() as TreeItem).entry.position == x }

                            // If it is a Radio-button -> uncheck and update checked attribute
                            val cle = (child?.getContent() ?: TreeItem(ChecklistEntry())) as TreeItem
                            // When no sibling holds position x, a new ChecklistEntry is checked in
                            // its place, so the walk ends there unless that entry's type is Radio.
                            if (cle.entry.checklistEntryType == ChecklistEntry.eChecklistEntryType.Radio) {
                                cle.entry.checked = false

                                // Errors while notifying the adapter are ignored
                                try {
                                    if (rv != null && rv.adapter != null)
                                        // Redraws row x so that its radio shows as unchecked.
                                        rv.adapter!!.notifyItemChanged(x)
                                } catch (e : Exception) {
                                }
                            }
                            else
                                break;
                        }

                        // Go down the tree
                        for (x in position+1 .. position+childs.size) {

                            // The downward walk covers at most as many rows as there are siblings
                            // and stops at the first entry that is not a radio.
                            val child = childs.find { (it.getContent() as TreeItem).entry.position == x }

                            // If it is a Radio-button -> uncheck and update checked attribute
                            val cle = (child?.getContent() ?: TreeItem(ChecklistEntry())) as TreeItem

                            if (cle.entry.checklistEntryType == ChecklistEntry.eChecklistEntryType.Radio) {
                                cle.entry.checked = false

                                try {
                                    if (rv != null && rv.adapter != null)
                                        rv.adapter!!.notifyItemChanged(x)
                                } catch (e : Exception) {
                                }
                            }
                            else
                                break;
                        }


                        // Neither loop visits the clicked position itself, so this entry keeps the
                        // state the button now shows.
                        item.checked = holder.radioButton.isChecked

                    }
                }
                ChecklistEntry.eChecklistEntryType.Group ->
                {
                    // A Group leaf looks like a folder row but has no input control.
                    holder.imageView.visibility = visible
                    holder.ivArrow.visibility = visible
                }

                else -> {

                }
            }
        } else {
            holder.imageView.visibility = visible
            holder.ivArrow.visibility = visible
        }
    }

    override fun provideViewHolder(itemView: View): ViewHolder {
        return ViewHolder(itemView)
    }

    class ViewHolder(rootView: View) : TreeViewBinder.ViewHolder(rootView) {
        val ivArrow: ImageView
        val name: CheckedTextView
        val radioButton : RadioButton
        val checkBox : CheckBox
        val imageView : ImageView

        val expandableLayout : ExpandableLayout
        var item : ChecklistEntry? = null

        init {
            ivArrow = rootView.findViewById(R.id.iv_arrow) as ImageView
            name = rootView.findViewById(R.id.tv_name) as CheckedTextView
            radioButton = rootView.findViewById(R.id.radioButton) as RadioButton
            checkBox = rootView.findViewById(R.id.checkBox) as CheckBox
            imageView = rootView.findViewById(R.id.imageview) as ImageView
            expandableLayout = rootView.findViewById<ExpandableLayout>(R.id.expandableLayout)
            // One listener is registered per holder, in init. Text changed before the first bind,
            // while item is null, is dropped.
            expandableLayout.findViewById<EditText>(R.id.comment).afterTextChanged { item?.comment = it }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.item_dir
    }
}
