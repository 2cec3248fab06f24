/*
 * Runs a RequestAsyncTask for every intent this service handles. Once the task reports SUCCESS, it
 * cancels the repeating alarm through RequestJobScheduler and stops the service; on any other
 * state the alarm stays in place.
 */
package com.drabeza.faster.sdk.services.request

import android.app.IntentService
import android.content.Intent

import com.drabeza.faster.sdk.analytics.worker.request.ExecutionState
import com.drabeza.faster.sdk.analytics.worker.request.RequestAsyncTask
import com.drabeza.faster.sdk.util.Log

internal class RequestIntentService : IntentService(NAME) {

    companion object {
        const val NAME = "faster_request_intent_service"
    }

    override fun onHandleIntent(intent: Intent?) {
        RequestAsyncTask(this).apply {
            onFinish { executionState ->
                if (executionState == ExecutionState.SUCCESS) {
                    Log.debug("Alarm Manager: Unscheduled job")
                    RequestJobScheduler.unscheduleAlarm(this@RequestIntentService)
                    stopSelf()
                }
            }
        }.execute()
    }
}
