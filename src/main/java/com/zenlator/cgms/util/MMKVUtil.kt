/*
 * Boolean read and write on the default MMKV instance; a missing key reads as defaultValue.
 */
package com.zenlator.cgms.util

import com.tencent.mmkv.MMKV

object MMKVUtil {
    fun decodeBoolean(key: String, defaultValue: Boolean) = MMKV.defaultMMKV().decodeBool(key, defaultValue)

    fun encode(key: String, value: Boolean) = MMKV.defaultMMKV().encode(key, value)
}
