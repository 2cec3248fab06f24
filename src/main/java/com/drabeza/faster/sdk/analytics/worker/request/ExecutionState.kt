/*
 * The outcome a RequestAsyncTask passes to its onFinish callback.
 */
package com.drabeza.faster.sdk.analytics.worker.request

enum class ExecutionState {
    SUCCESS,
    FAILURE
}
