/*
 * Supplies a fixed five-page pager that maps positions 0–4 to the diary's section fragments, in
 * order.
 */
package at.ralravex.handycubes.diary

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

class DiaryPagerAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(fm) {

    /**
     * Returns a new fragment per position, and null for any position outside 0–4.
     */
    override fun getItem(position: Int): Fragment? {
        when (position) {
            0 -> return Information()
            1 -> return Gewerke()
            2 -> return Besucher()
            3 -> return Documentation()
            4 -> return Abschluss()
        }
        return null
    }

    // Show 5 total pages.
    override fun getCount(): Int = 5
}
