/*
 * Schedules local notifications for Unity. scheduleNotification builds a Notification and packs
 * it, with the identifier and deep link, into a broadcast Intent for NotificationPublisher. It
 * then sets an RTC_WAKEUP alarm whose PendingIntent uses the identifier as request code.
 * Rescheduling an identifier first cancels its earlier alarm, and removeNotification rebuilds the
 * same PendingIntent to cancel it. Results go back to Unity as messages: success carries the
 * identifier, and the error carries a NotificationError name.
 */
package com.drabeza.playkids.voxel.plugins.notification

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.drabeza.playkids.voxel.R
import com.drabeza.playkids.voxel.UnityPlayerActivity
import com.drabeza.playkids.voxel.plugins.UnityPlugin

object NotificationPlugin : UnityPlugin() {

    private val NOTIFICATION_COLOR: Int = Color.argb(255, 229, 133, 69)
    /**
     * Alternates wait and vibrate durations in milliseconds: wait 100, vibrate 250, wait 100,
     * vibrate 500.
     */
    private val vibrationPattern = longArrayOf(100, 250, 100, 500)
    private const val NOTIFICATION_CHANNEL = "crafty_lands_default"
    private const val HOME_URI = "craftylands://home"

    fun scheduleNotification(callbackObjectName: String,
                             callbackSuccessMethodName: String,
                             callbackErrorMethodName: String,
                             identifier: Int,
                             unixTimeDate: Long,
                             title: String,
                             text: String,
                             deepLink: String?) {
        // The input is in seconds and AlarmManager uses milliseconds, so 60 becomes 60000.
        val dateScheduled = unixTimeDate * 1000

        // check if notification time is in the past
        if (isNotificationTimeOnPast(dateScheduled)) {
            // The payload is the enum name, "notificationOnPast", and nothing is scheduled.
            UnityPlayerActivity.sendMessageToUnity(callbackObjectName, callbackErrorMethodName, NotificationError.notificationOnPast.toString())
            return
        }

        // cancel any notification already scheduled with the same identifier
        removeNotification(intArrayOf(identifier))

        // With no activity this returns without sending any callback to Unity, and the earlier
        // removal has also done nothing.
        val appContext = activity?.applicationContext ?: return

        // create notification builders and its channels
        createNotificationChannel(appContext)
        val notification = buildNotification(appContext, title, text, dateScheduled, deepLink)
        val pendingIntent = buildNotificationIntent(appContext, identifier, notification, deepLink).run {
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
            // request code, so the newest notification is the one delivered.
            val newFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
            return@run PendingIntent.getBroadcast(appContext, identifier, this, newFlags)
        }

        // Schedule notification
        appContext.getSystemService(Context.ALARM_SERVICE).run {
            this as AlarmManager
            this.set(AlarmManager.RTC_WAKEUP, dateScheduled, pendingIntent)
            // Success is reported right after the alarm is set, with the identifier as a string.
            UnityPlayerActivity.sendMessageToUnity(callbackObjectName, callbackSuccessMethodName, identifier.toString())
        }
    }

    private fun isNotificationTimeOnPast(dateScheduled: Long) : Boolean {
        // Both values are in milliseconds, and a time equal to now is not in the past.
        return dateScheduled < System.currentTimeMillis()
    }

    private fun createNotificationChannel(context: Context) {
        // Channels exist only from Android O. Registering the same channel id on every schedule
        // does not create duplicates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = context.getString(R.string.app_name)
            NotificationChannel(NOTIFICATION_CHANNEL, name, NotificationManager.IMPORTANCE_DEFAULT).apply {
                lightColor = NOTIFICATION_COLOR
                // Qualified because inside apply a bare vibrationPattern would refer to the
                // channel's own property.
                vibrationPattern = this@NotificationPlugin.vibrationPattern
            }.run {
                // Register the channel with the system
                val notificationManager: NotificationManager = context.getSystemService(NotificationManager::class.java)!!
                notificationManager.createNotificationChannel(this)
            }
        }
    }

    private fun buildNotification(context: Context,
                                  titleText: String,
                                  contentText: String,
                                  dateScheduled: Long,
                                  deeplink: String?): Notification {
        // A null or empty deep link falls back to HOME_URI.
        val targetUri = Uri.parse(if (deeplink.isNullOrEmpty()) HOME_URI else deeplink)
        val intentDeepLink = Intent(Intent.ACTION_VIEW, targetUri).apply {
            // SINGLE_TOP reuses the target activity when it is already on top instead of stacking
            // a new one.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP

        }

        // Every content intent uses request code 0. Notifications with the same target URI
        // therefore share one PendingIntent, while a different URI gives a separate one because
        // data is part of intent matching.
        val deeplinkIntent = PendingIntent.getActivity(context, 0, intentDeepLink,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT)


        // setWhen shows the scheduled time, not the build time, as the notification's timestamp.
        val builder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
            .setContentText(contentText)
            .setAutoCancel(true)
            .setVibrate(vibrationPattern)
            .setWhen(dateScheduled)
            .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.notification_large_icon))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.icon_notification)
            .setColor(NOTIFICATION_COLOR)
        } else {
            builder.setSmallIcon(R.drawable.icon_notification_colored)
        }

        builder.setContentIntent(deeplinkIntent)

        // This runs after the first icon block and overrides it. From Lollipop the color becomes
        // transparent, and below Lollipop icon_notification replaces icon_notification_colored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.icon_notification)
                .setColor(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) context.resources.getColor(android.R.color.transparent, context.theme) else context.resources.getColor(android.R.color.transparent))

        } else {
            builder.setSmallIcon(R.drawable.icon_notification)
        }

        // check if title was set
        if(titleText.isNotEmpty()) {
            // With an empty title only the content text is shown.
            builder.setContentTitle(titleText)
        }

        return builder.build()
    }

    /**
     * The alarm delivers this component intent to NotificationPublisher, carrying the identifier,
     * the prebuilt Notification as a Parcelable, and the deep link.
     */
    private fun buildNotificationIntent(context: Context, identifier: Int, notification: Notification, deeplink: String?) : Intent {
        return Intent(context, NotificationPublisher::class.java).apply {
            putExtra("notification-id", identifier)
            putExtra("notification", notification)
            // Only null falls back to HOME_URI here, so an empty deep link is passed through
            // unchanged.
            putExtra("deeplink_key", deeplink ?: HOME_URI)
        }
    }

    fun removeNotification(identifiers: IntArray) {
        val appContext = activity?.applicationContext ?: return
        for(identifier in identifiers) {
            // PendingIntent matching ignores extras, so the same component and request code find
            // the scheduled one, and cancel() disarms its alarm. A notification already shown is
            // not removed here, and an empty array does nothing.
            PendingIntent.getBroadcast(appContext, identifier,
                Intent(appContext, NotificationPublisher::class.java).apply {
                    putExtra("notification-id", identifier)
                },
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
            ).cancel()
        }
    }

    fun isRegisteredForNotifications() : Boolean {
        val appContext = activity?.applicationContext ?: return false
        // Reflects the user's app-level notification setting, and returns false when no activity
        // is available.
        return NotificationManagerCompat.from(appContext).areNotificationsEnabled()
    }

    /**
     * Within this object only notificationOnPast is sent, and its name reaches Unity through
     * toString().
     */
    enum class NotificationError {
        notificationOnPast,
        notAllowed,
        invalid,
        unknown,
    }
}
