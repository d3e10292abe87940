/*
 * Writes messages at debug level under the fixed tag TimeTimer.
 */
package logger

import android.util.Log

/** Debug lines to Logcat. */
class Logger {
    companion object {
        fun d(message: String) {
            Log.d("TimeTimer", message)
        }
    }
}
