/*
 * Defines the AccountSettings protobuf message (proto3) and its Wire ProtoAdapter, which sizes,
 * writes, reads and redacts it. Decoding gathers fields into locals and then builds one immutable
 * instance. Both encoders skip fields still at their default value, and encodedSize has to count
 * exactly the bytes the forward encoder writes. The reverse encoder writes the same fields in the
 * opposite order. The hash code is computed once and cached in the field inherited from Message.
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
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import com.squareup.wire.internal.sanitize
import okio.ByteString
import kotlin.DeprecationLevel
import kotlin.jvm.JvmField

/**
 * Fields labelled OMIT_IDENTITY are not written when they hold "" or null, so after a round trip
 * an empty string and a missing field look the same. Tags 6 and 9 have no case in decode, so any
 * bytes carrying them are kept in unknownFields and written out again.
 */
@StabilityInferred(parameters = 0)
class AccountSettings(
  @WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  val name: String = "",
  @WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
  )
  val nino: String = "",
  @WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2,
  )
  val vrn: String = "",
  @WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "activeTaxYear",
    schemaIndex = 3,
  )
  val active_tax_year: String = "",
  @WireField(
    tag = 5,
    adapter = "SelbeVan.AgentSettings#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 4,
  )
  val agent: AgentSettings? = null,
  @WireField(
    tag = 7,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "encRefreshToken",
    schemaIndex = 5,
  )
  val enc_refresh_token: String = "",
  @WireField(
    tag = 8,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "encAccessToken",
    schemaIndex = 6,
  )
  val enc_access_token: String = "",
  data_source_pairs: List<FilePair> = emptyList(),
  @WireField(
    tag = 11,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "testUserJson",
    schemaIndex = 8,
  )
  val test_user_json: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<AccountSettings, Nothing>(ADAPTER, unknownFields) {
  // This property is declared in the class body and not in the constructor because the constructor
  // argument must first pass through immutableCopyOf. Its schemaIndex of 7 still places it between
  // enc_access_token and test_user_json in schema order.
  @WireField(
    tag = 10,
    adapter = "SelbeVan.FilePair#ADAPTER",
    label = WireField.Label.REPEATED,
    jsonName = "dataSourcePairs",
    schemaIndex = 7,
  )
  // The value goes through immutableCopyOf instead of being assigned directly, because decode
  // passes in the MutableList it filled while reading.
  val data_source_pairs: List<FilePair> = immutableCopyOf("data_source_pairs", data_source_pairs)

  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  // Builders are not offered in Kotlin and every call throws, so use copy() to change fields.
  override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; " +
      "see https://square.github.io/wire/wire_compiler/#kotlin")

  // unknownFields is compared first, so two messages with equal known fields but different kept
  // unknown bytes are not equal.
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is AccountSettings) return false
    if (unknownFields != other.unknownFields) return false
    if (name != other.name) return false
    if (nino != other.nino) return false
    if (vrn != other.vrn) return false
    if (active_tax_year != other.active_tax_year) return false
    if (agent != other.agent) return false
    if (enc_refresh_token != other.enc_refresh_token) return false
    if (enc_access_token != other.enc_access_token) return false
    if (data_source_pairs != other.data_source_pairs) return false
    if (test_user_json != other.test_user_json) return false
    return true
  }

  // A cached value of 0 means "not yet computed", so a message whose hash really is 0 is
  // recomputed on every call. Each step folds in one field as result * 37 + fieldHash: a running 2
  // followed by a field hashing to 5 gives 79.
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + name.hashCode()
      result = result * 37 + nino.hashCode()
      result = result * 37 + vrn.hashCode()
      result = result * 37 + active_tax_year.hashCode()
      // A null agent adds 0, the same as an agent that hashes to 0.
      result = result * 37 + (agent?.hashCode() ?: 0)
      result = result * 37 + enc_refresh_token.hashCode()
      result = result * 37 + enc_access_token.hashCode()
      result = result * 37 + data_source_pairs.hashCode()
      result = result * 37 + test_user_json.hashCode()
      hashCode = result
    }
    return result
  }

  // String fields are shown through sanitize. agent appears only when non-null, and
  // data_source_pairs only when not empty.
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """name=${sanitize(name)}"""
    result += """nino=${sanitize(nino)}"""
    result += """vrn=${sanitize(vrn)}"""
    result += """active_tax_year=${sanitize(active_tax_year)}"""
    if (agent != null) result += """agent=$agent"""
    result += """enc_refresh_token=${sanitize(enc_refresh_token)}"""
    result += """enc_access_token=${sanitize(enc_access_token)}"""
    if (data_source_pairs.isNotEmpty()) result += """data_source_pairs=$data_source_pairs"""
    result += """test_user_json=${sanitize(test_user_json)}"""
    return result.joinToString(prefix = "AccountSettings{", separator = ", ", postfix = "}")
  }

  // A list passed here goes through the constructor again, so it is handled by immutableCopyOf
  // just like a list passed at construction.
  fun copy(
    name: String = this.name,
    nino: String = this.nino,
    vrn: String = this.vrn,
    active_tax_year: String = this.active_tax_year,
    agent: AgentSettings? = this.agent,
    enc_refresh_token: String = this.enc_refresh_token,
    enc_access_token: String = this.enc_access_token,
    data_source_pairs: List<FilePair> = this.data_source_pairs,
    test_user_json: String = this.test_user_json,
    unknownFields: ByteString = this.unknownFields,
  ): AccountSettings = AccountSettings(name, nino, vrn, active_tax_year, agent, enc_refresh_token,
      enc_access_token, data_source_pairs, test_user_json, unknownFields)

  companion object {
    // @JvmField makes ADAPTER a plain static field when used from Java. The adapter strings in
    // @WireField, such as "SelbeVan.AgentSettings#ADAPTER", point to fields named in this form.
    @JvmField
    val ADAPTER: ProtoAdapter<AccountSettings> = object :
        ProtoAdapter<AccountSettings>(
      FieldEncoding.LENGTH_DELIMITED, 
      AccountSettings::class, 
      "type.googleapis.com/SelbeVan.AccountSettings", 
      Syntax.PROTO_3, 
      null, 
      "messages.proto"
    ) {
      // Every condition here must match the one in encode(ProtoWriter). Otherwise the computed
      // size and the bytes actually written differ. For example, name = "ab" adds 1 tag byte, 1
      // length byte and 2 data bytes, for 4 in total.
      override fun encodedSize(`value`: AccountSettings): Int {
        var size = value.unknownFields.size
        if (value.name != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.name)
        if (value.nino != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.nino)
        if (value.vrn != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.vrn)
        if (value.active_tax_year != "") size +=
            ProtoAdapter.STRING.encodedSizeWithTag(4, value.active_tax_year)
        if (value.agent != null) size += AgentSettings.ADAPTER.encodedSizeWithTag(5, value.agent)
        if (value.enc_refresh_token != "") size +=
            ProtoAdapter.STRING.encodedSizeWithTag(7, value.enc_refresh_token)
        if (value.enc_access_token != "") size +=
            ProtoAdapter.STRING.encodedSizeWithTag(8, value.enc_access_token)
        // The repeated adapter is called without a guard, and an empty list adds 0 bytes.
        size += FilePair.ADAPTER.asRepeated().encodedSizeWithTag(10, value.data_source_pairs)
        if (value.test_user_json != "") size +=
            ProtoAdapter.STRING.encodedSizeWithTag(11, value.test_user_json)
        return size
      }

      // Fields are written in ascending tag order, and the kept unknown bytes are appended last.
      override fun encode(writer: ProtoWriter, `value`: AccountSettings) {
        if (value.name != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.name)
        if (value.nino != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.nino)
        if (value.vrn != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.vrn)
        if (value.active_tax_year != "") ProtoAdapter.STRING.encodeWithTag(writer, 4,
            value.active_tax_year)
        if (value.agent != null) AgentSettings.ADAPTER.encodeWithTag(writer, 5, value.agent)
        if (value.enc_refresh_token != "") ProtoAdapter.STRING.encodeWithTag(writer, 7,
            value.enc_refresh_token)
        if (value.enc_access_token != "") ProtoAdapter.STRING.encodeWithTag(writer, 8,
            value.enc_access_token)
        FilePair.ADAPTER.asRepeated().encodeWithTag(writer, 10, value.data_source_pairs)
        if (value.test_user_json != "") ProtoAdapter.STRING.encodeWithTag(writer, 11,
            value.test_user_json)
        writer.writeBytes(value.unknownFields)
      }

      // A ReverseProtoWriter fills its output from the end backwards, so fields are written here
      // in descending tag order and unknownFields goes first. The final bytes then match the
      // forward encoder. A new field must be added in mirrored positions in both encode methods.
      override fun encode(writer: ReverseProtoWriter, `value`: AccountSettings) {
        writer.writeBytes(value.unknownFields)
        if (value.test_user_json != "") ProtoAdapter.STRING.encodeWithTag(writer, 11,
            value.test_user_json)
        FilePair.ADAPTER.asRepeated().encodeWithTag(writer, 10, value.data_source_pairs)
        if (value.enc_access_token != "") ProtoAdapter.STRING.encodeWithTag(writer, 8,
            value.enc_access_token)
        if (value.enc_refresh_token != "") ProtoAdapter.STRING.encodeWithTag(writer, 7,
            value.enc_refresh_token)
        if (value.agent != null) AgentSettings.ADAPTER.encodeWithTag(writer, 5, value.agent)
        if (value.active_tax_year != "") ProtoAdapter.STRING.encodeWithTag(writer, 4,
            value.active_tax_year)
        if (value.vrn != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.vrn)
        if (value.nino != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.nino)
        if (value.name != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.name)
      }

      // Locals start at the same defaults as the constructor, so a field absent from the input
      // stays "" or null.
      override fun decode(reader: ProtoReader): AccountSettings {
        var name: String = ""
        var nino: String = ""
        var vrn: String = ""
        var active_tax_year: String = ""
        var agent: AgentSettings? = null
        var enc_refresh_token: String = ""
        var enc_access_token: String = ""
        val data_source_pairs = mutableListOf<FilePair>()
        var test_user_json: String = ""
        // forEachTag calls the lambda once per tag in input order and returns the bytes gathered
        // by readUnknownField.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // If a scalar tag appears more than once, the last value read wins.
            1 -> name = ProtoAdapter.STRING.decode(reader)
            2 -> nino = ProtoAdapter.STRING.decode(reader)
            3 -> vrn = ProtoAdapter.STRING.decode(reader)
            4 -> active_tax_year = ProtoAdapter.STRING.decode(reader)
            // A second tag 5 replaces the earlier agent instead of merging with it.
            5 -> agent = AgentSettings.ADAPTER.decode(reader)
            7 -> enc_refresh_token = ProtoAdapter.STRING.decode(reader)
            8 -> enc_access_token = ProtoAdapter.STRING.decode(reader)
            // Each occurrence of tag 10 appends one element, so the elements keep the order they
            // had in the input.
            10 -> data_source_pairs.add(FilePair.ADAPTER.decode(reader))
            11 -> test_user_json = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return AccountSettings(
          name = name,
          nino = nino,
          vrn = vrn,
          active_tax_year = active_tax_year,
          agent = agent,
          enc_refresh_token = enc_refresh_token,
          enc_access_token = enc_access_token,
          data_source_pairs = data_source_pairs,
          test_user_json = test_user_json,
          unknownFields = unknownFields
        )
      }

      // The string fields are copied unchanged. Only the nested agent and list elements are passed
      // to their own adapters' redact, and the kept unknown bytes are dropped.
      override fun redact(`value`: AccountSettings): AccountSettings = value.copy(
        agent = value.agent?.let(AgentSettings.ADAPTER::redact),
        data_source_pairs = value.data_source_pairs.redactElements(FilePair.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }

    // serialVersionUID stays fixed at 0 for Java serialization of this class.
    private const val serialVersionUID: Long = 0L
  }
}
