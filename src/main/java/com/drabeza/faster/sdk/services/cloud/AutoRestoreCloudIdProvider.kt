/*
 * Answers the cloud id chain from backup storage when backup permission is granted, and otherwise
 * hands the request to the next provider.
 */
package com.drabeza.faster.sdk.services.cloud

import android.content.Context
import com.drabeza.faster.sdk.services.storage.BackupStorageService
import com.drabeza.faster.sdk.util.sanitize

class AutoRestoreCloudIdProvider(private val backup: BackupStorageService, chain: CloudIdProvider? = null) : CloudIdProvider(chain) {

    override fun getId(context: Context, listenerCloud: CloudIdListener) {
        if (!backup.permission) {
            next(context, listenerCloud)
        } else {
            // A missing id, or one that sanitize turns into null, also falls through to the next
            // provider.
            backup.get(CloudService.CLOUD_ID)?.sanitize()?.let {
                return listenerCloud.onSuccess(it)
            } ?: next(context, listenerCloud)
        }
    }
}
