/*
 * Defines an immutable proto3 message pairing a class name string (tag 1) with a string-keyed map
 * of ValueMap values (tag 2), plus any unknown fields read from the wire. The companion ADAPTER
 * sizes, encodes, decodes and redacts it, handing map values to ValueMap.ADAPTER. copy builds a
 * changed instance, and equals and hashCode cover both fields and the unknown bytes.
 */
package SelbeVan

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireField
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * class_name defaults to the empty string, which OMIT_IDENTITY treats as unset: the adapter never
 * writes it, and decoding input without tag 1 gives it back.
 */
class DataStructMap(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "className",
    schemaIndex = 0
  )
  val class_name: String = "",
  data_field_map: Map<String, ValueMap> = emptyMap(),
  unknownFields: ByteString = ByteString.EMPTY
) : Message<DataStructMap, Nothing>(ADAPTER, unknownFields) {
  /**
   * Tag 2 is a proto map: each entry travels as its own tag-2 record with a STRING key and a
   * ValueMap value, so the decoder below merges entries one at a time.
   */
  @field:WireField(
    tag = 2,
    keyAdapter = "com.squareup.wire.ProtoAdapter#STRING",
    adapter = "SelbeVan.ValueMap#ADAPTER",
    jsonName = "dataFieldMap",
    schemaIndex = 1
  )
  val data_field_map: Map<String, ValueMap> = immutableCopyOf("data_field_map", data_field_map)

  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN
  )
  override fun newBuilder(): Nothing = throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is DataStructMap) return false
    if (unknownFields != other.unknownFields) return false
    if (class_name != other.class_name) return false
    if (data_field_map != other.data_field_map) return false
    return true
  }

  override fun hashCode(): Int {
    // Caches the hash in the inherited hashCode field, with zero meaning not yet computed; a
    // result that happens to be zero is recomputed on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + class_name.hashCode()
      result = result * 37 + data_field_map.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // class_name is always listed, even when empty, and goes through sanitize; the map is listed
    // only when it has entries.
    result += """class_name=${sanitize(class_name)}"""
    if (data_field_map.isNotEmpty()) result += """data_field_map=$data_field_map"""
    return result.joinToString(prefix = "DataStructMap{", separator = ", ", postfix = "}")
  }

  fun copy(
    class_name: String = this.class_name,
    data_field_map: Map<String, ValueMap> = this.data_field_map,
    unknownFields: ByteString = this.unknownFields
  ): DataStructMap = DataStructMap(class_name, data_field_map, unknownFields)

  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    val ADAPTER: ProtoAdapter<DataStructMap> = object : ProtoAdapter<DataStructMap>(
      FieldEncoding.LENGTH_DELIMITED, 
      DataStructMap::class, 
      "type.googleapis.com/SelbeVan.DataStructMap", 
      Syntax.PROTO_3, 
      null, 
      "messages.proto"
    ) {
      // Lazy, so ValueMap.ADAPTER is first read when this adapter sizes, encodes or decodes a
      // value, not while the companion is initialized.
      private val data_field_mapAdapter by lazy { newMapAdapter(ProtoAdapter.STRING, ValueMap.ADAPTER) }

      override fun encodedSize(value: DataStructMap): Int {
        var size = value.unknownFields.size
        // An empty class_name adds nothing; "ab" adds 4 bytes: one tag byte, one length byte and
        // two characters.
        if (value.class_name != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.class_name)
        size += data_field_mapAdapter.encodedSizeWithTag(2, value.data_field_map)
        return size
      }

      override fun encode(writer: ProtoWriter, value: DataStructMap) {
        if (value.class_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.class_name)
        data_field_mapAdapter.encodeWithTag(writer, 2, value.data_field_map)
        writer.writeBytes(value.unknownFields)
      }

      // Writes back to front: unknown fields, then tag 2, then tag 1, so the finished bytes read
      // tag 1, tag 2, unknown fields, as in the forward encode.
      override fun encode(writer: ReverseProtoWriter, value: DataStructMap) {
        writer.writeBytes(value.unknownFields)
        data_field_mapAdapter.encodeWithTag(writer, 2, value.data_field_map)
        if (value.class_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.class_name)
      }

      override fun decode(reader: ProtoReader): DataStructMap {
        var class_name: String = ""
        val data_field_map = mutableMapOf<String, ValueMap>()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // A repeated tag 1 overwrites the earlier value, so the last one wins.
            1 -> class_name = ProtoAdapter.STRING.decode(reader)
            // Each tag-2 record decodes to a single-entry map that is merged in; a key seen twice
            // keeps the later value.
            2 -> data_field_map.putAll(data_field_mapAdapter.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return DataStructMap(
          class_name = class_name,
          data_field_map = data_field_map,
          unknownFields = unknownFields
        )
      }

      // Keeps class_name, redacts each map value through ValueMap.ADAPTER and drops unknown
      // fields.
      override fun redact(value: DataStructMap): DataStructMap = value.copy(
        data_field_map = value.data_field_map.redactElements(ValueMap.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
