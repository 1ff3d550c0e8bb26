/*
 * Wraps an ordered list of ValueMap messages in a proto3 message and converts it to and from
 * protobuf bytes through the companion ADAPTER. Each element is sized, written and read by
 * ValueMap.ADAPTER, wrapped with asRepeated under tag 1. Decoding appends elements in the order
 * their tags appear, so list order survives a round trip. Tags other than 1 are kept as
 * unknownFields and written after the list.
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
import okio.ByteString

class ValueMaps(
    value_maps: List<ValueMap> = emptyList(),
    unknownFields: ByteString = ByteString.EMPTY
) : Message<ValueMaps, Nothing>(ADAPTER, unknownFields) {
    @field:WireField(
        tag = 1,
        adapter = "SelbeVan.ValueMap#ADAPTER",
        label = WireField.Label.REPEATED,
        jsonName = "valueMaps",
        schemaIndex = 0
    )
    /**
     * Every construction, including those from copy, decode and redact, passes the list through
     * immutableCopyOf along with the field name.
     */
    val value_maps: List<ValueMap> = immutableCopyOf("value_maps", value_maps)

    @Deprecated(
        message = "Shouldn't be used in Kotlin",
        level = DeprecationLevel.HIDDEN
    )
    override fun newBuilder(): Nothing = throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

    /**
     * With no arguments, copy reuses the current list and unknown bytes. A list passed in goes
     * through immutableCopyOf again in the constructor.
     */
    fun copy(value_maps: List<ValueMap> = this.value_maps, unknownFields: ByteString =
            this.unknownFields): ValueMaps = ValueMaps(value_maps, unknownFields)

    /**
     * List equality is element by element and depends on order, so the same maps in a different
     * order are unequal. Unknown bytes must match too.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ValueMaps) return false
        if (unknownFields != other.unknownFields) return false
        if (value_maps != other.value_maps) return false
        return true
    }

    /**
     * The result is cached in the inherited hashCode field, and 0 marks it as not yet computed.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + value_maps.hashCode()
            hashCode = result
        }
        return result
    }

    /**
     * An empty list prints as ValueMaps{}, and unknownFields is never printed.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        if (value_maps.isNotEmpty()) result += """value_maps=$value_maps"""
        return result.joinToString(prefix = "ValueMaps{", separator = ", ", postfix = "}")
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<ValueMaps> = object : ProtoAdapter<ValueMaps>(
            FieldEncoding.LENGTH_DELIMITED,
            ValueMaps::class,
            "type.googleapis.com/SelbeVan.ValueMaps",
            Syntax.PROTO_3,
            null,
            "messages.proto"
        ) {
            // asRepeated adds each element's own tag and length prefix. An empty list adds
            // nothing, so an empty message sizes to its unknown bytes alone.
            override fun encodedSize(value: ValueMaps): Int {
                var size = value.unknownFields.size
                size += ValueMap.ADAPTER.asRepeated().encodedSizeWithTag(1, value.value_maps)
                return size
            }

            override fun encode(writer: ProtoWriter, value: ValueMaps) {
                ValueMap.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.value_maps)
                writer.writeBytes(value.unknownFields)
            }

            // Unknown bytes go in first because the reverse writer builds from the end, which
            // leaves them after the list, as in the forward encode.
            override fun encode(writer: ReverseProtoWriter, value: ValueMaps) {
                writer.writeBytes(value.unknownFields)
                ValueMap.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.value_maps)
            }

            // Each tag-1 occurrence adds one element. Unknown tags between elements are collected
            // separately and do not shift element order.
            override fun decode(reader: ProtoReader): ValueMaps {
                val value_maps = mutableListOf<ValueMap>()
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> value_maps.add(ValueMap.ADAPTER.decode(reader))
                        else -> reader.readUnknownField(tag)
                    }
                }
                return ValueMaps(
                    value_maps = value_maps,
                    unknownFields = unknownFields
                )
            }

            // Each element is redacted by ValueMap.ADAPTER's own rules, and the outer message's
            // unknown bytes are dropped.
            override fun redact(value: ValueMaps): ValueMaps = value.copy(
                value_maps = value.value_maps.redactElements(ValueMap.ADAPTER),
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
