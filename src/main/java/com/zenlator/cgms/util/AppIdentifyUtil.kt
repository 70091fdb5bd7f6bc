/*
 * Exposes the app's display name as brandName, read from the installed package on each access.
 */
package com.zenlator.cgms.util

import com.blankj.utilcode.util.AppUtils

class AppIdentifyUtil private constructor() {
    val brandName: String
        get() = AppUtils.getAppName()

    companion object {
        private val instance = AppIdentifyUtil()

        fun instance() = instance
    }
}
