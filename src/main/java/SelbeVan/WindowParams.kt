/*
 * WindowParams is a proto3 message that carries a window's position, size and full-screen flag,
 * and keeps any bytes it could not map to a field in unknownFields. The companion ADAPTER turns it
 * into bytes and back. On write it skips any field equal to 0 or false. On read each field starts
 * from that same default, so an omitted field reads back as 0 or false. Unknown tags met while
 * decoding are kept and written again after the known fields, so they survive a round trip.
 * equals, hashCode and copy all take unknownFields into account, while toString and redact leave
 * them out.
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
import kotlin.DeprecationLevel
import kotlin.jvm.JvmField
import okio.ByteString

/**
 * Each tag is the field's wire number. OMIT_IDENTITY matches the adapter's checks, which leave out
 * 0 and false when writing.
 */
@StabilityInferred(parameters = 0)
class WindowParams(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        jsonName = "xPos",
        schemaIndex = 0,
        label = WireField.Label.OMIT_IDENTITY
    )
    val x_pos: Int = 0,
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        jsonName = "yPos",
        schemaIndex = 1,
        label = WireField.Label.OMIT_IDENTITY
    )
    val y_pos: Int = 0,
    @field:WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        schemaIndex = 2,
        label = WireField.Label.OMIT_IDENTITY
    )
    val width: Int = 0,
    @field:WireField(
        tag = 4,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        schemaIndex = 3,
        label = WireField.Label.OMIT_IDENTITY
    )
    val height: Int = 0,
    @field:WireField(
        tag = 5,
        adapter = "com.squareup.wire.ProtoAdapter#BOOL",
        jsonName = "fullScreen",
        schemaIndex = 4,
        label = WireField.Label.OMIT_IDENTITY
    )
    val full_screen: Boolean = false,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<WindowParams, Nothing>(ADAPTER, unknownFields) {
    @Deprecated(
        message = "Shouldn't be used in Kotlin",
        level = DeprecationLevel.HIDDEN
    )
    /**
     * Calling this always throws AssertionError, and Kotlin callers cannot see it. Use copy to
     * derive a changed instance.
     */
    override fun newBuilder(): Nothing = throw
        AssertionError("Builders are deprecated and only available in a javaInterop " +
        "build; see https://square.github.io/wire/wire_compiler/#kotlin")

    /**
     * unknownFields are compared first, so two messages with equal known values but different kept
     * unknown bytes are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is WindowParams) return false
        if (unknownFields != other.unknownFields) return false
        if (x_pos != other.x_pos) return false
        if (y_pos != other.y_pos) return false
        if (width != other.width) return false
        if (height != other.height) return false
        if (full_screen != other.full_screen) return false
        return true
    }

    override fun hashCode(): Int {
        // hashCode is a cache held by Message, and 0 means not yet computed. If the real hash
        // happens to be 0, it is recomputed on every call.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            // Each step multiplies the running value by 37 and adds the next field's hash. Int
            // overflow wraps silently, so large values stay valid. A Boolean hashes to 1231 for
            // true and 1237 for false.
            result = result * 37 + x_pos.hashCode()
            result = result * 37 + y_pos.hashCode()
            result = result * 37 + width.hashCode()
            result = result * 37 + height.hashCode()
            result = result * 37 + full_screen.hashCode()
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        // unknownFields are not printed. For example, (10, 20, 800, 600, false) gives
        // WindowParams{x_pos=10, y_pos=20, width=800, height=600, full_screen=false}.
        val result = mutableListOf<String>()
        result += """x_pos=$x_pos"""
        result += """y_pos=$y_pos"""
        result += """width=$width"""
        result += """height=$height"""
        result += """full_screen=$full_screen"""
        return result.joinToString(prefix = "WindowParams{", separator = ", ", postfix = "}")
    }

    /**
     * Any argument left out keeps this instance's value, and that includes the retained
     * unknownFields.
     */
    fun copy(
        x_pos: Int = this.x_pos,
        y_pos: Int = this.y_pos,
        width: Int = this.width,
        height: Int = this.height,
        full_screen: Boolean = this.full_screen,
        unknownFields: ByteString = this.unknownFields,
    ): WindowParams = WindowParams(x_pos, y_pos, width, height, full_screen, unknownFields)

    companion object {
        private const val serialVersionUID: Long = 0L

        // The adapter encodes the message as length-delimited. The type URL and "messages.proto"
        // identify it when it is packed or looked up by schema.
        @JvmField
        val ADAPTER: ProtoAdapter<WindowParams> = object : ProtoAdapter<WindowParams>(
            FieldEncoding.LENGTH_DELIMITED, 
            WindowParams::class, 
            "type.googleapis.com/SelbeVan.WindowParams", 
            Syntax.PROTO_3, 
            null, 
            "messages.proto"
        ) {
            // This must skip exactly the same fields as encode, or a length prefix written from
            // this size will not match the bytes. Example: only x_pos = 5 gives a 1-byte key plus
            // a 1-byte varint, which is 2. A negative x_pos such as -1 takes a 10-byte varint, so
            // it adds 11.
            override fun encodedSize(`value`: WindowParams): Int {
                var size = value.unknownFields.size
                if (value.x_pos != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.x_pos)
                if (value.y_pos != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.y_pos)
                if (value.width != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(3, value.width)
                if (value.height != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(4, value.height)
                if (value.full_screen != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(5, value.full_screen)
                return size
            }

            // Known fields go out in ascending tag order, and the raw unknown bytes are appended
            // after them unchanged.
            override fun encode(writer: ProtoWriter, `value`: WindowParams) {
                if (value.x_pos != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.x_pos)
                if (value.y_pos != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.y_pos)
                if (value.width != 0) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.width)
                if (value.height != 0) ProtoAdapter.INT32.encodeWithTag(writer, 4, value.height)
                if (value.full_screen != false) ProtoAdapter.BOOL.encodeWithTag(writer, 5, value.full_screen)
                writer.writeBytes(value.unknownFields)
            }

            // A ReverseProtoWriter fills its buffer from the end. Writing unknownFields first and
            // then the tags from 5 down to 1 therefore yields the same byte order as the forward
            // encode.
            override fun encode(writer: ReverseProtoWriter, `value`: WindowParams) {
                writer.writeBytes(value.unknownFields)
                if (value.full_screen != false) ProtoAdapter.BOOL.encodeWithTag(writer, 5, value.full_screen)
                if (value.height != 0) ProtoAdapter.INT32.encodeWithTag(writer, 4, value.height)
                if (value.width != 0) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.width)
                if (value.y_pos != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.y_pos)
                if (value.x_pos != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.x_pos)
            }

            // Locals start at the proto3 defaults because absent fields are never written. If a
            // tag appears more than once, the last value read wins.
            override fun decode(reader: ProtoReader): WindowParams {
                var x_pos: Int = 0
                var y_pos: Int = 0
                var width: Int = 0
                var height: Int = 0
                var full_screen: Boolean = false
                // forEachTag returns the bytes of every tag routed to readUnknownField. Those
                // bytes become the new message's unknownFields.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> x_pos = ProtoAdapter.INT32.decode(reader)
                        2 -> y_pos = ProtoAdapter.INT32.decode(reader)
                        3 -> width = ProtoAdapter.INT32.decode(reader)
                        4 -> height = ProtoAdapter.INT32.decode(reader)
                        5 -> full_screen = ProtoAdapter.BOOL.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return WindowParams(
                    x_pos = x_pos,
                    y_pos = y_pos,
                    width = width,
                    height = height,
                    full_screen = full_screen,
                    unknownFields = unknownFields
                )
            }

            // No field here is marked for redaction, so only the unknown bytes are dropped and
            // every known value is kept.
            override fun redact(`value`: WindowParams): WindowParams = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }
    }
}
