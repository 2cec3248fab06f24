/*
 * Launches the app through the Unity activity and drives each activity-bound plugin the way Unity
 * would: permissions, scheduled notifications, the review dialog, opening another app and url
 * schemes from push data. Answers to Unity are read back from the log that UnityPlayer writes
 * under its TAG for each UnitySendMessage call. Most checks look at the last message; one looks at
 * the messages after a counted mark. Permission results are fed to the activity by hand, and the
 * activity forwards them to PermissionsPlugin.
 */
package com.drabeza.playkids.voxel

import android.Manifest
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import com.drabeza.playkids.idleUntil
import com.drabeza.playkids.launchApp
import com.drabeza.playkids.voxel.base.PlaykidsCraftyLandsApplication
import com.drabeza.playkids.voxel.interfaces.UnityCallback
import com.drabeza.playkids.voxel.permissions.CameraPermission
import com.drabeza.playkids.voxel.plugins.ExternalAppOpenerPlugin
import com.drabeza.playkids.voxel.plugins.StoreReviewPlugin
import com.drabeza.playkids.voxel.plugins.UrlSchemePlugin
import com.drabeza.playkids.voxel.plugins.notification.NotificationPlugin
import com.drabeza.playkids.voxel.plugins.permission.PermissionsPlugin
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ActivityPluginsTest {

    /** What reached Unity, as "object.method(message)". */
    private fun unityMessages() = ShadowLog.getLogsForTag(UnityPlayer.TAG).map {
        // A log line "UnitySendMessage(o, m, t)" becomes "o.m(t)". limit = 3 keeps any comma
        // inside the message in the third part.
        it.msg.removePrefix("UnitySendMessage(").removeSuffix(")").split(", ", limit = 3).let { (o, m, t) -> "$o.$m($t)" }
    }

    @Test
    fun appStartsWithTheUnityActivity() {
        val app = launchApp()
        assertTrue(RuntimeEnvironment.getApplication() is PlaykidsCraftyLandsApplication)
        // The application holds the running Unity activity and clears it once that activity is
        // destroyed.
        assertSame(app.get(), PlaykidsCraftyLandsApplication.unityActivity)
        assertTrue(app.get().window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) is UnityPlayer)
        app.pause().stop().destroy()
        assertNull(PlaykidsCraftyLandsApplication.unityActivity)
    }

    @Test
    fun cameraPermissionIsAskedAndAnsweredThroughTheActivity() {
        val activity = launchApp().get()
        assertFalse(CameraPermission.hasCameraPermission())

        CameraPermission.askCameraPermission(UnityCallback("Camera", "OnAnswer", "OnError"))
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        // The request code and permissions come from the recorded request, so the answer matches
        // what the plugin asked for.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("Camera.OnAnswer(User Authorized)", unityMessages().last())

        CameraPermission.askCameraPermission(UnityCallback("Camera", "OnAnswer", "OnError"))
        // The second answer reuses the first request's code and permissions, yet it still reaches
        // the callback of the second ask.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Camera.OnAnswer(User not authorized)", unityMessages().last())

        // hasCameraPermission follows the app's granted state, which the faked results above never
        // changed.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        assertTrue(CameraPermission.hasCameraPermission())
    }

    @Test
    fun mediaPermissionsAreAskedOnceAndUnknownTypesFail() {
        val activity = launchApp().get()
        val microphone = PermissionsPlugin.MediaPermissionType.MICROPHONE.value
        assertFalse(PermissionsPlugin.isMediaPermissionAlreadyAsked(microphone))

        PermissionsPlugin.askMediaPermission(microphone, UnityCallback("Media", "OnGranted", "OnDenied"))
        // After asking for the microphone, SPEECH also counts as asked.
        assertTrue(PermissionsPlugin.isMediaPermissionAlreadyAsked(PermissionsPlugin.MediaPermissionType.SPEECH.value))
        val asked = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // A denial answers the error method, naming the denied permission.
        assertEquals("Media.OnDenied(Permission ${Manifest.permission.RECORD_AUDIO} NOT granted.)", unityMessages().last())

        // The next request's answer reaches only its own callback; a granted permission answers at once
        PermissionsPlugin.askMediaPermission(PermissionsPlugin.MediaPermissionType.CAMERA.value, UnityCallback("Media", "OnGranted", "OnDenied"))
        // Messages before this count are dropped, so the next check sees only what the camera
        // answer produced.
        val answered = unityMessages().size
        // The result carries the earlier request code but names CAMERA, and only the camera ask's
        // success method answers.
        activity.onRequestPermissionsResult(asked.requestCode, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf("Media.OnGranted(Permission ${Manifest.permission.CAMERA} granted.)"), unityMessages().drop(answered))
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // With RECORD_AUDIO already granted, the ask answers at once and sends no request.
        PermissionsPlugin.askMediaPermission(microphone, UnityCallback("Media", "OnGranted", "OnDenied"))
        assertEquals("Media.OnGranted(Permission ${Manifest.permission.RECORD_AUDIO} granted.)", unityMessages().last())

        // 9 matches no MediaPermissionType, so the error method gets the message and
        // hasMediaPermission is false.
        PermissionsPlugin.askMediaPermission(9, UnityCallback("Media", "OnGranted", "OnDenied"))
        assertEquals("Media.OnDenied(Couldn't find permission type with value: 9)", unityMessages().last())
        assertFalse(PermissionsPlugin.hasMediaPermission(9))

        // The phone-state and accounts permissions are requested together in one request.
        PermissionsPlugin.grantMeAllDangerousPermissions()
        assertEquals(
            listOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        )
    }

    @Test
    fun scheduledNotificationIsPostedWhenItsAlarmFires() {
        val activity = launchApp().get()
        // The plugin takes epoch seconds, and the alarm is set in milliseconds: now + 3600 seconds
        // must trigger at (now + 3600) * 1000.
        val now = System.currentTimeMillis() / 1000
        // A time a minute in the past is refused through the error method, with
        // notificationOnPast, and nothing is scheduled.
        NotificationPlugin.scheduleNotification("Notes", "OnScheduled", "OnError", 7, now - 60, "Late", "Too late", null)
        assertEquals("Notes.OnError(notificationOnPast)", unityMessages().last())

        NotificationPlugin.scheduleNotification("Notes", "OnScheduled", "OnError", 7, now + 3600, "Your island", "Come back!", null)
        // On success, the success method receives the notification id.
        assertEquals("Notes.OnScheduled(7)", unityMessages().last())
        assertTrue(NotificationPlugin.isRegisteredForNotifications())

        val alarm = shadowOf(activity.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        assertEquals((now + 3600) * 1000, alarm.triggerAtTime)
        // Firing the alarm's PendingIntent delivers the broadcast that posts the notification
        // under id 7. Delivery goes through the looper, hence the wait.
        alarm.operation!!.send()
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))
        idleUntil { notifications.getNotification(7) != null }
        val posted = notifications.getNotification(7)
        assertEquals("Your island", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Come back!", posted.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.icon_notification, posted.smallIcon.resId)
        // Tapping the notification opens an activity intent whose link resolves to the Unity
        // activity.
        val tap = shadowOf(posted.contentIntent)
        assertTrue(tap.isActivityIntent)
        assertEquals("craftylands://home", tap.savedIntent.dataString)
        assertEquals(UnityPlayerActivity::class.java.name, activity.packageManager.resolveActivity(tap.savedIntent, 0)!!.activityInfo.name)
    }

    @Test
    fun reviewDialogButtonsAnswerUnity() {
        val activity = launchApp().get()
        fun askAndClick(button: Int) {
            // The positive button is Yes and the neutral button is No, and both answer the done
            // method; the negative button is Later and answers the later method.
            StoreReviewPlugin.askForReview("Review", "OnDone", "OnLater", "Rate us", "Having fun?", "Yes", "No", "Later", "market://details?id=voxel")
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            assertEquals("Having fun?", shadowOf(dialog).message)
            dialog.getButton(button).performClick()
            // Pending main-looper work runs so the click's handling, including the dismissal,
            // finishes before the checks.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            assertFalse(dialog.isShowing)
        }

        askAndClick(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Review.OnDone(YesButtonSelected)", unityMessages().last())
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=voxel", store.dataString)

        askAndClick(AlertDialog.BUTTON_NEUTRAL)
        assertEquals("Review.OnDone(NoButtonSelected)", unityMessages().last())
        askAndClick(AlertDialog.BUTTON_NEGATIVE)
        assertEquals("Review.OnLater(LaterButtonSelected)", unityMessages().last())
        // Only Yes started the store link; No and Later started nothing.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun externalAppIsOpenedWithItsExtrasOrTheErrorReported() {
        val activity = launchApp().get()
        // FROM_APP supplies the intent's data, while level arrives as a string extra.
        val extras = hashMapOf("FROM_APP" to "otherapp://open", "level" to "3")

        ExternalAppOpenerPlugin.callExternalApp("Opener", "OnOpened", "OnFailed", "com.example.other", extras)
        assertEquals("Opener.OnOpened()", unityMessages().last())
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("otherapp://open", opened.dataString)
        assertEquals("3", opened.getStringExtra("level"))
        assertTrue(opened.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // checkActivities(true) makes starting an unresolvable activity throw, so the same call
        // now reports through the failure method.
        shadowOf(activity.application).checkActivities(true)
        ExternalAppOpenerPlugin.callExternalApp("Opener", "OnOpened", "OnFailed", "com.example.other", extras)
        assertTrue(unityMessages().last().startsWith("Opener.OnFailed("))
    }

    @Test
    fun pushDataGivesTheUrlSchemeOnce() {
        // Without google.message_id the extras are not taken as push data, so no url scheme is
        // stored.
        Robolectric.buildActivity(UnityPlayerActivity::class.java, Intent().putExtra("urlScheme", "voxel://ignored")).setup()
        assertEquals("", UrlSchemePlugin.getLastUrlSchemeUsed())

        val push = Intent().putExtra("google.message_id", "m1").putExtra("urlScheme", "voxel://island/3")
        val app = Robolectric.buildActivity(UnityPlayerActivity::class.java, push).setup()
        assertEquals("voxel://island/3", UrlSchemePlugin.getLastUrlSchemeUsed())
        // Reading the url scheme clears it, so a second read returns the empty string.
        assertEquals("", UrlSchemePlugin.getLastUrlSchemeUsed())

        // A new intent to the running activity goes through onNewIntent and is handled the same
        // way as a launching intent.
        app.newIntent(Intent().putExtra("google.message_id", "m2").putExtra("urlScheme", "voxel://shop"))
        assertEquals("voxel://shop", UrlSchemePlugin.getLastUrlSchemeUsed())
    }
}
