// Stand-in for the Kongzue DialogV3 library's WaitDialog and TipDialog (not served): one android.app
// dialog that shows the message, with an icon for a tip's type.
package com.kongzue.dialog.v3

import android.app.AlertDialog
import android.content.Context

class TipDialog {
    enum class TYPE { SUCCESS, ERROR }
}

object WaitDialog {
    private var dialog: AlertDialog? = null

    fun show(context: Context, message: String) = show(context, message, null)

    fun show(context: Context, message: String, type: TipDialog.TYPE?) {
        dismiss()
        val builder = AlertDialog.Builder(context).setMessage(message).setCancelable(type != null)
        when (type) {
            TipDialog.TYPE.SUCCESS -> builder.setIcon(android.R.drawable.ic_dialog_info)
            TipDialog.TYPE.ERROR -> builder.setIcon(android.R.drawable.ic_dialog_alert)
            null -> {}
        }
        dialog = builder.show()
    }

    fun dismiss() {
        dialog?.takeIf { it.isShowing }?.dismiss()
        dialog = null
    }
}
