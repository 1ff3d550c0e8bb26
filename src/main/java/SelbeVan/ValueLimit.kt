/*
 * Holds a proto3 message pairing a double limit with an inclusive flag, and converts it to and
 * from protobuf bytes through the companion ADAPTER. Any tags the decoder does not recognise are
 * kept as unknownFields and written back after the known fields. Both encode overloads and
 * encodedSize skip fields equal to their defaults (0.0 and false), and decode restores those
 * defaults when a tag is absent. As a result, a default message encodes to its unknown bytes
 * alone.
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
import okio.ByteString

class ValueLimit(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#DOUBLE",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0
    )
    val limit: Double = 0.0,
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#BOOL",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1
    )
    val inclusive: Boolean = false,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<ValueLimit, Nothing>(ADAPTER, unknownFields) {
    @Deprecated(
        message = "Shouldn't be used in Kotlin",
        level = DeprecationLevel.HIDDEN
    )
    /**
     * Always throws AssertionError, so use copy to derive a changed instance.
     */
    override fun newBuilder(): Nothing = throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

    fun copy(
        limit: Double = this.limit,
        inclusive: Boolean = this.inclusive,
        unknownFields: ByteString = this.unknownFields
    ): ValueLimit = ValueLimit(limit, inclusive, unknownFields)

    /**
     * Because unknownFields is compared as well, two messages with the same limit and inclusive
     * are unequal if only one of them carried unrecognised tags.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ValueLimit) return false
        if (unknownFields != other.unknownFields) return false
        if (limit != other.limit) return false
        if (inclusive != other.inclusive) return false
        return true
    }

    /**
     * The result is cached in the inherited hashCode field, with 0 meaning not yet computed. A
     * combination that really hashes to 0 is therefore recomputed on every call.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + limit.hashCode()
            result = result * 37 + inclusive.hashCode()
            hashCode = result
        }
        return result
    }

    /**
     * unknownFields is not printed, so ValueLimit(2.5, true) prints as ValueLimit{limit=2.5,
     * inclusive=true}.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """limit=$limit"""
        result += """inclusive=$inclusive"""
        return result.joinToString(prefix = "ValueLimit{", separator = ", ", postfix = "}")
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<ValueLimit> = object : ProtoAdapter<ValueLimit>(
            FieldEncoding.LENGTH_DELIMITED,
            ValueLimit::class,
            "type.googleapis.com/SelbeVan.ValueLimit",
            Syntax.PROTO_3,
            null,
            "messages.proto"
        ) {
            // This must match the bytes written by both encode overloads. For limit 2.5 and
            // inclusive true, that is a 1-byte key plus 8 fixed bytes, then a 1-byte key plus 1
            // byte, giving 11 bytes plus any unknown bytes.
            override fun encodedSize(value: ValueLimit): Int {
                var size = value.unknownFields.size
                // -0.0 compares equal to 0.0 here, so a negative zero is not written and decodes
                // back as 0.0.
                if (value.limit != 0.0) size += ProtoAdapter.DOUBLE.encodedSizeWithTag(1,
                        value.limit)
                if (value.inclusive) size += ProtoAdapter.BOOL.encodedSizeWithTag(2,
                        value.inclusive)
                return size
            }

            override fun encode(writer: ProtoWriter, value: ValueLimit) {
                if (value.limit != 0.0) ProtoAdapter.DOUBLE.encodeWithTag(writer, 1,
                    value.limit)
                if (value.inclusive) ProtoAdapter.BOOL.encodeWithTag(writer, 2,
                    value.inclusive)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer fills from the end, so steps run in the opposite order (unknown
            // bytes, then tag 2, then tag 1) to produce the same byte order as the forward encode.
            override fun encode(writer: ReverseProtoWriter, value: ValueLimit) {
                writer.writeBytes(value.unknownFields)
                if (value.inclusive) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.inclusive)
                if (value.limit != 0.0) ProtoAdapter.DOUBLE.encodeWithTag(writer, 1, value.limit)
            }

            // Each tag-1 or tag-2 occurrence overwrites the local, so when a tag repeats, the last
            // value read wins. forEachTag returns the bytes of the tags sent to readUnknownField.
            override fun decode(reader: ProtoReader): ValueLimit {
                var limit: Double = 0.0
                var inclusive: Boolean = false
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> limit = ProtoAdapter.DOUBLE.decode(reader)
                        2 -> inclusive = ProtoAdapter.BOOL.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return ValueLimit(
                    limit = limit,
                    inclusive = inclusive,
                    unknownFields = unknownFields
                )
            }

            // Only the unknown bytes are dropped, and limit and inclusive are kept as they are.
            override fun redact(value: ValueLimit): ValueLimit = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
