/*
 * Holds one value sent from the game as a type name plus its text, and converts that text into a
 * typed Kotlin value. Type names must match the enum constant names exactly, so "int" or "bool"
 * maps to Unknown.
 */
package com.drabeza.playkids.faster.analytics

data class UnityEncodedPrimitiveData(
        val type: String,
        val data: String
) {

    enum class PrimitiveType {
        String,
        Bool,
        Int,
        Float,
        Unknown
    }

    fun getPrimitiveType(): PrimitiveType = when (type) {
        PrimitiveType.String.name -> PrimitiveType.String
        PrimitiveType.Bool.name -> PrimitiveType.Bool
        PrimitiveType.Float.name -> PrimitiveType.Float
        PrimitiveType.Int.name -> PrimitiveType.Int
        else -> PrimitiveType.Unknown
    }

    /**
     * Ignores type and decides by the dot alone, so "3.5" gives Float 3.5 and "3" gives Int 3,
     * while "1e3" throws NumberFormatException.
     */
    fun getDataAsNumber(): Number = when (data.contains('.')) {
        true -> data.toFloat()
        false -> data.toInt()
    }

    fun getDataAsFloat(): Float = data.toFloat()

    fun getDataAsInt(): Int = data.toInt()

    fun getDataAsString(): String = data

    /**
     * True only for "true" in any letter case; any other text, including "1", gives false.
     */
    fun getDataAsBoolean(): Boolean = data.toBoolean()
}
