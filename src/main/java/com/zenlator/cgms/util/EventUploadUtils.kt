/*
 * Downloads the shared data for a user into shareData. On success the list is replaced before
 * callback(true); on any failure the old list stays and callback(false) runs.
 */
package com.zenlator.cgms.util

import com.google.gson.JsonObject
import com.rxlife.coroutine.RxLifeScope

object EventUploadUtils {
    var shareData: List<JsonObject> = emptyList()

    fun downloadAllData(userId: String?, callback: (Boolean) -> Unit) {
        RxLifeScope().launch({
            shareData = HttpUtils.get("share/data?userId=$userId", JsonObject::class.java).records
            callback(true)
        }, { callback(false) })
    }
}
