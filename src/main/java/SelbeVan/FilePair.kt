/*
 * Defines an immutable proto3 message with two string fields, tag 1 and tag 2, together with the
 * Wire adapter that sizes, writes, reads and redacts it. Fields equal to the empty string are left
 * off the wire when writing and come back as empty defaults when reading. Tags the decoder does
 * not recognize are kept as raw bytes in unknownFields and written back after the known fields.
 * Those bytes also take part in equality and hashing.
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
import com.squareup.wire.`internal`.sanitize
import okio.ByteString

class FilePair(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  val fileName: String = "",
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "encPassword",
    schemaIndex = 1,
  )
  val enc_password: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<FilePair, Nothing>(ADAPTER, unknownFields) {

  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN
  )
  /**
   * Always throws, so callers build changed values with copy instead.
   */
  override fun newBuilder(): Nothing = throw
      AssertionError(
          "Builders are deprecated and only available in a javaInterop build; see " +
          "https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is FilePair) return false
    if (unknownFields != other.unknownFields) return false
    if (fileName != other.fileName) return false
    if (enc_password != other.enc_password) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is cached in the inherited field, with 0 meaning not yet computed, so a hash that
    // really is 0 is recomputed on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + fileName.hashCode()
      result = result * 37 + enc_password.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Each value passes through sanitize before joining, giving output shaped like
    // FilePair{fileName=..., enc_password=...}.
    result += """fileName=${sanitize(fileName)}"""
    result += """enc_password=${sanitize(enc_password)}"""
    return result.joinToString(prefix = "FilePair{", separator = ", ", postfix = "}")
  }

  fun copy(
    fileName: String = this.fileName,
    enc_password: String = this.enc_password,
    unknownFields: ByteString = this.unknownFields,
  ): FilePair = FilePair(fileName, enc_password, unknownFields)

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<FilePair> = object : ProtoAdapter<FilePair>(
      FieldEncoding.LENGTH_DELIMITED, 
      FilePair::class, 
      "type.googleapis.com/SelbeVan.FilePair", 
      Syntax.PROTO_3, 
      null, 
      "messages.proto"
    ) {
      // Adds the unknown bytes to one tag, length and data block per non-empty field; for example,
      // fileName "ab" adds 1 tag byte, 1 length byte and 2 data bytes, which is 4.
      override fun encodedSize(value: FilePair): Int {
        var size = value.unknownFields.size
        if (value.fileName != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.fileName)
        if (value.enc_password != "") size +=
            ProtoAdapter.STRING.encodedSizeWithTag(2, value.enc_password)
        return size
      }

      override fun encode(writer: ProtoWriter, value: FilePair) {
        if (value.fileName != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.fileName)
        if (value.enc_password != "") ProtoAdapter.STRING.encodeWithTag(writer, 2,
            value.enc_password)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from back to front, so steps run in the opposite order
      // to get the same output as the forward encode: tag 1 first, unknown bytes last.
      override fun encode(writer: ReverseProtoWriter, value: FilePair) {
        writer.writeBytes(value.unknownFields)
        if (value.enc_password != "") ProtoAdapter.STRING.encodeWithTag(writer, 2,
            value.enc_password)
        if (value.fileName != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.fileName)
      }

      override fun decode(reader: ProtoReader): FilePair {
        var fileName: String = ""
        var enc_password: String = ""
        // forEachTag returns the bytes gathered by readUnknownField; if a known tag appears twice,
        // the later value overwrites the earlier one.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> fileName = ProtoAdapter.STRING.decode(reader)
            2 -> enc_password = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return FilePair(
          fileName = fileName,
          enc_password = enc_password,
          unknownFields = unknownFields
        )
      }

      // Only the unknown bytes are dropped, and both string fields are carried over unchanged.
      override fun redact(value: FilePair): FilePair = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
