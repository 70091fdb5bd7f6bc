/*
 * Factories that hand MainActivity its coroutine bodies, result callbacks and permission
 * listeners, each built with the activity, tab or data it needs. Coroutine bodies meant for a
 * launch pair with error handlers such as onRegisterSnDeviceError. The (Boolean) callbacks report
 * a network step's outcome back to the screen.
 */
package com.zenlator.cgms.activity

import com.zenlator.cgms.R
import com.zenlator.cgms.android14.liveEventBus.MyLiveEventBus
import com.zenlator.cgms.entity.ShareUserEntity
import com.zenlator.cgms.manager.ChartManager
import com.zenlator.cgms.manager.TransmitterManager
import com.zenlator.cgms.manager.UserInfoManager
import com.zenlator.cgms.util.HttpUtils
import com.zenlator.cgms.util.MMKVUtil
import com.zenlator.cgms.util.ScanUtils
import com.zenlator.cgms.util.ToastUtil
import com.zenlator.cgms.util.permission.PermissionListener
import com.zenlator.cgms.widget.MainViewPager
import com.kongzue.dialog.v3.WaitDialog
import kotlinx.coroutines.CoroutineScope

fun onCreateCoroutine(): suspend CoroutineScope.() -> Unit = {
    TransmitterManager.instance().defaultModel?.let {
        TransmitterManager.instance().updateModel(it)
        ChartManager.instance().onUpdate?.invoke()
    }
}

/** A share user left from an earlier visit is cleared: the screen starts on the account's own data. */
fun resetRecordCoroutine(): suspend CoroutineScope.() -> Unit = { UserInfoManager.shareUserEntity = null }

/**
 * Restoring after recreation runs the same steps as a first create.
 */
fun restoreInstanceCoroutine() = onCreateCoroutine()

/**
 * Only success is recorded; a failed registration leaves the stored flag untouched.
 */
fun registerDeviceCallback(): (Boolean) -> Unit = { registered ->
    if (registered) MMKVUtil.encode("not_register", false)
}

/**
 * callback(true) runs only after the post has returned. An HTTP error throws past it, and the
 * error handler from onRegisterSnDeviceError reports false instead.
 */
fun onRegisterSnDeviceBlock(dataJ: String, callback: (Boolean) -> Unit): suspend CoroutineScope.() -> Unit = {
    HttpUtils.post("device/register", dataJ)
    callback(true)
}

fun onRegisterSnDeviceError(callback: (Boolean) -> Unit): (Throwable) -> Unit = { callback(false) }

/**
 * Switches without animation; MainViewPager ignores swipes, so calls like this are how pages
 * change.
 */
fun hasConfirmCallback(activity: MainActivity, tab: Int): () -> Unit = {
    activity.findViewById<MainViewPager>(R.id.viewpager).setCurrentItem(tab, false)
}

/**
 * The wait dialog is closed and any failure is shown first. Only a successful download is then
 * broadcast on the "share" key, and since MyLiveEventBus delivers on the main looper later,
 * subscribers see it after the dialog is gone.
 */
fun initConfigDownloadCallback(share: ShareUserEntity?, activity: MainActivity): (Boolean) -> Unit = { success ->
    processShareDownloadCallback(share, activity)(success)
    if (success) share?.let { MyLiveEventBus.get("share", ShareUserEntity::class.java).post(it) }
}

fun processShareDownloadCallback(share: ShareUserEntity?, activity: MainActivity): (Boolean) -> Unit = { success ->
    WaitDialog.dismiss()
    if (!success) ToastUtil.show(activity.getString(R.string.download_fail))
}

/**
 * onPermissionClick is what BaseActivity.checkMyPermission calls once every permission in perms is
 * granted; here it starts a scan.
 */
fun checkPermissionCallback(perms: Array<String>) = object : PermissionListener(perms) {
    override fun onPermissionClick() = ScanUtils.startScan(true)
}

/** Below Android S a scan finds nothing while location is off. */
fun checkPermissionListener(perms: Array<String>, activity: MainActivity) = object : PermissionListener(perms) {
    override fun onPermissionClick() {
        // enableLocation opens the settings only below Android S, so on newer systems this call
        // shows nothing.
        if (activity.isLocationEnabled) ScanUtils.startScan(true) else activity.enableLocation()
    }
}

fun ignoreBatteryCallback(activity: MainActivity): () -> Unit = { activity.ignoreBatteryOptimization(activity) }
