/*
 * Stores the signed-in user's details in MMKV, pulls health data and the device list from the
 * server, and holds the share-user state shared by all screens. Network results land in MMKV or
 * the transmitter box rather than being returned.
 */
package com.zenlator.cgms.manager

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.rxLifeScope
import com.google.gson.Gson
import com.rxlife.coroutine.RxLifeScope
import com.tencent.mmkv.MMKV
import com.zenlator.cgms.entity.ShareUserEntity
import com.zenlator.cgms.entity.objectbox.TransmitterEntity
import com.zenlator.cgms.entity.objectbox.user.UserHealthEntity
import com.zenlator.cgms.util.HttpUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UserInfoManager private constructor() {

    fun setMobile(mobile: String) = MMKV.defaultMMKV().encode("mobile_num", mobile)

    fun saveUserName(name: String?, surname: String?, middleName: String?, givenName: String?) {
        val mmkv = MMKV.defaultMMKV()
        mmkv.encode("name", name)
        mmkv.encode("surname", surname)
        mmkv.encode("middle_name", middleName)
        mmkv.encode("given_name", givenName)
    }

    fun getUserHealth() {
        RxLifeScope().launch {
            // Only the first record is kept; an empty list leaves the stored health as it was.
            HttpUtils.get("user/health", UserHealthEntity::class.java).records.firstOrNull()?.let { updateHealth(it) }
        }
    }

    /**
     * Stored as one JSON string under user_health.
     */
    fun updateHealth(entity: UserHealthEntity) = MMKV.defaultMMKV().encode("user_health", Gson().toJson(entity))

    fun getDeviceList(owner: LifecycleOwner) {
        // Runs on the owner's lifecycle scope, so it stops if the owner is destroyed first.
        owner.rxLifeScope.launch {
            val devices = HttpUtils.get("device/list", TransmitterEntity::class.java).records
            // Zeroing each id makes ObjectBox insert the rows with fresh local ids instead of
            // using the server's values as keys.
            devices.forEach { it.id = 0 }
            withContext(Dispatchers.IO) { TransmitterManager.box().put(devices) }
        }
    }

    /**
     * Only the token, the mobile and the share user are cleared; names and health data stay
     * stored.
     */
    fun onUserExit() {
        MMKV.defaultMMKV().removeValueForKey("token")
        MMKV.defaultMMKV().removeValueForKey("mobile_num")
        shareUserEntity = null
    }

    companion object {
        private val instance = UserInfoManager()

        /**
         * Shared across screens; resetRecordCoroutine and onUserExit set it back to null.
         */
        var shareUserEntity: ShareUserEntity? = null
        var listUser: MutableList<ShareUserEntity>? = null

        fun instance() = instance
    }
}
