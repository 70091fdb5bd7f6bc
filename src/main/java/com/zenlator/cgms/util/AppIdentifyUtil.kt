package com.zenlator.cgms.util

import com.blankj.utilcode.util.AppUtils

/** Tells the push service which brand of the app a client id belongs to. */
class AppIdentifyUtil private constructor() {
    val brandName: String
        get() = AppUtils.getAppName()

    companion object {
        private val instance = AppIdentifyUtil()

        fun instance() = instance
    }
}
