/*
 * Checks the server for a newer app build and for firmware updates of the default transmitter.
 * Each check launches on its own fresh scope, so it is not tied to any screen's lifecycle.
 */
package com.zenlator.cgms.manager

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.blankj.utilcode.util.AppUtils
import com.google.gson.JsonObject
import com.rxlife.coroutine.RxLifeScope
import com.zenlator.cgms.R
import com.zenlator.cgms.dialog.ConfirmDialog
import com.zenlator.cgms.util.ContextUtils
import com.zenlator.cgms.util.HttpUtils
import com.zenlator.cgms.util.ToastUtil

class AppUpdateManager private constructor() {

    fun checkUpdateApp(activity: Activity) {
        RxLifeScope().launch {
            // An empty version list ends the check quietly.
            val version = HttpUtils.get("app/version", JsonObject::class.java).records.firstOrNull() ?: return@launch
            // Only a strictly larger versionCode prompts the user; an equal one counts as up to
            // date.
            if (version.get("versionCode").asLong > AppUtils.getAppVersionCode()) {
                ConfirmDialog.show(activity, activity.getString(R.string.new_version), "") {
                    // The url is handed to whichever installed app can view it.
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(version.get("url").asString)))
                }
            }
        }
    }

    fun checkOTAVersion() {
        // With no stored transmitter, or one without deviceSn, the request is skipped.
        val deviceSn = TransmitterManager.instance().defaultModel?.entity?.deviceSn ?: return
        RxLifeScope().launch {
            // Any record at all counts as an available update; its content is not read.
            if (HttpUtils.get("device/ota?deviceSn=$deviceSn", JsonObject::class.java).records.isNotEmpty()) {
                ToastUtil.show(ContextUtils.context.getString(R.string.ota_available))
            }
        }
    }

    companion object {
        private val instance = AppUpdateManager()

        fun instance() = instance
    }
}
