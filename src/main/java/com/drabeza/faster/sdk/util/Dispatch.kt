/*
 * Callback that receives each drained batch of buffered elements.
 */
package com.drabeza.faster.sdk.util

internal fun interface Dispatch<T> {
    fun handle(elements: List<T>)
}
