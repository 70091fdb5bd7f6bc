/*
 * ViewModels for the settings and user screens. Each call launches its own request and publishes
 * the parsed result through LiveData, so screens observe rather than wait.
 */
package com.zenlator.cgms.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.rxlife.coroutine.RxLifeScope
import com.zenlator.cgms.entity.RecordsEntity
import com.zenlator.cgms.entity.UserEntity
import com.zenlator.cgms.entity.objectbox.user.UserHealthEntity
import com.zenlator.cgms.util.HttpUtils

class SettingsViewModel : ViewModel() {
    val meData = MutableLiveData<UserEntity>()

    fun me() {
        RxLifeScope().launch {
            // Only the first record is published; an empty reply leaves meData unchanged.
            HttpUtils.get("user/me", UserEntity::class.java).records.firstOrNull()?.let { meData.value = it }
        }
    }
}

class UserViewModel : ViewModel() {
    val healthData = MutableLiveData<RecordsEntity<UserHealthEntity>>()
    /**
     * Filled from the same user/health endpoint as healthData, but kept apart so each observer
     * sees only its own request.
     */
    val mUserBg = MutableLiveData<RecordsEntity<UserHealthEntity>>()

    fun getUserHealth() = load(healthData)

    fun getUserBgSetting() = load(mUserBg)

    private fun load(data: MutableLiveData<RecordsEntity<UserHealthEntity>>) {
        // The whole wrapper is published, empty records included.
        RxLifeScope().launch { data.value = HttpUtils.get("user/health", UserHealthEntity::class.java) }
    }

    fun postCid(json: String) {
        RxLifeScope().launch { HttpUtils.post("push/cid", json) }
    }

    fun updateUserBgSetting(id: String?, json: String) {
        // With no id there is no stored setting yet, so it is created with POST; otherwise PUT
        // updates it.
        RxLifeScope().launch { if (id == null) HttpUtils.post("user/health", json) else HttpUtils.put("user/health", json) }
    }
}
