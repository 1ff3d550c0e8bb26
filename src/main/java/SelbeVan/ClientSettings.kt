/*
 * Holds a proto3 settings message as an immutable Kotlin value and converts it to and from
 * protobuf bytes through the Wire library. The constructor keeps the strings as given and passes
 * the list and map through immutableCopyOf; equals, hashCode, toString and copy all cover the same
 * seven fields, and equals and hashCode also cover unknownFields. The companion ADAPTER does the
 * byte work: encodedSize and both encode methods skip empty strings, decode rebuilds an instance
 * tag by tag, and redact clears nested data and unknown bytes. Tags this class does not declare
 * are kept in unknownFields and written back out on encode.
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
import kotlin.DeprecationLevel

/**
 * Every string defaults to "", and with OMIT_IDENTITY an empty string is never written, so an
 * empty field and an absent field decode to the same object.
 */
public class ClientSettings(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  public val name: String = "",
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1
  )
  public val nino: String = "",
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2
  )
  public val vrn: String = "",
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "activeTaxYear",
    schemaIndex = 3
  )
  public val active_tax_year: String = "",
  data_source_pairs: List<FilePair> = emptyList(),
  @field:WireField(
    tag = 11,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "testUserJson",
    schemaIndex = 5
  )
  public val test_user_json: String = "",
  signup_detail_map: Map<String, SignupDetail> = emptyMap(),
  unknownFields: ByteString = ByteString.EMPTY
) : Message<ClientSettings, Nothing>(ADAPTER, unknownFields) {
  /**
   * schemaIndex 4 places this repeated tag-10 field between tag 4 and tag 11 in declaration order,
   * even though it is declared in the class body.
   */
  @field:WireField(
    tag = 10,
    adapter = "SelbeVan.FilePair#ADAPTER",
    label = WireField.Label.REPEATED,
    jsonName = "dataSourcePairs",
    schemaIndex = 4
  )
  /**
   * The constructor parameter of the same name goes through immutableCopyOf, labelled with the
   * field name; every other member reads this stored result.
   */
  public val data_source_pairs: List<FilePair> = immutableCopyOf("data_source_pairs",
      data_source_pairs)

  @field:WireField(
    tag = 12,
    keyAdapter = "com.squareup.wire.ProtoAdapter#STRING",
    adapter = "SelbeVan.SignupDetail#ADAPTER",
    jsonName = "signupDetailMap",
    schemaIndex = 6
  )
  /**
   * Map field with string keys and SignupDetail values; it has no label, unlike the repeated list.
   */
  public val signup_detail_map: Map<String, SignupDetail> = immutableCopyOf("signup_detail_map",
      signup_detail_map)

  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN
  )
  /**
   * Hidden from Kotlin callers and always throws AssertionError; derive changed instances with
   * copy instead.
   */
  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; " +
      "see https://square.github.io/wire/wire_compiler/#kotlin")

  /**
   * unknownFields take part in the comparison, so two messages with identical declared fields but
   * different unknown bytes are not equal.
   */
  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ClientSettings) return false
    return unknownFields == other.unknownFields
        && name == other.name
        && nino == other.nino
        && vrn == other.vrn
        && active_tax_year == other.active_tax_year
        && data_source_pairs == other.data_source_pairs
        && test_user_json == other.test_user_json
        && signup_detail_map == other.signup_detail_map
  }

  /**
   * The result is cached in the inherited hashCode field, with 0 meaning not yet computed, so a
   * message whose hash really is 0 recomputes it on every call. Each step computes result * 37 +
   * next; for example, an unknownFields hash of 5 and a name hash of 2 give 5 * 37 + 2 = 187
   * before nino is folded in. Int overflow simply wraps.
   */
  public override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + name.hashCode()
      result = result * 37 + nino.hashCode()
      result = result * 37 + vrn.hashCode()
      result = result * 37 + active_tax_year.hashCode()
      result = result * 37 + data_source_pairs.hashCode()
      result = result * 37 + test_user_json.hashCode()
      result = result * 37 + signup_detail_map.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * The string fields always appear, even when empty, while the list and the map appear only when
   * non-empty; unknownFields are never printed.
   */
  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """name=${sanitize(name)}"""
    result += """nino=${sanitize(nino)}"""
    result += """vrn=${sanitize(vrn)}"""
    result += """active_tax_year=${sanitize(active_tax_year)}"""
    if (data_source_pairs.isNotEmpty()) result += """data_source_pairs=$data_source_pairs"""
    result += """test_user_json=${sanitize(test_user_json)}"""
    if (signup_detail_map.isNotEmpty()) result += """signup_detail_map=$signup_detail_map"""
    return result.joinToString(prefix = "ClientSettings{", separator = ", ", postfix = "}")
  }

  /**
   * Builds through the primary constructor, so the list and map pass through immutableCopyOf
   * again.
   */
  public fun copy(
    name: String = this.name,
    nino: String = this.nino,
    vrn: String = this.vrn,
    active_tax_year: String = this.active_tax_year,
    data_source_pairs: List<FilePair> = this.data_source_pairs,
    test_user_json: String = this.test_user_json,
    signup_detail_map: Map<String, SignupDetail> = this.signup_detail_map,
    unknownFields: ByteString = this.unknownFields
  ): ClientSettings = ClientSettings(name, nino, vrn, active_tax_year, data_source_pairs,
      test_user_json, signup_detail_map, unknownFields)

  public companion object {
    // @JvmField exposes ADAPTER as a plain static field to Java; the constructor gives the type
    // URL, proto3 syntax and the source file name.
    @JvmField
    public val ADAPTER: ProtoAdapter<ClientSettings> = object : ProtoAdapter<ClientSettings>(
      FieldEncoding.LENGTH_DELIMITED, 
      ClientSettings::class, 
      "type.googleapis.com/SelbeVan.ClientSettings", 
      Syntax.PROTO_3, 
      null, 
      "messages.proto"
    ) {
      // Built on first use from the string key adapter and SignupDetail.ADAPTER, then reused for
      // sizing, encoding and decoding tag 12.
      private val signup_detail_mapAdapter: ProtoAdapter<Map<String, SignupDetail>> by lazy { 
          ProtoAdapter.newMapAdapter(ProtoAdapter.STRING, SignupDetail.ADAPTER) 
      }

      // Must equal the byte count that encode writes: unknown bytes plus each non-empty string
      // with its tag overhead. The repeated and map adapters are called unconditionally and size
      // empty collections themselves.
      public override fun encodedSize(`value`: ClientSettings): Int {
        var size = value.unknownFields.size
        if (value.name != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.name)
        if (value.nino != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.nino)
        if (value.vrn != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.vrn)
        if (value.active_tax_year != "") size +=
            ProtoAdapter.STRING.encodedSizeWithTag(4, value.active_tax_year)
        size += FilePair.ADAPTER.asRepeated().encodedSizeWithTag(10, value.data_source_pairs)
        if (value.test_user_json != "") size += ProtoAdapter.STRING.encodedSizeWithTag(11, value.test_user_json)
        size += signup_detail_mapAdapter.encodedSizeWithTag(12, value.signup_detail_map)
        return size
      }

      // Writes in ascending tag order and appends unknownFields last.
      public override fun encode(writer: ProtoWriter, `value`: ClientSettings) {
        if (value.name != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.name)
        if (value.nino != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.nino)
        if (value.vrn != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.vrn)
        if (value.active_tax_year != "") ProtoAdapter.STRING.encodeWithTag(writer, 4,
            value.active_tax_year)
        FilePair.ADAPTER.asRepeated().encodeWithTag(writer, 10, value.data_source_pairs)
        if (value.test_user_json != "") ProtoAdapter.STRING.encodeWithTag(writer, 11,
            value.test_user_json)
        signup_detail_mapAdapter.encodeWithTag(writer, 12, value.signup_detail_map)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its output from the end, so the steps run in the exact reverse of
      // the forward encode: unknownFields first and tag 1 last. The resulting bytes are in the
      // same order as the forward writer's.
      public override fun encode(writer: ReverseProtoWriter, `value`: ClientSettings) {
        writer.writeBytes(value.unknownFields)
        signup_detail_mapAdapter.encodeWithTag(writer, 12, value.signup_detail_map)
        if (value.test_user_json != "") ProtoAdapter.STRING.encodeWithTag(writer, 11,
            value.test_user_json)
        FilePair.ADAPTER.asRepeated().encodeWithTag(writer, 10, value.data_source_pairs)
        if (value.active_tax_year != "") ProtoAdapter.STRING.encodeWithTag(writer, 4,
            value.active_tax_year)
        if (value.vrn != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.vrn)
        if (value.nino != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.nino)
        if (value.name != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.name)
      }

      // Locals start at proto3 defaults, so any tag absent from the input leaves "" or an empty
      // collection. The token from beginMessage must be passed to endMessageAndGetUnknownFields at
      // the end.
      public override fun decode(reader: ProtoReader): ClientSettings {
        var name: String = ""
        var nino: String = ""
        var vrn: String = ""
        var active_tax_year: String = ""
        val data_source_pairs = mutableListOf<FilePair>()
        var test_user_json: String = ""
        val signup_detail_map = mutableMapOf<String, SignupDetail>()
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          // nextTag returns -1 once the message's bytes are used up.
          if (tag == -1) break
          when (tag) {
            // If a string tag repeats, the last value read wins, because each occurrence
            // overwrites the local.
            1 -> name = ProtoAdapter.STRING.decode(reader)
            2 -> nino = ProtoAdapter.STRING.decode(reader)
            3 -> vrn = ProtoAdapter.STRING.decode(reader)
            4 -> active_tax_year = ProtoAdapter.STRING.decode(reader)
            // Each tag-10 occurrence adds one FilePair, keeping the order it had in the input.
            10 -> data_source_pairs.add(FilePair.ADAPTER.decode(reader))
            11 -> test_user_json = ProtoAdapter.STRING.decode(reader)
            // Each tag-12 occurrence decodes one entry; putAll lets a later duplicate key replace
            // an earlier value.
            12 -> signup_detail_map.putAll(signup_detail_mapAdapter.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        // The mutable list and map are handed to the constructor, which runs them through
        // immutableCopyOf before storing.
        return ClientSettings(
          name = name,
          nino = nino,
          vrn = vrn,
          active_tax_year = active_tax_year,
          data_source_pairs = data_source_pairs,
          test_user_json = test_user_json,
          signup_detail_map = signup_detail_map,
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // Keeps the string fields unchanged, redacts each FilePair and SignupDetail with its own
      // adapter, and drops unknown bytes.
      public override fun redact(`value`: ClientSettings): ClientSettings = value.copy(
        data_source_pairs = value.data_source_pairs.redactElements(FilePair.ADAPTER),
        signup_detail_map = value.signup_detail_map.redactElements(SignupDetail.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }

    // Fixed serialization version for Java serialization of this message type.
    private const val serialVersionUID: Long = 0L
  }
}
