/*
 * Lists four map kinds with their wire codes and an adapter that resolves codes to constants,
 * using LABEL (0) as the proto3 default.
 */
package SelbeVan

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class MapType(
  override val value: Int
) : WireEnum {
  LABEL(0),

  RANGE_NAME(1),

  ABSOLUTE(2),

  ABSENT(3),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<MapType> = object : EnumAdapter<MapType>(
      MapType::class, 
      Syntax.PROTO_3, 
      LABEL
    ) {
      override fun fromValue(value: Int): MapType? = MapType.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): MapType? = when (value) {
      0 -> LABEL
      1 -> RANGE_NAME
      2 -> ABSOLUTE
      3 -> ABSENT
      else -> null
    }
  }
}
