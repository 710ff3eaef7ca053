/*
 * Counts taps in a shared IntRef and wraps from 8 back to 0, so the value stays within 0..7.
 */
package at.ralravex.handycubes.base

import android.view.View
import kotlin.jvm.internal.Ref

class CountClickListener(private val count: Ref.IntRef): View.OnClickListener {

    override fun onClick(v: View) {
        count.element++
        if(count.element > 7) count.element = 0
    }
}
