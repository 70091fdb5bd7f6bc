/*
 * Starts or stops a BLE scan with one shared callback object. stopScan needs the same object that
 * started the scan, which is why it is a single field.
 */
package com.zenlator.cgms.util

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.content.Context

object ScanUtils {
    private val callback = object : ScanCallback() {}

    fun startScan(start: Boolean) {
        val manager = ContextUtils.context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        // With no adapter, or with Bluetooth off so that no scanner exists, it returns without
        // scanning.
        val scanner = manager.adapter?.bluetoothLeScanner ?: return
        if (start) scanner.startScan(callback) else scanner.stopScan(callback)
    }
}
