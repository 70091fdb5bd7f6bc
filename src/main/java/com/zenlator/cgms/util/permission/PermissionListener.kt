/*
 * A permission set plus the action to run once all of them are granted, as used by
 * BaseActivity.checkMyPermission.
 */
package com.zenlator.cgms.util.permission

import android.Manifest
import android.os.Build

abstract class PermissionListener(val permissions: Array<String>) {

    abstract fun onPermissionClick()

    companion object {
        // Chosen once at class load: Android S and later ask for the Bluetooth scan and connect
        // permissions, and older systems ask for location.
        val BLUETOOTH = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        val STORAGE = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }
}
