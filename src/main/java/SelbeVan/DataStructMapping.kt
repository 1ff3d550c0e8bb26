/*
 * Defines an immutable proto3 message holding an ordered list of DataStructMap messages under
 * repeated tag 1, plus unknown fields. Its companion ADAPTER hands each element to
 * DataStructMap.ADAPTER for sizing, encoding, decoding and redaction, so the wire form is one
 * length-delimited tag-1 record per element in list order. equals and hashCode include the unknown
 * bytes.
 */
package SelbeVan

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import okio.ByteString

class DataStructMapping(
  data_struct_maps: List<DataStructMap> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY
) : Message<DataStructMapping, Nothing>(ADAPTER, unknownFields) {
  /**
   * An empty list is written as nothing at all, and decoding input with no tag 1 gives an empty
   * list.
   */
  @field:WireField(
    tag = 1,
    adapter = "SelbeVan.DataStructMap#ADAPTER",
    label = WireField.Label.REPEATED,
    jsonName = "dataStructMaps",
    schemaIndex = 0
  )
  val data_struct_maps: List<DataStructMap> = immutableCopyOf("data_struct_maps", data_struct_maps)

  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN
  )
  override fun newBuilder(): Nothing = throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is DataStructMapping) return false
    if (unknownFields != other.unknownFields) return false
    if (data_struct_maps != other.data_struct_maps) return false
    return true
  }

  override fun hashCode(): Int {
    // Same cache as in DataStructMap, where zero means not yet computed: the unknown-field hash,
    // then times 37 plus the list hash.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + data_struct_maps.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // With an empty list nothing is added, so the result is just DataStructMapping{}.
    if (data_struct_maps.isNotEmpty()) result += """data_struct_maps=$data_struct_maps"""
    return result.joinToString(prefix = "DataStructMapping{", separator = ", ", postfix = "}")
  }

  fun copy(
    data_struct_maps: List<DataStructMap> = this.data_struct_maps,
    unknownFields: ByteString = this.unknownFields
  ): DataStructMapping = DataStructMapping(data_struct_maps, unknownFields)

  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    val ADAPTER: ProtoAdapter<DataStructMapping> = object : ProtoAdapter<DataStructMapping>(
      FieldEncoding.LENGTH_DELIMITED, 
      DataStructMapping::class, 
      "type.googleapis.com/SelbeVan.DataStructMapping", 
      Syntax.PROTO_3, 
      null, 
      "messages.proto"
    ) {
      override fun encodedSize(value: DataStructMapping): Int {
        var size = value.unknownFields.size
        // Worked size: an element with class_name "ab" and an empty map encodes to 4 bytes, so its
        // tag-1 record costs 1 tag byte, 1 length byte and those 4 bytes, 6 in all.
        size += DataStructMap.ADAPTER.asRepeated().encodedSizeWithTag(1, value.data_struct_maps)
        return size
      }

      override fun encode(writer: ProtoWriter, value: DataStructMapping) {
        DataStructMap.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.data_struct_maps)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: DataStructMapping) {
        // Unknown fields go first because the reverse writer fills from the end, which leaves them
        // after the list in the output.
        writer.writeBytes(value.unknownFields)
        DataStructMap.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.data_struct_maps)
      }

      override fun decode(reader: ProtoReader): DataStructMapping {
        val data_struct_maps = mutableListOf<DataStructMap>()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // Each tag-1 record appends one element, so wire order becomes list order and the
            // records need not be adjacent.
            1 -> data_struct_maps.add(DataStructMap.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return DataStructMapping(
          data_struct_maps = data_struct_maps,
          unknownFields = unknownFields
        )
      }

      // Each element goes through DataStructMap.ADAPTER, which drops that element's unknown fields
      // and redacts its map values; this message's own unknown fields are dropped too.
      override fun redact(value: DataStructMapping): DataStructMapping = value.copy(
        data_struct_maps = value.data_struct_maps.redactElements(DataStructMap.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
