package com.zenlator.cgms.dialog

import android.app.Activity
import com.zenlator.cgms.R

object CgmConfirmDialog {
    /** Explains why the scan needs location before the permission is asked. */
    fun showLocation(activity: Activity, onConfirm: () -> Unit) =
        ConfirmDialog.show(activity, activity.getString(R.string.location_tip), "", onConfirm)
}
