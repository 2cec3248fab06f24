/*
 * Names the four stores StorageService can route a request to.
 */
package com.drabeza.faster.sdk.services.storage

internal enum class StorageType {
    INTERNAL, SHARED, EXTERNAL, BACKUP
}
