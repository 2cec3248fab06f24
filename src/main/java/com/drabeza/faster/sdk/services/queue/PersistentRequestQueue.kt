/*
 * Queues requests in SQLite through `RequestQueueDbService`, ordered by priority and age. On
 * construction it moves any requests stored as a JSON list in internal storage into the database,
 * and keeps in storage only those whose insert failed. All public methods are synchronized on the
 * instance, so the size check, the trim and the insert in `add` run as one step with respect to
 * other calls here. `get` only peeks at the row; the caller removes it with `remove` once it has
 * been handled.
 */
package com.drabeza.faster.sdk.services.queue

import com.drabeza.faster.sdk.analytics.model.requests.Request
import com.drabeza.faster.sdk.services.storage.StorageService
import com.drabeza.faster.sdk.services.storage.StorageType
import com.drabeza.faster.sdk.util.Log
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

internal class PersistentRequestQueue(
    private val storage: StorageService,
    moshi: Moshi,
    private val requestQueueDbService: RequestQueueDbService
) {
    companion object {
        /**
         * `add` trims only when the size is above this value, so the table settles at one more
         * than it: at 16384 rows an add makes 16385, and the next add evicts one row and inserts
         * one.
         */
        const val MAX_QUEUE_SIZE = 16 * 1024
        const val NAME = "faster_persistent_queue"
    }

    private val requestListJsonAdapter: JsonAdapter<List<Request>> = moshi.adapter(
        Types.newParameterizedType(List::class.java, Request::class.java)
    )

    init {
        migrateOldPersistentRequestQueueToDatabase()
        Log.config("Service loaded: Persistent Queue")
    }

    private fun migrateOldPersistentRequestQueueToDatabase() {
        val oldQueue = storage.take(StorageType.INTERNAL).get(NAME)
        if (oldQueue != null) {
            try {
                val notPersisted = mutableListOf<Request>()
                requestListJsonAdapter.fromJson(oldQueue).orEmpty().forEach { request ->
                    if (requestQueueDbService.queueAdd(request) == -1L) {
                        notPersisted.add(request)
                    }
                }
                // This overwrites the stored list with only the failed requests. When every
                // request moved, an empty JSON list is stored and later starts insert nothing.
                storage.take(StorageType.INTERNAL)
                    .put(NAME, requestListJsonAdapter.toJson(notPersisted))
            } catch (e: Exception) {
                // On a parse or write failure the stored value is left as it was, so the next
                // construction tries again.
                Log.error("Failed to read persisted requests from internal storage: $oldQueue", e)
            }
        }
    }

    @Synchronized
    fun add(request: Request) {
        if (size() > MAX_QUEUE_SIZE) {
            requestQueueDbService.removeQueueLast()
        }
        requestQueueDbService.queueAdd(request)
    }

    @Synchronized
    fun get(): RequestRow? = this.requestQueueDbService.queuePeek()

    @Synchronized
    fun remove(requestRow: RequestRow) = this.requestQueueDbService.remove(requestRow.id)

    @Synchronized
    fun size() = this.requestQueueDbService.queueSize()
}
