/*
 * Throttles repeated resumes with a one-second window kept in a static field.
 */
package com.zenlator.cgms.util

import android.os.SystemClock

object ClickUtils {
    private var lastResume: Long? = null

    /** False when called again within a second of the last accepted call. */
    fun isNotResume(): Boolean {
        val now = SystemClock.elapsedRealtime()
        // Example: with a call accepted at 5000 ms, a call at 5999 is rejected and does not move
        // the window, and 6000 is accepted. A clock that went backwards gives a negative gap and
        // is accepted.
        if (lastResume?.let { now - it in 0 until 1000 } == true) return false
        lastResume = now
        return true
    }
}
