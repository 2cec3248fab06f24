/*
 * Process visibility states; `LifecycleService` only ever assigns BACKGROUND or FOREGROUND.
 */
package com.drabeza.faster.sdk.services.lifecycle

internal enum class LifecycleState {
    UNDEFINED,
    BACKGROUND,
    FOREGROUND
}
