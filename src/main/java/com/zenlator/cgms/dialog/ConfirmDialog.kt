package com.zenlator.cgms.dialog

import android.app.AlertDialog
import android.content.Context

object ConfirmDialog {
    fun show(context: Context, content: String, title: String, onConfirm: () -> Unit): AlertDialog =
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(content)
            .setPositiveButton(android.R.string.ok) { _, _ -> onConfirm() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
}
