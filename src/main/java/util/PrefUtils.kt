package util

import com.tencent.mmkv.MMKV

/** Reads of the app's default MMKV store, and the text join the web views use. */
object PrefUtils {

    fun getString(key: String, def: String): String = MMKV.defaultMMKV().decodeString(key, def) ?: def

    /** a + b, with a missing a written as "null". */
    fun concat(a: String?, b: String): String = a + b
}
