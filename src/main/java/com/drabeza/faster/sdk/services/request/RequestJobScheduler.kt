/*
 * Schedules periodic background requests, using JobScheduler on Lollipop and later and a repeating
 * AlarmManager broadcast to RequestAlarmReceiver on older releases. schedule picks the path by SDK
 * level, while unscheduleAlarm cancels only the alarm path and relies on getPendingIntent
 * rebuilding an equal PendingIntent.
 */
package com.drabeza.faster.sdk.services.request

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock

import com.drabeza.faster.sdk.extensions.checkPermission
import com.drabeza.faster.sdk.util.Log

internal object RequestJobScheduler {

    private const val JOB_ID = 1024
    /**
     * 30,000 × 60 = 1,800,000 ms, thirty minutes, used when the job path gets a null period.
     */
    private const val DEFAULT_PERIOD_MILLIS = 30_000L * 60L

    private fun getPendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, RequestAlarmReceiver::class.java)
        // The same target and request code on every call lets cancel in unscheduleAlarm match the
        // PendingIntent registered by scheduleAlarm.
        return PendingIntent.getBroadcast(context, 133, intent, 0)
    }

    private fun scheduleAlarm(context: Context, periodInMillis: Long?) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // First fires one hour from now (60,000 × 60 ms), then about every periodInMillis, or
        // every hour when that is null; being inexact, the system may batch firings.
        alarmManager.setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + 60_000 * 60,
            periodInMillis ?: 60_000L * 60L,
            getPendingIntent(context)
        )
    }

    @SuppressLint("MissingPermission")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun scheduleJob(context: Context, periodInMillis: Long?) {
        try {
            val componentName = ComponentName(context, RequestJobService::class.java)
            // A fixed JOB_ID means scheduling again replaces the existing job instead of adding a
            // second one.
            JobInfo.Builder(JOB_ID, componentName)
                .apply {
                    // Keep the job across reboots only when allowed to
                    if (context.checkPermission(Manifest.permission.RECEIVE_BOOT_COMPLETED)) {
                        setPersisted(true)
                    }
                }
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(periodInMillis ?: DEFAULT_PERIOD_MILLIS)
                .build().also {
                    val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                    jobScheduler.schedule(it)
                }
        } catch (e: Exception) {
            // Any failure while building or scheduling is only logged, so schedule returns
            // normally with no job in place.
            Log.error("Request Job Schedule failed to start", e)
        }
    }

    fun schedule(context: Context, periodInMillis: Long?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scheduleJob(context, periodInMillis)
        } else {
            scheduleAlarm(context, periodInMillis)
        }
    }

    fun unscheduleAlarm(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(getPendingIntent(context))
    }

}
