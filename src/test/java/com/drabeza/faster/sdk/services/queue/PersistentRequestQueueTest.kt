/*
 * Checks that constructing PersistentRequestQueue moves a queue stored as one JSON list under its
 * NAME into the SQLite request database and leaves "[]" in its place. It also checks that requests
 * then leave by priority first and creation time second, whether migrated or new. The test then
 * breaks the table under the queue to show that a failed removal returns false and that later adds
 * go into a fresh, empty database.
 */
package com.drabeza.faster.sdk.services.queue

import android.database.sqlite.SQLiteDatabase
import com.drabeza.faster.sdk.analytics.model.requests.HttpMethod
import com.drabeza.faster.sdk.analytics.model.requests.Request
import com.drabeza.faster.sdk.analytics.model.requests.RequestPriority
import com.drabeza.faster.sdk.analytics.service.AnalyticsService
import com.drabeza.faster.sdk.services.storage.StorageService
import com.drabeza.faster.sdk.services.storage.StorageType
import com.drabeza.playkids.drainQueue
import com.squareup.moshi.Types
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PersistentRequestQueueTest {

    @Test
    fun oldJsonQueueMigratesAndRequestsLeaveByPriorityThenAge() {
        val context = RuntimeEnvironment.getApplication()
        val moshi = AnalyticsService.moshi
        val storage = StorageService.getInstance(context)
        fun request(path: String, priority: RequestPriority, createdAt: Long) =
            Request(HttpMethod.POST, path, mapOf("path" to path), priority, Date(createdAt))

        val oldQueue = listOf(request("old-low", RequestPriority.LOW, 1_000), request("old-high", RequestPriority.HIGH, 5_000))
        val listAdapter = moshi.adapter<List<Request>>(Types.newParameterizedType(List::class.java, Request::class.java))
        // This is the old format: the whole queue serialized as one JSON list in internal storage.
        storage.put(StorageType.INTERNAL, PersistentRequestQueue.NAME, listAdapter.toJson(oldQueue))

        val queue = PersistentRequestQueue(storage, moshi, RequestQueueDbService.getInstance(context, moshi))
        assertEquals("[]", storage.get(StorageType.INTERNAL, PersistentRequestQueue.NAME))
        queue.add(request("new-high", RequestPriority.HIGH, 2_000))
        queue.add(request("essential", RequestPriority.ESSENTIAL, 9_000))

        val drained = drainQueue()
        // Of the two HIGH requests, new-high (created at 2 000 ms) leaves before old-high (5 000
        // ms) even though old-high was stored first, so migrated rows sort like new ones.
        assertEquals(listOf("essential", "new-high", "old-high", "old-low"), drained.map { it.path })
        // Body and creation date survive the migration unchanged.
        assertEquals(mapOf("path" to "old-low"), drained.last().body)
        assertEquals(Date(1_000), drained.last().createdAt)

        // A failed write deletes the database, and the queue goes on in a new, empty one
        queue.add(request("lost", RequestPriority.LOW, 3_000))
        val row = queue.get()!!
        val path = RuntimeEnvironment.getApplication().getDatabasePath(RequestQueueDbHelper.DATABASE_NAME).path
        // Dropping the table directly, outside the queue, makes the queue's next write fail.
        SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE).use { it.execSQL("DROP TABLE request_queue") }
        assertFalse(queue.remove(row))
        queue.add(request("after", RequestPriority.LOW, 4_000))
        assertEquals(listOf("after"), drainQueue().map { it.path })
    }
}
