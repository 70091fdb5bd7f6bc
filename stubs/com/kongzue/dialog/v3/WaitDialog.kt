// Stand-in for the Kongzue DialogV3 WaitDialog and TipDialog (not served): an android.app dialog.
package com.kongzue.dialog.v3

import android.app.AlertDialog
import android.content.Context

class TipDialog {
    enum class TYPE { SUCCESS, ERROR }
}

object WaitDialog {
    private var dialog: AlertDialog? = null

    fun show(context: Context, message: String, type: TipDialog.TYPE? = null) {
        dismiss()
        dialog = AlertDialog.Builder(context).setMessage(message).setCancelable(type != null).show()
    }

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }
}
