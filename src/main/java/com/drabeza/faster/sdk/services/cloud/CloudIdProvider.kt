/*
 * Base of a chain of responsibility where each provider either reports an id to the listener or
 * calls next, which tries the following provider and reports failure once the chain runs out.
 */
package com.drabeza.faster.sdk.services.cloud

import android.content.Context
import com.drabeza.faster.sdk.util.Log

abstract class CloudIdProvider(var nextProvider: CloudIdProvider? = null) {

    interface CloudIdListener {
        fun onSuccess(id: String)
        fun onFail()
    }

    abstract fun getId(context: Context, listenerCloud: CloudIdListener)

    protected fun next(context: Context, listenerCloud: CloudIdListener) {
        if (nextProvider == null) listenerCloud.onFail() else {
            val provider = nextProvider!!
            Log.debug("${this::class.java.simpleName} failed, trying ${provider::class.java.simpleName}...")

            try {
                provider.getId(context, listenerCloud)
            } catch (ex: Exception) {
                // If that provider throws, the chain skips past it to its own successor instead of
                // failing outright.
                provider.next(context, listenerCloud)
            }
        }
    }
}
