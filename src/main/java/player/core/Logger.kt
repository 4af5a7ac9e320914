/*
 * Sends debug and error messages to Android's Log; error uses a default tag when none is given.
 */
package player.core

import android.util.Log

object Logger {
    private val DEFAULT_TAG = "Logger"

    fun debug(message: String, TAG: String) {
        Log.d(TAG, message)
    }

    fun error(message: String, TAG: String = DEFAULT_TAG) {
        Log.e(TAG, message)
    }
}
