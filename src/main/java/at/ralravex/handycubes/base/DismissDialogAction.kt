/*
 * Builds a function value that dismisses whatever dialog it is called with, for function-typed
 * dialog callbacks.
 */
package at.ralravex.handycubes.base

import android.content.DialogInterface

@Suppress("NOTHING_TO_INLINE")
inline fun DismissDialogAction() = object : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        dialog.dismiss()
    }
}
