/*
 * Thin wrappers over android.util.Log at info, error and debug level, with fixed or given tags.
 */
package com.zenlator.cgms.util

import android.util.Log

object LogUtils {
    fun xLog(tag: String, msg: String) = Log.i(tag, msg)

    fun eAiDex(msg: String) = Log.e("AiDex", msg)

    fun data(msg: String) = Log.d("data", msg)
}
