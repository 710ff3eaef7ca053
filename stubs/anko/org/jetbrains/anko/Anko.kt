// Stand-in for Anko commons (org.jetbrains.anko), written from this app's calls: alert dialogs,
// runOnUiThread and toast on a Context.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/** Collects title and buttons of an android.app.AlertDialog; show() builds and shows it. */
class AlertBuilder<out D : DialogInterface>(val ctx: Context, message: CharSequence) {
    private val builder = AlertDialog.Builder(ctx).setMessage(message)

    var title: CharSequence = ""
        @JvmName("assignTitle") set(value) {
            field = value
            builder.setTitle(value)
        }

    /** Same as assigning title; some callers use this form. */
    fun setTitle(title: CharSequence) {
        this.title = title
    }

    fun positiveButton(buttonText: Int, onClicked: (dialog: D) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(asD(dialog)) }
    }

    fun negativeButton(buttonText: Int, onClicked: (dialog: D) -> Unit) {
        builder.setNegativeButton(buttonText) { dialog, _ -> onClicked(asD(dialog)) }
    }

    fun show(): D = asD(builder.show())

    @Suppress("UNCHECKED_CAST")
    private fun asD(dialog: DialogInterface): D = dialog as D
}

fun <D : DialogInterface> AlertBuilder<D>.yesButton(handler: (dialog: D) -> Unit) =
    positiveButton(android.R.string.yes, handler)

fun <D : DialogInterface> AlertBuilder<D>.noButton(handler: (dialog: D) -> Unit) =
    negativeButton(android.R.string.no, handler)

fun Context.alert(
    message: CharSequence,
    title: CharSequence? = null,
    init: (AlertBuilder<DialogInterface>.() -> Unit)? = null
): AlertBuilder<DialogInterface> {
    val builder = AlertBuilder<DialogInterface>(this, message)
    if (title != null) builder.title = title
    if (init != null) builder.init()
    return builder
}

/** Runs f at once when called on the main thread, otherwise posts it to the main thread. */
fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) f()
    else Handler(Looper.getMainLooper()).post { f() }
}

fun Context.toast(message: CharSequence): Toast =
    Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }
