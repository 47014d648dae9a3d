package pellevan.saykit.storage

import android.content.Context
import android.util.Log
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import pellevan.saykit.feature.analytics.database.AnalyticsDatabase
import pellevan.saykit.stubs.CrashReporter

interface EventStorage

interface AnalyticsServices {
    val logger: Logger
    val metrics: Metrics
    val errorReporter: CrashReporter
    /** Completed by the SDK's start; the storage waits for it before its first write. */
    val starter: Deferred<Unit>
    val coroutineContexts: CoroutineContexts
    val networkInfo: NetworkInfo
    val currentDuration: CurrentDuration
}

class ServiceContainer(context: Context) : AnalyticsServices {
    override val logger = Logger()
    override val metrics = Metrics(logger)
    override val errorReporter = CrashReporter()
    override val starter = CompletableDeferred<Unit>()
    override val coroutineContexts = CoroutineContexts()
    override val networkInfo = NetworkInfo()
    override val currentDuration = CurrentDuration()
    val analyticsDatabase = lazy { AnalyticsDatabase(context) }
}

class Logger(private val tag: String = "SayKit") {
    fun debug(message: String) {
        Log.d(tag, message)
    }

    fun warning(message: String) {
        Log.w(tag, message)
    }

    fun error(message: String, throwable: Throwable) {
        Log.e(tag, message, throwable)
    }

    fun logDebug(tag: String, method: String, message: String?) = debug("[$tag][$method] ${message.orEmpty()}")

    fun logWarning(tag: String, method: String, message: String) = warning("[$tag][$method] $message")
}

class Metrics(private val logger: Logger) {
    fun trackEvent(name: String, details: String?, errorMessage: String?) =
        logger.debug("[Metrics] $name details=$details error=$errorMessage")
}

class CoroutineContexts {
    val io = lazy { Dispatchers.IO }
    /** One worker at a time: the billing flags and calls are serialised on it. */
    val workerContext = Dispatchers.IO.limitedParallelism(1)
    val backgroundDispatcher = Dispatchers.Default
}

class NetworkInfo {
    /** The bytes stored and sent for a payload; null when there is nothing to send. */
    fun encode(payload: String): ByteArray? = payload.takeIf { it.isNotBlank() }?.encodeToByteArray()
}

class CurrentDuration {
    /** Now, as the time since the epoch. */
    val value: Duration get() = System.currentTimeMillis().milliseconds
}
