/*
 * Reads device and app facts from Android: the advertising, Android and DRM ids, the carrier, the
 * package version, the locale and time zone, manifest meta-data, permissions and connectivity. The
 * advertising and DRM id readers catch every Throwable and give null, so a missing service or DRM
 * does not stop their caller.
 */
package com.drabeza.faster.sdk.extensions

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.media.MediaDrm
import android.net.ConnectivityManager
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * The scheme UUID that drmId opens MediaDrm with.
 */
private val WIDEVINE_UUID = UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L)

/**
 * Google Play services' advertising id; null where it has none. Blocks: not for the main thread.
 */
internal fun advertisingId(context: Context): String? = try {
    // Catching Throwable covers errors such as a missing class as well as exceptions, and each of
    // them gives null.
    AdvertisingIdClient.getAdvertisingIdInfo(context).id
} catch (e: Throwable) {
    null
}

@SuppressLint("HardwareIds")
internal fun androidId(context: Context): String? =
    Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

/**
 * The Widevine DRM's device id, as hex; null where the device has no such DRM.
 */
internal fun drmId(): String? = try {
    MediaDrm(WIDEVINE_UUID).let { drm ->
        try {
            // Each byte becomes two lowercase hex digits; for example, the bytes 0x0A and 0xFF
            // give 0aff.
            drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID).joinToString("") { "%02x".format(it) }
        } finally {
            // Closed in finally, so the DRM object is released even when reading the property
            // fails.
            drm.close()
        }
    }
} catch (e: Throwable) {
    null
}

/**
 * A missing telephony service and an empty operator name both give null.
 */
internal fun getCarrier(context: Context): String? =
    (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkOperatorName?.ifEmpty { null }

internal fun packageInfo(context: Context): PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)

/**
 * The long version code is cut to an Int, which keeps only its low 32 bits.
 */
internal fun getVersionCode(context: Context): Int = PackageInfoCompat.getLongVersionCode(packageInfo(context)).toInt()

/**
 * A language tag of the default locale, for example en-US.
 */
internal fun systemLanguage(): String = Locale.getDefault().toLanguageTag()

internal fun systemTimezone(): String = TimeZone.getDefault().id

internal fun systemCurrentTime() = System.currentTimeMillis()

/**
 * A value of the application's meta-data in the manifest, or null.
 */
internal fun metadata(context: Context, key: String): String? =
    context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData?.getString(key)

/**
 * True only when the permission is granted to this context.
 */
internal fun Context.checkPermission(permission: String) =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/**
 * Relies on the deprecated activeNetworkInfo; when there is no active network the result is false.
 */
@Suppress("DEPRECATION")
internal fun Context.hasNetworkConnectivity(): Boolean =
    (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
