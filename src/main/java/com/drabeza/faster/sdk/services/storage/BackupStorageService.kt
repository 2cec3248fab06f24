package com.drabeza.faster.sdk.services.storage

import android.content.Context
import android.content.pm.ApplicationInfo
import com.drabeza.faster.sdk.configuration.BACKUP_PREFERENCES

/**
 * Preferences that Android's backup restores after a reinstall; usable only when the app allows
 * backup.
 */
class BackupStorageService(context: Context) : SharedPreferencesService(context, BACKUP_PREFERENCES) {

    override val permission: Boolean = context.applicationInfo.flags and ApplicationInfo.FLAG_ALLOW_BACKUP != 0
}
