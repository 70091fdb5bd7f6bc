/*
 * Base for screens that own one ViewModel. onCreate reads the ViewModel class from the subclass's
 * type argument, fetches it from the activity's provider, then sets the status-bar icons for the
 * current theme. The helpers ask the system to turn on Bluetooth or location, and run a permission
 * request that calls back only on a full grant.
 */
package com.zenlator.cgms.activity.base

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.res.Configuration
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.core.location.LocationManagerCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProviders
import com.blankj.utilcode.util.PermissionUtils
import com.zenlator.cgms.util.permission.PermissionListener
import java.lang.reflect.ParameterizedType

abstract class BaseActivity<VM : ViewModel> : FragmentActivity() {

    lateinit var vm: VM

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Works only for a direct subclass that names a concrete class, like
        // BaseActivity<UserViewModel>; a deeper subclass or a type parameter fails this cast at
        // startup.
        val type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<VM>
        // The provider keeps one instance per activity across recreation, so vm survives rotation.
        vm = ViewModelProviders.of(this)[type]
        setStatusBarMode()
    }

    fun enableBluetooth() {
        // A device with no adapter gives null, which is not false, so nothing is requested.
        if ((getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter?.isEnabled == false) {
            startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
        }
    }

    fun enableLocation() {
        // Matches PermissionListener.BLUETOOTH, which asks for location permissions only below S.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S &&
            !LocationManagerCompat.isLocationEnabled(getSystemService(LOCATION_SERVICE) as LocationManager)
        ) {
            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }
    }

    fun checkMyPermission(listener: PermissionListener) {
        // If any permission is denied, the request ends silently and onPermissionClick never runs.
        PermissionUtils.permission(*listener.permissions)
            .callback { isAllGranted, _, _, _ -> if (isAllGranted) listener.onPermissionClick() }
            .request()
    }

    fun setStatusBarMode() {
        // Light mode gets dark status-bar icons and night mode gets light ones.
        val night = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = !night
    }
}
