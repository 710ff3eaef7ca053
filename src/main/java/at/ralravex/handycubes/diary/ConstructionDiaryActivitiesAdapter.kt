/*
 * Adapts a list of ParentItem groups, each holding ChildItem entries, to an expandable
 * RecyclerView. getChildViewType looks up a child by its parent and child positions and maps its
 * type to one of three integer view types. onCreateChildViewHolder then uses that integer to pick
 * which layout to inflate and which holder class to build. Binding passes each holder its item,
 * and child holders also get the full parent list and the parent's position. The list handed to
 * the base adapter is also kept here for those lookups, so both work from the same entries.
 */
package at.ralravex.handycubes.diary

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import at.ralravex.handycubes.R
import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter

class ConstructionDiaryActivitiesAdapter:
    ExpandableRecyclerAdapter<ParentItem, ChildItem, ParentItemViewHolder, ChildItemViewHolder> {
    /**
     * View-type codes returned by getChildViewType and compared in onCreateChildViewHolder. They
     * must stay distinct, or children would get the wrong holder.
     */
    private val DefaultView: Int = 2
    private val NoteView: Int = 3
    private val Equipment: Int = 4
    private val mInflater: LayoutInflater
    val context: Context
    val activity: Diary
    val parentItemList: List<ParentItem>

    constructor( context: Context, activity: Diary, parentItemList: List<ParentItem>):super(parentItemList){
        this.context = context
        this.activity = activity
        this.parentItemList = parentItemList
        mInflater = LayoutInflater.from(context)
    }

    override fun getChildViewType(parentPosition: Int, childPosition: Int): Int {
        val childItem =
            parentItemList.get(parentPosition).childList.get(childPosition)
        return when (childItem.type) {
            ChildItem.eType.default_ -> DefaultView
            ChildItem.eType.note -> NoteView
            else -> {
                Equipment
            }
        }
    }

    override fun onCreateParentViewHolder(parentViewGroup: ViewGroup, viewType: Int): ParentItemViewHolder {
        val parentView = mInflater.inflate(R.layout.diarygewerkeitem, parentViewGroup, false)
        return ParentItemViewHolder(context,parentView )
    }

    override fun onCreateChildViewHolder(childViewGroup: ViewGroup, viewType: Int): ChildItemViewHolder {
        var constructionDiaryActivitiesItemViewHolder: ChildItemViewHolder
        if (viewType  == DefaultView) {
            val constructionDiaryActivitiesItem =
                mInflater.inflate(R.layout.diarygewerkeitemexpanded, childViewGroup, false)
            // Only the default holder receives this adapter in addition to the context and
            // activity.
            constructionDiaryActivitiesItemViewHolder = ChildItemDefaultViewHolder(constructionDiaryActivitiesItem, context, this, activity)
        } else {
            if (viewType == NoteView) {
                val constructionDiaryActivitiesItem =
                    mInflater.inflate(R.layout.diarygewerkeitemexpandednote, childViewGroup, false)
                constructionDiaryActivitiesItemViewHolder = ChildItemNoteViewHolder(constructionDiaryActivitiesItem, context, activity)
            } else {
                // Equipment children inflate the same layout as notes but are bound by
                // ChildItemEquipmentViewHolder.
                val constructionDiaryActivitiesItem =
                    mInflater.inflate(R.layout.diarygewerkeitemexpandednote, childViewGroup, false)
                constructionDiaryActivitiesItemViewHolder = ChildItemEquipmentViewHolder(constructionDiaryActivitiesItem, context, activity)
            }
        }
        return constructionDiaryActivitiesItemViewHolder
    }

    override fun onBindParentViewHolder(parentViewHolder: ParentItemViewHolder, parentPosition: Int, parentItem: ParentItem) {
        parentViewHolder.bind(parentItem)
    }

    override fun onBindChildViewHolder(childViewHolder: ChildItemViewHolder, parentPosition: Int, childPosition: Int, childItem: ChildItem) {
        childViewHolder.bind(childItem, parentItemList, parentPosition)
    }

}
