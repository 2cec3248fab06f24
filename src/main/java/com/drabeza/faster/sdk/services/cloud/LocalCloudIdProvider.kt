/*
 * First link in the cloud id chain: it reads the id from the given storage and passes on to the
 * next provider when none is stored.
 */
package com.drabeza.faster.sdk.services.cloud

import android.content.Context
import com.drabeza.faster.sdk.services.storage.Storage
import com.drabeza.faster.sdk.util.sanitize

class LocalCloudIdProvider(private val storage: Storage<String>, chain: CloudIdProvider? = null) : CloudIdProvider(chain) {

    override fun getId(context: Context, listenerCloud: CloudIdListener) {
        try {
            storage.get(CloudService.CLOUD_ID)?.sanitize()?.let {
                return listenerCloud.onSuccess(it)
            } ?: next(context, listenerCloud)
        } catch (ex: Exception) {
            listenerCloud.onFail()
        }
    }
}
