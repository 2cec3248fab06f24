/*
 * Drives the app's service plugins under Robolectric and checks each effect where the plugin
 * leaves it: the SharedPreferences files of the two stores, AppsFlyer's own counter and sharing
 * filter, the FirebaseCrashlytics instance, Remote Config answers, Facebook's AdSettings, and
 * resources, query parsing and ShadowLog for the helpers. The storage tests call launchApp()
 * first, and the secure one installs the AndroidKeyStoreProvider before that. The AppsFlyer test
 * makes checks both before and after AppsFlyerEventsPlugin.start.
 */
package com.drabeza.playkids.voxel

import android.content.Context
import android.os.Build
import androidkeystore.AndroidKeyStoreProvider
import com.appsflyer.AppsFlyerLib
import com.appsflyer.AppsFlyerLibCore
import com.drabeza.playkids.faster.LocalPrivateFileStorePlugin
import com.drabeza.playkids.idleUntil
import com.drabeza.playkids.launchApp
import com.drabeza.playkids.pkcore.ads.AdsConfigPlugin
import com.drabeza.playkids.plugins.SecureStoragePlugin
import com.drabeza.playkids.utils.EncryptionHandler
import com.drabeza.playkids.unityInterfaces.AppsFlyerEventsUnityInterface
import com.drabeza.playkids.voxel.plugins.AppsFlyerEventsPlugin
import com.drabeza.playkids.voxel.plugins.CrashlyticsPlugin
import com.drabeza.playkids.voxel.plugins.RemoteConfigurationPlugin
import com.drabeza.playkids.voxel.utils.LogUtils
import com.drabeza.playkids.voxel.utils.Utils
import com.facebook.ads.AdSettings
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.net.URI
import java.security.KeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ServicePluginsTest {

    /**
     * Used to open the plugins' SharedPreferences files and resources directly, so a test sees
     * what was actually written.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun fileStoreKeepsWhatIsSaved() {
        launchApp()
        LocalPrivateFileStorePlugin.putString("seed", "83921")
        LocalPrivateFileStorePlugin.putString("world", "forest")
        // A key never put answers null here, whereas SecureStoragePlugin answers "" for one.
        assertNull(LocalPrivateFileStorePlugin.getString("missing"))
        LocalPrivateFileStorePlugin.save()
        assertEquals("forest", LocalPrivateFileStorePlugin.getString("world"))
        assertEquals("83921", LocalPrivateFileStorePlugin.getString("seed"))
        val file = context.getSharedPreferences(LocalPrivateFileStorePlugin.LocalPrivateFileStoreSharedPrefName, Context.MODE_PRIVATE)
        assertEquals("forest", file.getString("world", null))
        assertEquals("83921", file.getString("seed", null))
    }

    @Test
    fun secureStorageEncryptsAndGivesEmptyForWhatItCannotRead() {
        // Must come before anything asks for the "AndroidKeyStore" provider; install() adds it
        // only once, so other tests do not stack a second.
        AndroidKeyStoreProvider.install()
        launchApp()
        SecureStoragePlugin.init()
        SecureStoragePlugin.putString("token", "s3cret")
        assertEquals("s3cret", SecureStoragePlugin.getString("token"))

        val file = context.getSharedPreferences(SecureStoragePlugin.getSharedPreferenceName(), Context.MODE_PRIVATE)
        val stored = file.getString("token", null)!!
        assertFalse(stored.contains("s3cret"))
        // Exactly one "]" may appear: "abc]def" splits into two parts, a value without the
        // separator into one, and a "]" inside either part into three.
        assertEquals(2, stored.split("]").size) // IV and cipher text

        assertEquals("", SecureStoragePlugin.getString("missing"))
        // Reversal keeps the single "]" but scrambles both parts, so decryption fails and the
        // plugin must answer "" rather than throw.
        file.edit().putString("token", stored.reversed()).commit()
        assertEquals("", SecureStoragePlugin.getString("token"))
        SecureStoragePlugin.remove("token")
        assertNull(file.getString("token", null))

        // What was saved before API 23 stays readable after the upgrade
        val sdk = Build.VERSION.SDK_INT
        // Drops the key so the next init() cannot reuse the one made above, which the provider's
        // static maps keep for the whole run; load(null) is needed before a KeyStore can be used.
        KeyStore.getInstance(AndroidKeyStoreProvider.NAME).apply { load(null) }.deleteEntry(EncryptionHandler.Key)
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1)
        SecureStoragePlugin.init()
        SecureStoragePlugin.putString("token", "s3cret")
        // Restored before the second init(), which must then read what was written under API 22.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        SecureStoragePlugin.init()
        assertEquals("s3cret", SecureStoragePlugin.getString("token"))
    }

    @Test
    fun appsFlyerSharingChoiceAndEvents() {
        // AppsFlyer's own count of accepted events, 0 while the key is absent.
        val counter = { AppsFlyerLibCore.getSharedPreferences(context).getInt("appsFlyerInAppEventCount", 0) }
        // Reads the one String[] field of AppsFlyerLibCore from the shared instance by reflection;
        // single() throws unless exactly one such field exists.
        val filter = { AppsFlyerLibCore::class.java.declaredFields.single { it.type == Array<String>::class.java }
            .apply { isAccessible = true }.get(AppsFlyerLib.getInstance()) as Array<String>? }

        // Before the start: sharing is on, a choice is not kept, events are dropped
        assertTrue(AppsFlyerEventsUnityInterface.IsSharingToThirdPartyPartners())
        AppsFlyerEventsUnityInterface.SetSharingToThirdPartyPartners(false)
        AppsFlyerEventsUnityInterface.LogAdViewEvent("banner")
        assertTrue(AppsFlyerEventsUnityInterface.IsSharingToThirdPartyPartners())
        assertEquals(0, counter())

        // Stored before start() so that start() applies it: the choice then reads false and the
        // SDK's filter holds just "all".
        context.getSharedPreferences("AF_shared_preferences", Context.MODE_PRIVATE).edit()
            .putBoolean("apps_flyer_third_party_shared_preferences", false).commit()
        AppsFlyerEventsPlugin.start(context)
        assertFalse(AppsFlyerEventsUnityInterface.IsSharingToThirdPartyPartners())
        assertEquals(listOf("all"), filter()!!.toList())
        AppsFlyerEventsUnityInterface.SetSharingToThirdPartyPartners(true)
        assertTrue(AppsFlyerEventsUnityInterface.IsSharingToThirdPartyPartners())

        AppsFlyerEventsUnityInterface.LogPurchaseEvent(1.99f, "USD", "gems_100", "consumable")
        AppsFlyerEventsUnityInterface.LogAdClickEvent("rewarded")
        // Counting need not be immediate, so the test polls until the count is exactly 2: the
        // purchase and the ad click, none from the ad view before start.
        idleUntil(10_000) { counter() == 2 }
    }

    @Test
    fun crashReportsReachCrashlytics() {
        CrashlyticsPlugin.log("World", "loaded")
        CrashlyticsPlugin.logException("Crash", "IslandLoader", "NullReferenceException: island")
        CrashlyticsPlugin.setUserId("player-7")
        CrashlyticsPlugin.setString("level", "3")

        // A single instance for the whole run, so the checks take last().
        val crashlytics = FirebaseCrashlytics.getInstance()
        assertEquals("I/World: loaded", crashlytics.logs.last())
        val exception = crashlytics.exceptions.last()
        assertEquals("NullReferenceException: island", exception.message)
        assertEquals(StackTraceElement("IslandLoader", "Crash", "Crash", 0), exception.stackTrace.single())
        assertEquals("player-7", crashlytics.userId)
        assertEquals("3", crashlytics.customKeys["level"])
    }

    @Test
    fun remoteConfigurationAnswersItsDefaults() {
        RemoteConfigurationPlugin.init("""{"world":"forest","speed":2}""", 1.5f, true)
        assertEquals("forest", RemoteConfigurationPlugin.getParameter("world"))
        // The JSON number 2 answers "2.0", not "2".
        assertEquals("2.0", RemoteConfigurationPlugin.getParameter("speed"))
        assertEquals("", RemoteConfigurationPlugin.getParameter("missing"))

        // Replaces all defaults, so "speed", absent from the new JSON, now answers "".
        RemoteConfigurationPlugin.setDefaultConfiguration("""{"world":"desert"}""")
        assertEquals("desert", RemoteConfigurationPlugin.getParameter("world"))
        assertEquals("", RemoteConfigurationPlugin.getParameter("speed"))
    }

    @Test
    fun adsTakeTheMixedAudienceFlag() {
        AdsConfigPlugin.setMixedAudience(true)
        assertTrue(AdSettings.isMixedAudience())
    }

    @Test
    fun resourceAndQueryHelpers() {
        assertEquals("Voxel", Utils.getStringByName(context, "app_name", android.R.string.ok))
        // An unknown name falls back to the resource id given.
        assertEquals(context.getString(android.R.string.ok), Utils.getStringByName(context, "no_such_name", android.R.string.ok))
        val defaultInt = context.resources.getInteger(android.R.integer.config_shortAnimTime)
        assertEquals(defaultInt, Utils.getIntByName(context, "no_such_name", android.R.integer.config_shortAnimTime))

        // Worked case: the later a=3 replaces a=1, "+" decodes to a space, %3D to "=", and the
        // trailing "&&" adds no key.
        assertEquals(
            mapOf("a" to "3", "b" to "hello world", "c" to "x=y"),
            Utils.splitQuery(URI("voxel://open?a=1&b=hello+world&c=x%3Dy&a=3&&"))
        )
        // A bare key maps to ""; %26, %2B and %25 decode to "&", "+" and "%" only after splitting
        // on "&", so "x&y+1%" stays one value.
        assertEquals(mapOf("flag" to "", "c" to "x&y+1%"), Utils.splitQuery(URI("voxel://open?flag&&c=x%26y%2B1%25")))
        assertEquals(emptyMap<String, String>(), Utils.splitQuery(URI("voxel://open")))

        // debug_mode is on, so LogUtils logs; with no context it cannot tell and stays silent
        LogUtils.d(context, "shown")
        // A null context must not throw either.
        LogUtils.d(null, "hidden")
        val logged = ShadowLog.getLogsForTag("PlayKidsVoxel").map { it.msg }
        assertEquals("shown", logged.last())
        assertFalse("hidden" in logged)
        assertNotEquals(0, R.bool.debug_mode)
    }
}
