package com.zenlator.cgms.util

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context

/** Looks for the transmitter over Bluetooth LE. */
object ScanUtils {
    private val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            LogUtils.data("scan found ${result.device.address}")
        }
    }

    /** true starts the scan, false stops it; nothing happens while Bluetooth is off. */
    @SuppressLint("MissingPermission")
    fun startScan(start: Boolean) {
        val manager = ContextUtils.context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val scanner = manager.adapter?.bluetoothLeScanner ?: return
        if (start) scanner.startScan(callback) else scanner.stopScan(callback)
    }
}
