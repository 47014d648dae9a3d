/*
 * Shows AlertDialogs on the UI thread from any thread; the suspending form resumes its caller with
 * the pressed button, the others return at once.
 */
package pellevan.saykit.storage

import android.app.Activity
import android.app.AlertDialog
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** The SDK's dialogs on the game's Activity; titles, messages and buttons are string ids. */
class Dialogs(private val activity: Activity) {
    /** Waits for the player's button. */
    suspend fun showDialog(title: Int, message: Int, positive: Int, negative: Int): DialogResult =
        suspendCancellableCoroutine { answer ->
            activity.runOnUiThread {
                builder(title, message)
                    .setPositiveButton(positive) { _, _ -> answer.resume(DialogResult.Positive) }
                    .setNegativeButton(negative) { _, _ -> answer.resume(DialogResult.Negative) }
                    .show()
            }
        }

    /**
     * Same as showMessage: it does not wait for the button.
     */
    fun showDialog(title: Int, message: Int, action: Int) = showMessage(title, message, action)

    fun showMessage(title: Int, message: Int, action: Int) {
        activity.runOnUiThread { builder(title, message).setPositiveButton(action, null).show() }
    }

    /**
     * Not cancelable, so back or a touch outside can't close a dialog without a button and leave
     * its caller suspended.
     */
    private fun builder(title: Int, message: Int) =
        AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
}
