// Stand-in for the crash-report service, which can't be had here: it writes what it is handed to
// the Android log and sends nothing.
package pellevan.saykit.stubs

import android.util.Log

class CrashReporter {
    val crashLogger = CrashLogger()

    fun recordException(e: Throwable) {
        Log.e(TAG, "Recorded exception", e)
    }

    class CrashLogger {
        fun log(message: String) {
            Log.i(TAG, message)
        }
    }

    private companion object {
        const val TAG = "CrashReporter"
    }
}
