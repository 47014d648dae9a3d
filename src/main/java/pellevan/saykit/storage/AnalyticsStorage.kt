/*
 * Stores analytics event payloads as database rows and reads them back. Until init completes,
 * addEvent only queues payloads in memory. init waits for the starter, runs the DAO's pending
 * setup on the IO context, then replays the queue through addEvent. removeEvents deletes rows by
 * id and reports the outcome as a Boolean. fetchEventsIndividually loads events one id at a time
 * and falls back to readEventBody, which assembles the body from chunks, when a row's body is too
 * large for one read.
 */
package pellevan.saykit.storage

import android.database.sqlite.SQLiteBlobTooBigException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.withContext
import okio.Buffer
import pellevan.saykit.feature.analytics.database.EventEntity
import pellevan.shared.util.throwIfCancel

class AnalyticsStorage(
    private val services: ServiceContainer
) : EventStorage, AnalyticsServices by services {
    /**
     * Set only after initPending has finished; addEvent reads it to choose between queueing and
     * writing.
     */
    private val initialized = AtomicBoolean(false)
    /**
     * Holds raw payloads that arrive before init; init drains it with poll.
     */
    private val pendingEvents = ConcurrentLinkedQueue<String>()
    /**
     * Resolved once at construction and shared by every method below.
     */
    private val eventsDao = services.analyticsDatabase.value.eventsDao()

    /**
     * Reports one failure four ways, in this order: the logger, an "sk_exception" metrics event,
     * the crash log and exception recording.
     */
    private fun logError(message: String, exception: Throwable) {
        logger.error(message, exception)
        metrics.trackEvent("sk_exception", details = message, errorMessage = exception.message)
        errorReporter.crashLogger.log(message)
        errorReporter.recordException(exception)
    }

    suspend fun init() {
        logger.debug("[AnalyticsStorage][init]")
        // Later calls return here once a previous init has completed.
        if (initialized.get()) return
        // The database is not touched until the starter has completed.
        starter.await()
        withContext(coroutineContexts.io.value) {
            eventsDao.initPending()
        }
        // Set before the replay, so addEvent writes the replayed items instead of queueing them
        // again.
        initialized.set(true)
        // Events queued before init are written in arrival order, each taken off the queue as it
        // is written, so one queued during the replay is written too.
        generateSequence { pendingEvents.poll() }.forEach { item ->
            addEvent(item)
        }
    }

    suspend fun addEvent(item: String) {
        logger.debug("[AnalyticsStorage][addEvent] payload=$item]")
        // Before init, the raw payload is queued and nothing is encoded or written.
        if (!initialized.get()) {
            pendingEvents.add(item)
            return
        }
        // A null result from encode drops the event with a warning; it is not queued for retry.
        // The created time is taken in milliseconds when the event is written.
        val entity = networkInfo.encode(item)?.let { body ->
            EventEntity(
                body = body,
                created = currentDuration.value.inWholeMilliseconds
            )
        }
        if (entity != null) {
            // Only the insert runs on the IO context; encoding runs on the caller's context.
            withContext(coroutineContexts.io.value) {
                eventsDao.insertEvent(entity)
            }
        } else {
            logger.warning("[AnalyticsStorage][addEvent] Can't create entity for event=$item")
        }
    }

    suspend fun removeEvents(ids: List<Int>): Boolean {
        // An empty list gives false without a database call, the same value a failed delete gives.
        if (ids.isEmpty()) {
            logger.debug("[AnalyticsStorage][removeEvents] No events to remove")
            return false
        }
        return try {
            withContext(coroutineContexts.io.value) {
                eventsDao.deleteEvents(ids)
                true
            }
        } catch (e: Throwable) {
            // Cancellation propagates; any other error is logged and recorded, and false is
            // returned.
            e.throwIfCancel()
            logger.error("[AnalyticsStorage][removeEvents] Can't remove events", e)
            errorReporter.crashLogger.log("[AnalyticsStorage][removeEvents] Can't remove events")
            errorReporter.recordException(e)
            false
        }
    }

    suspend fun fetchEventsIndividually(
        count: Int,
        excludeIds: List<Int>
    ): List<EventEntity> {
        // These DAO reads run on the caller's context, unlike the insert and delete above.
        val eventIdsToFetch: List<Int> = try {
            logger.debug("[AnalyticsStorage] Fallback: Fetching event IDs. Count=$count, ExcludedIds=${excludeIds.joinToString(",")}")
            // For example, count=50 with excludeIds [3, 7] asks for up to 50 of the latest ids
            // other than 3 and 7.
            if (excludeIds.isEmpty()) {
                eventsDao.getLatestEventIds(limit = count)
            } else {
                eventsDao.getLatestEventIdsWithExclusions(
                    limit = count,
                    excludeIds = excludeIds
                )
            }
        } catch (e: Throwable) {
            e.throwIfCancel()
            logError(
                "[AnalyticsStorage][fetchEventsIndividually] Fallback: Error fetching event IDs. Count=$count, ExcludedIdsCount=${excludeIds.size}",
                e
            )
            // A failure to read ids gives an empty list, the same result as having no events.
            return emptyList()
        }

        if (eventIdsToFetch.isEmpty()) {
            logger.debug("[AnalyticsStorage][fetchEventsIndividually] Fallback: No event IDs found or fetched to process individually.")
            return emptyList()
        }

        val eventBodies = mutableListOf<EventEntity>()
        logger.debug("[AnalyticsStorage] Fallback: Fetching ${eventIdsToFetch.size} events individually.")

        for (eventId in eventIdsToFetch) {
            // Cancellation is rethrown, any other error ends up in the result
            var result: Result<EventEntity?> = try {
                Result.success(eventsDao.getEventById(id = eventId))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
            val exception = result.exceptionOrNull()
            // Only SQLiteBlobTooBigException triggers the chunked read; any other failure goes
            // straight to onFailure.
            if (exception is SQLiteBlobTooBigException) {
                logError(
                    "[AnalyticsStorage][fetchEventsIndividually] Fallback: Event has a too big body ID=$eventId. Switching to read it in chunks.",
                    exception
                )
                result = try {
                    Result.success(readEventBody(id = eventId))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    Result.failure(e)
                }
            }
            result.onSuccess {
                if (it != null) {
                    eventBodies.add(it)
                } else {
                    logger.warning("[AnalyticsStorage][fetchEventsIndividually] Fallback: Event with ID $eventId not found.")
                }
            }.onFailure { failure ->
                logError(
                    "[AnalyticsStorage][fetchEventsIndividually] Fallback: Error while fetch event with ID=$eventId. Skipping for now",
                    failure
                )
                // Only the failed event is skipped; the others are still returned.
            }
        }

        return eventBodies
    }

    private suspend fun readEventBody(id: Int): EventEntity? {
        logger.debug("[AnalyticsStorage] Fallback: Reading too big event. ID=$id")

        val chunkSize = 1024L * 1024L
        // No row for the id gives null, which the caller logs as not found.
        val noBodyEvent = eventsDao.getNoBodyEvent(id) ?: return null

        // Reads the body in chunks of at most chunkSize bytes, positions start at 1
        val buffer = Buffer()
        val dataSize = eventsDao.getEventBodySize(id = id)
        var position = 1L
        while (position <= dataSize) {
            // The last chunk is trimmed to the remaining bytes. For example, with dataSize 2621440
            // the chunks are 1048576, 1048576 and 524288, and position goes 1, 1048577, 2097153,
            // then 2621441, which ends the loop.
            val currentChunkSize = chunkSize.coerceAtMost(dataSize - position + 1L)
            val chunk = eventsDao.getEventBodyChunk(id, position, currentChunkSize)
            buffer.write(chunk)
            // Advances by the byte count the DAO returned, not by the requested size.
            position += chunk.size
        }

        // The id and created time come from the body-less row; only the body comes from the
        // chunks.
        return EventEntity(
            body = buffer.readByteArray(),
            created = noBodyEvent.created,
            id = noBodyEvent.id
        )
    }
}
