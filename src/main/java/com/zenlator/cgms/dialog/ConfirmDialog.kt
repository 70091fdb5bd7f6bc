/*
 * Yes/no dialogs: show builds and displays an AlertDialog at once and returns it. It runs
 * onConfirm only on the positive button; cancel just closes the dialog.
 */
package com.zenlator.cgms.dialog

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import com.zenlator.cgms.R

object ConfirmDialog {
    fun show(context: Context, content: String, title: String, onConfirm: () -> Unit): AlertDialog =
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(content)
            .setPositiveButton(android.R.string.ok) { _, _ -> onConfirm() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
}

object CgmConfirmDialog {
    /**
     * Passes no title text, only the location message.
     */
    fun showLocation(activity: Activity, onConfirm: () -> Unit) =
        ConfirmDialog.show(activity, activity.getString(R.string.location_tip), "", onConfirm)
}
