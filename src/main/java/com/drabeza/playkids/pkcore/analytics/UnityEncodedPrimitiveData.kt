package com.drabeza.playkids.pkcore.analytics

/**
 * This class wraps primitive data sent by Unity as a type name and a string value.
 * The data parameter is converted depending on the information on the type parameter.
 */
data class UnityEncodedPrimitiveData(val type: String, val data: String) {

  val primitiveType: PrimitiveType
    get() {
      // Names must match exactly and case-sensitively, so "bool" gives Unknown.
      return when {
        type == PrimitiveType.String.name -> PrimitiveType.String
        type == PrimitiveType.Bool.name -> PrimitiveType.Bool
        type == PrimitiveType.Float.name -> PrimitiveType.Float
        type == PrimitiveType.Int.name -> PrimitiveType.Int
        type == PrimitiveType.Double.name -> PrimitiveType.Double
        else -> PrimitiveType.Unknown
      }
    }

  enum class PrimitiveType {
    String, Bool, Int, Float, Double, Unknown
  }

  /**
   * A dot picks Float, so "3.5" gives 3.5f and "3" gives Int 3; "1e3" has no dot and throws
   * NumberFormatException.
   */
  val dataAsNumber: Number
    get() = if (data.contains('.')) {
      data.toFloat()
    } else {
      data.toInt()
    }

  val dataAsFloat: Float
    get() = data.toFloat()

  val dataAsInt: Int
    get() = data.toInt()

  val dataAsString: String
    get() = data

  /**
   * Any text other than "true", ignoring case, gives false.
   */
  val dataAsBoolean: Boolean
    get() = data.toBoolean()

  val dataAsDouble: Double
    get() = data.toDouble()
}
