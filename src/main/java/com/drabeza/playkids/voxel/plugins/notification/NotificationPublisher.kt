/*
 * Posts the notification carried in an alarm's broadcast extras; the receiver keeps no state
 * between broadcasts.
 */
package com.drabeza.playkids.voxel.plugins.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the alarm that [NotificationPlugin] schedules and posts its notification under its id.
 */
class NotificationPublisher : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        @Suppress("DEPRECATION")
        val notification = intent.getParcelableExtra<Notification>("notification") ?: return
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A missing id falls back to 0, and posting again under an existing id replaces that
        // notification.
        notificationManager.notify(intent.getIntExtra("notification-id", 0), notification)
    }
}
