package com.drabeza.faster.sdk.services.request

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * The repeating alarm of [RequestJobScheduler]: each time it fires, the queue is sent once.
 */
internal class RequestAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        context.startService(Intent(context, RequestIntentService::class.java))
    }
}
