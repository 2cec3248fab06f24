/*
 * Last link in the cloud id chain: it generates a new id and reports failure only when sanitize
 * yields null.
 */
package com.drabeza.faster.sdk.services.cloud

import android.content.Context
import com.drabeza.faster.sdk.util.IdGenerator
import com.drabeza.faster.sdk.util.sanitize

class GeneratorCloudIdProvider : CloudIdProvider() {

    override fun getId(context: Context, listenerCloud: CloudIdListener) {
        IdGenerator.generate(context).toString().sanitize()?.let(listenerCloud::onSuccess) ?: listenerCloud.onFail()
    }
}
