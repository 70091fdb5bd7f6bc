/*
 * Keeps the application context for code that has none. init must run first, as CgmsApplication
 * does, or reading context throws; ToastUtil builds on it.
 */
package com.zenlator.cgms.util

import android.content.Context
import android.widget.Toast

object ContextUtils {
    lateinit var context: Context

    fun init(context: Context) {
        // The application context outlives activities, so holding it statically keeps no screen
        // alive.
        this.context = context.applicationContext
    }
}

object ToastUtil {
    fun show(msg: String?) = Toast.makeText(ContextUtils.context, msg, Toast.LENGTH_SHORT).show()
}
