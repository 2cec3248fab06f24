package com.drabeza.faster.sdk.services.queue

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
        storage.put(StorageType.INTERNAL, PersistentRequestQueue.NAME, listAdapter.toJson(oldQueue))

        val queue = PersistentRequestQueue(storage, moshi, RequestQueueDbService.getInstance(context, moshi))
        assertEquals("[]", storage.get(StorageType.INTERNAL, PersistentRequestQueue.NAME))
        queue.add(request("new-high", RequestPriority.HIGH, 2_000))
        queue.add(request("essential", RequestPriority.ESSENTIAL, 9_000))

        val drained = drainQueue()
        assertEquals(listOf("essential", "new-high", "old-high", "old-low"), drained.map { it.path })
        assertEquals(mapOf("path" to "old-low"), drained.last().body)
        assertEquals(Date(1_000), drained.last().createdAt)
    }
}
