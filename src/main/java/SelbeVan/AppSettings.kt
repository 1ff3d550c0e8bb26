/*
 * Holds a proto3 settings message and converts it to and from the protobuf wire format. The class
 * stores seven fields plus any bytes carrying tags it does not declare, and the companion ADAPTER
 * measures, writes, reads and redacts instances. Encoding skips each field equal to its default,
 * so a default instance writes only its preserved unknown bytes. Decoding starts every field at
 * that default and fills in whichever tags appear. Instances are not changed in place: changes go
 * through copy, and the cached hash code relies on that.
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
import com.squareup.wire.internal.sanitize
import okio.ByteString
import kotlin.DeprecationLevel

/**
 * Each field is labelled OMIT_IDENTITY, so a value equal to its default (empty text, false, 0, or
 * null for window_params) is left out of the encoding and reads back as that default. Tags 3, 7, 8
 * and 9 are not declared here, so bytes carrying them end up in unknownFields.
 */
class AppSettings(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "activeAccountName",
    schemaIndex = 0
  )
  val active_account_name: String = "",
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "isTestMode",
    schemaIndex = 1
  )
  val is_test_mode: Boolean = false,
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "stopNagging",
    schemaIndex = 2
  )
  val stop_nagging: Boolean = false,
  @field:WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "bulletinVersion",
    schemaIndex = 3
  )
  val bulletin_version: Int = 0,
  @field:WireField(
    tag = 6,
    adapter = "SelbeVan.WindowParams#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "windowParams",
    schemaIndex = 4
  )
  val window_params: WindowParams? = null,
  @field:WireField(
    tag = 10,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "deviceUUID",
    schemaIndex = 5
  )
  val device_UUID: String = "",
  @field:WireField(
    tag = 11,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "encAppRefreshToken",
    schemaIndex = 6
  )
  val enc_app_refresh_token: String = "",
  unknownFields: ByteString = ByteString.EMPTY
) : Message<AppSettings, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN
  )
  // Hidden from Kotlin callers, and it always throws AssertionError; build changed instances with
  // copy instead.
  override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is AppSettings) return false
    // Unknown bytes take part in the comparison, so two messages with equal declared fields but
    // different preserved unknown tags compare unequal.
    if (unknownFields != other.unknownFields) return false
    if (active_account_name != other.active_account_name) return false
    if (is_test_mode != other.is_test_mode) return false
    if (stop_nagging != other.stop_nagging) return false
    if (bulletin_version != other.bulletin_version) return false
    if (window_params != other.window_params) return false
    if (device_UUID != other.device_UUID) return false
    if (enc_app_refresh_token != other.enc_app_refresh_token) return false
    return true
  }

  override fun hashCode(): Int {
    // hashCode is the inherited cache, and 0 means not yet computed, so a result that itself comes
    // out 0 is recomputed on every call. Fields are folded in a fixed order with multiplier 37,
    // covering the same fields that equals compares.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + active_account_name.hashCode()
      result = result * 37 + is_test_mode.hashCode()
      result = result * 37 + stop_nagging.hashCode()
      result = result * 37 + bulletin_version.hashCode()
      result = result * 37 + (window_params?.hashCode() ?: 0)
      result = result * 37 + device_UUID.hashCode()
      result = result * 37 + enc_app_refresh_token.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // String fields go through sanitize before being joined. window_params is listed only when
    // present, so a null value leaves no entry at all.
    result += """active_account_name=${sanitize(active_account_name)}"""
    result += """is_test_mode=$is_test_mode"""
    result += """stop_nagging=$stop_nagging"""
    result += """bulletin_version=$bulletin_version"""
    if (window_params != null) result += """window_params=$window_params"""
    result += """device_UUID=${sanitize(device_UUID)}"""
    result += """enc_app_refresh_token=${sanitize(enc_app_refresh_token)}"""
    return result.joinToString(prefix = "AppSettings{", separator = ", ", postfix = "}")
  }

  // Returns a new instance, and any argument not given keeps this instance's value, including its
  // unknown bytes.
  fun copy(
    active_account_name: String = this.active_account_name,
    is_test_mode: Boolean = this.is_test_mode,
    stop_nagging: Boolean = this.stop_nagging,
    bulletin_version: Int = this.bulletin_version,
    window_params: WindowParams? = this.window_params,
    device_UUID: String = this.device_UUID,
    enc_app_refresh_token: String = this.enc_app_refresh_token,
    unknownFields: ByteString = this.unknownFields
  ): AppSettings = AppSettings(active_account_name, is_test_mode, stop_nagging, bulletin_version,
      window_params, device_UUID, enc_app_refresh_token, unknownFields)

  companion object {
    // JvmField exposes ADAPTER as a plain static field, which is the form named by adapter strings
    // such as SelbeVan.WindowParams#ADAPTER on the fields above.
    @JvmField
    val ADAPTER: ProtoAdapter<AppSettings> = object : ProtoAdapter<AppSettings>(
      FieldEncoding.LENGTH_DELIMITED, 
      AppSettings::class, 
      "type.googleapis.com/SelbeVan.AppSettings", 
      Syntax.PROTO_3, 
      null, 
      "messages.proto"
    ) {
      // Must count exactly the bytes that encode writes, using the same default checks field by
      // field. For example, bulletin_version = 5 with every other field at its default and no
      // unknown bytes gives 2: one key byte for tag 5 and one varint byte for the value. A
      // negative INT32 takes ten value bytes.
      override fun encodedSize(value: AppSettings): Int {
        var size = value.unknownFields.size
        if (value.active_account_name != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.active_account_name)
        if (value.is_test_mode != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(2, value.is_test_mode)
        if (value.stop_nagging != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(4, value.stop_nagging)
        if (value.bulletin_version != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(5, value.bulletin_version)
        if (value.window_params != null) size += WindowParams.ADAPTER.encodedSizeWithTag(6, value.window_params)
        if (value.device_UUID != "") size += ProtoAdapter.STRING.encodedSizeWithTag(10, value.device_UUID)
        if (value.enc_app_refresh_token != "") size += ProtoAdapter.STRING.encodedSizeWithTag(11, value.enc_app_refresh_token)
        return size
      }

      override fun encode(writer: ProtoWriter, value: AppSettings) {
        if (value.active_account_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.active_account_name)
        if (value.is_test_mode != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.is_test_mode)
        if (value.stop_nagging != false) ProtoAdapter.BOOL.encodeWithTag(writer, 4, value.stop_nagging)
        if (value.bulletin_version != 0) ProtoAdapter.INT32.encodeWithTag(writer, 5, value.bulletin_version)
        if (value.window_params != null) WindowParams.ADAPTER.encodeWithTag(writer, 6, value.window_params)
        if (value.device_UUID != "") ProtoAdapter.STRING.encodeWithTag(writer, 10, value.device_UUID)
        if (value.enc_app_refresh_token != "") ProtoAdapter.STRING.encodeWithTag(writer, 11, value.enc_app_refresh_token)
        // Unknown bytes go last, after all declared fields, which are written in ascending tag
        // order.
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: AppSettings) {
        // The reverse writer builds its output from the end backwards. Unknown bytes are therefore
        // written first and tags in descending order, so the finished bytes match the forward
        // encode.
        writer.writeBytes(value.unknownFields)
        if (value.enc_app_refresh_token != "") ProtoAdapter.STRING.encodeWithTag(writer, 11, value.enc_app_refresh_token)
        if (value.device_UUID != "") ProtoAdapter.STRING.encodeWithTag(writer, 10, value.device_UUID)
        if (value.window_params != null) WindowParams.ADAPTER.encodeWithTag(writer, 6, value.window_params)
        if (value.bulletin_version != 0) ProtoAdapter.INT32.encodeWithTag(writer, 5, value.bulletin_version)
        if (value.stop_nagging != false) ProtoAdapter.BOOL.encodeWithTag(writer, 4, value.stop_nagging)
        if (value.is_test_mode != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.is_test_mode)
        if (value.active_account_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.active_account_name)
      }

      override fun decode(reader: ProtoReader): AppSettings {
        var active_account_name: String = ""
        var is_test_mode: Boolean = false
        var stop_nagging: Boolean = false
        var bulletin_version: Int = 0
        var window_params: WindowParams? = null
        var device_UUID: String = ""
        var enc_app_refresh_token: String = ""
        // beginMessage returns a token that must be passed to endMessageAndGetUnknownFields after
        // the loop. nextTag returns -1 once this message's bytes are used up.
        val token = reader.beginMessage()
        while (true) {
          when (val tag = reader.nextTag()) {
            -1 -> break
            // A tag that occurs more than once overwrites its earlier value. This includes
            // window_params at tag 6, which is replaced rather than merged.
            1 -> active_account_name = ProtoAdapter.STRING.decode(reader)
            2 -> is_test_mode = ProtoAdapter.BOOL.decode(reader)
            4 -> stop_nagging = ProtoAdapter.BOOL.decode(reader)
            5 -> bulletin_version = ProtoAdapter.INT32.decode(reader)
            6 -> window_params = WindowParams.ADAPTER.decode(reader)
            10 -> device_UUID = ProtoAdapter.STRING.decode(reader)
            11 -> enc_app_refresh_token = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // Fields whose tags never appeared keep their defaults. Bytes skipped by readUnknownField
        // are collected here, so a later encode writes them back.
        return AppSettings(
          active_account_name = active_account_name,
          is_test_mode = is_test_mode,
          stop_nagging = stop_nagging,
          bulletin_version = bulletin_version,
          window_params = window_params,
          device_UUID = device_UUID,
          enc_app_refresh_token = enc_app_refresh_token,
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // Keeps every scalar and string field as it is, redacts window_params through its own
      // adapter, and drops all unknown bytes.
      override fun redact(value: AppSettings): AppSettings = value.copy(
        window_params = value.window_params?.let(WindowParams.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    // Fixed version marker used by Java serialization of this class.
    private const val serialVersionUID: Long = 0L
  }
}
