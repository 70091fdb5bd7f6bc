// Stand-in for MMKV, whose native library loads on Android devices only: the same calls on SharedPreferences.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val prefs: SharedPreferences) {
    fun decodeString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)

    fun decodeBool(key: String, defaultValue: Boolean) = prefs.getBoolean(key, defaultValue)

    fun encode(key: String, value: String?) = prefs.edit().putString(key, value).commit()

    fun encode(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).commit()

    fun removeValueForKey(key: String) = prefs.edit().remove(key).commit()

    companion object {
        private lateinit var default: MMKV

        @JvmStatic
        fun initialize(context: Context) {
            default = MMKV(context.getSharedPreferences("mmkv", Context.MODE_PRIVATE))
        }

        // Before initialize, this throws UninitializedPropertyAccessException, where MMKV throws
        // IllegalStateException.
        @JvmStatic
        fun defaultMMKV() = default
    }
}
