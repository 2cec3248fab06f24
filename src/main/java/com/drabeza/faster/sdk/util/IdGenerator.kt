/*
 * Builds a device UUID that stays stable when both the Android id and an anti-collision id (the
 * advertising id, or else drmId) are usable, and is random otherwise.
 */
package com.drabeza.faster.sdk.util

import android.content.Context

import com.drabeza.faster.sdk.extensions.advertisingId
import com.drabeza.faster.sdk.extensions.androidId
import com.drabeza.faster.sdk.extensions.drmId

import java.nio.charset.Charset
import java.util.UUID

internal object IdGenerator {

    internal fun generate(context: Context) : UUID {
        val androidId = androidId(context)
            .let { if(isDeviceIdValid(it)) it else null }

        val advertisingId = advertisingId(context)
            .let { if(isDeviceIdValid(it)) it else null }

        // drmId is consulted only when the advertising id is null or made only of zeros and
        // dashes.
        val antiCollisionId = advertisingId ?: drmId()

        return when {
            androidId != null && antiCollisionId != null ->
                generateIdDerivedFrom(androidId,
                    antiCollisionId
                )

            else -> {
                // A random UUID differs on every call, so callers get no stable id in this case.
                UUID.randomUUID()
            }
        }
    }


    // An id made only of zeros and dashes is treated as missing
    private fun isDeviceIdValid(deviceId: String?) = deviceId
        ?.filterNot { it == '0' || it == '-' }
        ?.length ?: 0 > 0

    private fun generateIdDerivedFrom(vendorId: String, antiCollisionId: String): UUID {
        val requestId = "$vendorId-$antiCollisionId"

        val dataBytes = requestId.toByteArray(charset = Charset.forName("utf-8"))
        // nameUUIDFromBytes hashes with MD5 into a version-3 UUID, so equal id pairs always give
        // the same UUID.
        return UUID.nameUUIDFromBytes(dataBytes)
    }

}
