/*
 * Resolves the cloud id once, at construction, by walking a chain: internal storage first, then
 * backup storage when allowed, then a newly generated id. The first id found is written back to
 * internal storage and, when backup is allowed, to backup storage. It is then published through a
 * deferred that getCloudId suspends on. The service is itself the head of the chain and hands the
 * lookup straight to its next provider.
 */
package com.drabeza.faster.sdk.services.cloud

import android.content.Context
import com.drabeza.faster.sdk.configuration.FeatureConfiguration
import com.drabeza.faster.sdk.services.storage.BackupStorageService
import com.drabeza.faster.sdk.services.storage.Storage
import com.drabeza.faster.sdk.services.storage.StorageService
import com.drabeza.faster.sdk.services.storage.StorageType
import com.drabeza.faster.sdk.util.Log
import kotlinx.coroutines.CompletableDeferred

internal class CloudService(context: Context,
    featureConfiguration: FeatureConfiguration,
    val storage: StorageService): CloudIdProvider() {

    companion object {
        const val CLOUD_ID = "faster_cloud_id"
    }

    private val deferred = CompletableDeferred<String?>()

    private val generatorCloudIdProvider = GeneratorCloudIdProvider()
    private val backupStorage = storage.take(StorageType.BACKUP) as BackupStorageService
    private val internalStorage = storage.take(StorageType.INTERNAL)
    /**
     * When the configuration disallows backup, the backup step is left out, so a missing local id
     * leads straight to generation.
     */
    private val cloudIdChain = if(featureConfiguration.allowCloudIdBackup) AutoRestoreCloudIdProvider(backupStorage, generatorCloudIdProvider) else generatorCloudIdProvider
    private val localCloudIdChain = LocalCloudIdProvider(internalStorage, cloudIdChain)

    init {
        // Must be set before the getId call below, otherwise next would find no provider and fail
        // at once.
        nextProvider = localCloudIdChain
        getId(context, object: CloudIdListener {
            override fun onSuccess(id: String) {
                internalStorage.get(CLOUD_ID)?.let {
                    if (it != id) {
                        internalStorage.put(CLOUD_ID, id)
                    }
                } ?: internalStorage.put(CLOUD_ID, id)

                if (featureConfiguration.allowCloudIdBackup) {
                    backupStorage.get(CLOUD_ID)?.let {
                        if (it != id) {
                            backupStorage.put(CLOUD_ID, id)
                        }
                    } ?: backupStorage.put(CLOUD_ID, id)
                }

                deferred.complete(id)
            }

            override fun onFail() {
                deferred.complete(null)
            }
        })
        Log.config("Service loaded: Cloud")
    }

    /**
     * Returns null when the chain reported failure.
     */
    suspend fun getCloudId(): String? {
        return deferred.await()
    }

    override fun getId(context: Context, listenerCloud: CloudIdListener) {
        next(context, listenerCloud)
    }
}
