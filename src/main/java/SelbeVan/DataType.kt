/*
 * Enumerates kinds of data values as proto3 enum constants 0 to 6, with an adapter that maps wire
 * numbers back through fromValue and uses STRING, value 0, as the default.
 */
package SelbeVan

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

enum class DataType(
  override val value: Int
) : WireEnum {
  STRING(0),
  DOUBLE(1),
  BOOLEAN(2),
  DATE(3),
  STRUCT(4),
  LIST(5),
  SECTION_HEADING(6);

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<DataType> = object : EnumAdapter<DataType>(
      DataType::class,
      Syntax.PROTO_3,
      DataType.STRING
    ) {
      override fun fromValue(value: Int) = DataType.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): DataType? = when (value) {
      0 -> STRING
      1 -> DOUBLE
      2 -> BOOLEAN
      3 -> DATE
      4 -> STRUCT
      5 -> LIST
      6 -> SECTION_HEADING
      else -> null
    }
  }
}
