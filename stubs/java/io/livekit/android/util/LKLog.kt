/*
 * Stand-in for the LiveKit Android SDK's logger, writing to android.util.Log.
 */
package io.livekit.android.util

import android.util.Log

object LKLog {
    fun w(message: () -> String) {
        Log.w("LiveKit", message())
    }

    fun w(t: Throwable, message: () -> String) {
        Log.w("LiveKit", message(), t)
    }
}
