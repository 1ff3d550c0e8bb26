/*
 * Defines a proto3 message with two string fields (tags 2 and 3) and the Wire ProtoAdapter that
 * sizes, encodes, decodes and redacts it. The adapter's decode builds instances through the
 * constructor, and its encoders read the fields back, skipping empty strings, so an empty value
 * and a missing one look identical on the wire. Tags the adapter does not recognise are kept as
 * raw unknownFields bytes and written out again on encode.
 */
package SelbeVan

import androidx.compose.runtime.internal.StabilityInferred
import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireField
import com.squareup.wire.internal.sanitize
import kotlin.DeprecationLevel
import okio.ByteString

/**
 * Represents settings related to an agent.
 */
@StabilityInferred(parameters = 0)
class AgentSettings(
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
    )
    val asn: String = "",
    /**
     * The selected client name.
     */
    @field:WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "selectedClientName",
        schemaIndex = 1,
    )
    val selected_client_name: String = "",
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<AgentSettings, Nothing>(ADAPTER, unknownFields) {
    @Deprecated(
        message = "Shouldn't be used in Kotlin",
        level = DeprecationLevel.HIDDEN,
    )
    /**
     * Instances are built with the constructor or copy instead; calling this always throws.
     */
    override fun newBuilder(): Nothing = throw
            AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is AgentSettings) return false
        // Unknown bytes take part in equality, so two messages with equal fields but different
        // unrecognised tags are not equal.
        if (unknownFields != other.unknownFields) return false
        if (asn != other.asn) return false
        if (selected_client_name != other.selected_client_name) return false
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode
        // Zero in the inherited cache means the hash has not been computed yet. A hash that really
        // comes out as 0 is therefore recomputed on every call.
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + asn.hashCode()
            result = result * 37 + selected_client_name.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // Only the two known fields are printed; unknownFields never appears in the text.
        result += """asn=${sanitize(asn)}"""
        result += """selected_client_name=${sanitize(selected_client_name)}"""
        return result.joinToString(prefix = "AgentSettings{", separator = ", ", postfix = "}")
    }

    /**
     * Any argument left out keeps this instance's value, including the unknown bytes.
     */
    fun copy(
        asn: String = this.asn,
        selected_client_name: String = this.selected_client_name,
        unknownFields: ByteString = this.unknownFields,
    ): AgentSettings = AgentSettings(asn, selected_client_name, unknownFields)

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<AgentSettings> = object : ProtoAdapter<AgentSettings>(
            FieldEncoding.LENGTH_DELIMITED,
            AgentSettings::class,
            "type.googleapis.com/SelbeVan.AgentSettings",
            Syntax.PROTO_3,
            null,
            "messages.proto"
        ) {
            override fun encodedSize(value: AgentSettings): Int {
                var size = value.unknownFields.size
                // The size must match what encode writes, so it skips the same empty strings and
                // adds the unknown bytes that encode appends.
                if (value.asn != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.asn)
                if (value.selected_client_name != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.selected_client_name)
                return size
            }

            override fun encode(writer: ProtoWriter, value: AgentSettings) {
                if (value.asn != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.asn)
                if (value.selected_client_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.selected_client_name)
                // Unknown fields go after the known ones, so bytes kept from decoding are passed
                // on unchanged.
                writer.writeBytes(value.unknownFields)
            }

            // This writer fills from the end backwards, so the steps run in the reverse of the
            // forward encode to give the same byte order: tag 2, tag 3, then unknown bytes.
            override fun encode(writer: ReverseProtoWriter, value: AgentSettings) {
                writer.writeBytes(value.unknownFields)
                if (value.selected_client_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.selected_client_name)
                if (value.asn != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.asn)
            }

            override fun decode(reader: ProtoReader): AgentSettings {
                var asn: String = ""
                var selected_client_name: String = ""
                // forEachTag returns the bytes of every field sent to readUnknownField. If a tag
                // repeats, the last value read wins; a missing tag leaves the field as "".
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        2 -> asn = ProtoAdapter.STRING.decode(reader)
                        3 -> selected_client_name = ProtoAdapter.STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return AgentSettings(
                    asn = asn,
                    selected_client_name = selected_client_name,
                    unknownFields = unknownFields
                )
            }

            // Only the unknown bytes are dropped; asn and selected_client_name are kept as they
            // are.
            override fun redact(value: AgentSettings): AgentSettings = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
