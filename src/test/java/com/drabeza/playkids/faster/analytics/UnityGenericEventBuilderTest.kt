/*
 * Builds events from Unity parameters and checks how each declared type decodes into a dimension
 * value. Each parameter is a JSON object naming a type and giving its data as text.
 */
package com.drabeza.playkids.faster.analytics

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class UnityGenericEventBuilderTest {

    private fun dimensions(vararg parameters: Pair<String, String>) =
        UnityGenericEventBuilder("e", hashMapOf(*parameters), 1).build().dimensions

    @Test
    fun unityValuesAreDecodedByTheirType() {
        val dimensions = dimensions(
            "s" to """{"type":"String","data":"3"}""",
            "b" to """{"type":"Bool","data":"TRUE"}""",
            "i" to """{"type":"Int","data":"-12"}""",
            "f" to """{"type":"Float","data":"1.5"}""",
            "whole" to """{"type":"Float","data":"2"}""",
            "lower" to """{"type":"int","data":"7"}"""
        )
        assertEquals("3", dimensions["s"])
        // Bool decoding ignores case, so TRUE gives true.
        assertEquals(true, dimensions["b"])
        assertEquals(-12, dimensions["i"])
        assertEquals(1.5f, dimensions["f"])
        assertEquals(2, dimensions["whole"]) // the text decides the number's kind
        assertEquals("""{"type":"int","data":"7"}""", dimensions["lower"]) // unknown types stay raw
    }

    @Test
    fun malformedNumberLosesTheEvent() {
        // A number that fails to parse throws out of build, so the whole event is lost and not
        // just that dimension.
        assertThrows(NumberFormatException::class.java) { dimensions("i" to """{"type":"Int","data":"4x"}""") }
    }
}
