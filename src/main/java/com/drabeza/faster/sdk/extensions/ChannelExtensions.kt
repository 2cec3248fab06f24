package com.drabeza.faster.sdk.extensions

import com.drabeza.faster.sdk.Faster
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch

/**
 * Hands each element that the channel receives to [block], in [context].
 */
internal fun <T> ReceiveChannel<T>.subscribe(block: (T) -> Unit, context: CoroutineContext): Job =
    Faster.fasterScope.launch(context) {
        for (element in this@subscribe) block(element)
    }
