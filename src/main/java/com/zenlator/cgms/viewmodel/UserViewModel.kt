package com.zenlator.cgms.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.rxlife.coroutine.RxLifeScope
import com.zenlator.cgms.entity.RecordsEntity
import com.zenlator.cgms.entity.objectbox.user.UserHealthEntity
import com.zenlator.cgms.util.HttpUtils

class UserViewModel : ViewModel() {
    val healthData = MutableLiveData<RecordsEntity<UserHealthEntity>>()
    val mUserBg = MutableLiveData<RecordsEntity<UserHealthEntity>>()

    fun getUserHealth() {
        RxLifeScope().launch { healthData.value = HttpUtils.get("user/health", UserHealthEntity::class.java) }
    }

    /** The glucose alert bounds are kept in the health record. */
    fun getUserBgSetting() {
        RxLifeScope().launch { mUserBg.value = HttpUtils.get("user/health", UserHealthEntity::class.java) }
    }

    fun postCid(json: String) {
        RxLifeScope().launch { HttpUtils.post("push/cid", json) }
    }

    /** Adds the record when it has no id yet, else changes it. */
    fun updateUserBgSetting(id: String?, json: String) {
        RxLifeScope().launch { if (id == null) HttpUtils.post("user/health", json) else HttpUtils.put("user/health", json) }
    }
}
