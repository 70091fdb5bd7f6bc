package com.zenlator.cgms.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.rxlife.coroutine.RxLifeScope
import com.zenlator.cgms.entity.UserEntity
import com.zenlator.cgms.util.HttpUtils

class SettingsViewModel : ViewModel() {
    val meData = MutableLiveData<UserEntity>()

    fun me() {
        RxLifeScope().launch {
            HttpUtils.get("user/me", UserEntity::class.java).records.firstOrNull()?.let { meData.value = it }
        }
    }
}
