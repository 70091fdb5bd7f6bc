package com.zenlator.cgms.util

import android.content.Context

object ContextUtils {
    lateinit var context: Context

    fun init(context: Context) {
        this.context = context.applicationContext
    }
}
