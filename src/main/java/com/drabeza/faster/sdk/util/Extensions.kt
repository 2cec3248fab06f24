/*
 * Small helpers that trim text to null, gzip-compress bytes and drop null map values.
 */
package com.drabeza.faster.sdk.util

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

/**
 * The trimmed text, or null when nothing is left.
 */
internal fun String.sanitize(): String? = trim().ifEmpty { null }

/**
 * use closes the gzip stream, which writes its trailer, before the bytes are read out.
 */
internal fun gzipped(data: ByteArray): ByteArray =
    ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(data) } }.toByteArray()

/**
 * Removes the entries whose value is null, then casts to the non-null value type.
 */
@Suppress("UNCHECKED_CAST")
internal fun <K, V : Any> Map<K, V?>.filterNotNullValues(): Map<K, V> = filterValues { it != null } as Map<K, V>
