/*
 * Sets up the process-wide stores before any screen runs: MMKV and both context holders get the
 * application, and the ObjectBox store is built once and kept in the companion.
 */
package com.zenlator.cgms

import android.app.Application
import com.blankj.utilcode.util.Utils
import com.tencent.mmkv.MMKV
import com.zenlator.cgms.entity.objectbox.MyObjectBox
import com.zenlator.cgms.util.ContextUtils
import io.objectbox.BoxStore

class CgmsApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        MMKV.initialize(this)
        Utils.init(this)
        ContextUtils.init(this)
        // boxStore is lateinit, so any box access before onCreate throws; TransmitterManager.box
        // reads it.
        boxStore = MyObjectBox.builder().androidContext(this).build()
    }

    companion object {
        lateinit var boxStore: BoxStore
    }
}
