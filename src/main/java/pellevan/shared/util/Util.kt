package pellevan.shared.util

import kotlinx.coroutines.CancellationException

const val emptyString = ""

/** Rethrows a coroutine cancellation; any other throwable is left to the caller. */
fun Throwable.throwIfCancel() {
    if (this is CancellationException) throw this
}
