/*
 * Holds a proto3 signup record, made of a status enum and five string fields, and converts it to
 * and from protobuf bytes through the companion ADAPTER. Decoding reads tags in any order into
 * local defaults and then builds one immutable instance. Encoding skips any field that equals its
 * default (UNKNOWN or an empty string), so a default costs no bytes and decodes back to the same
 * default. Bytes under tags the adapter does not know are kept in unknownFields and written back
 * out, so a decode followed by an encode keeps them. equals, hashCode and copy all cover the same
 * six fields plus unknownFields.
 */
package SelbeVan

import com.squareup.wire.EnumAdapter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import com.squareup.wire.WireField
import com.squareup.wire.internal.sanitize
import kotlin.DeprecationLevel
import okio.ByteString

/**
 * Each WireField annotation ties a property to its tag and adapter. OMIT_IDENTITY means the field
 * is left out of the output while it holds its default, which is the same test that encode and
 * encodedSize apply by hand.
 */
class SignupDetail(
  @field:WireField(
    tag = 1,
    adapter = "SelbeVan.SignupDetail${'$'}SignupStatus#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  val status: SignupStatus = SignupStatus.UNKNOWN,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "agentType",
    schemaIndex = 1
  )
  val agent_type: String = "",
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "knownFact",
    schemaIndex = 2
  )
  val known_fact: String = "",
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "invitationRequestId",
    schemaIndex = 3
  )
  val invitation_request_id: String = "",
  @field:WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "clientType",
    schemaIndex = 4
  )
  val client_type: String = "",
  @field:WireField(
    tag = 6,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "clientIdType",
    schemaIndex = 5
  )
  val client_id_type: String = "",
  unknownFields: ByteString = ByteString.EMPTY
) : Message<SignupDetail, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN
  )
  /**
   * This always throws, so a changed instance can only be made through copy or the constructor.
   */
  override fun newBuilder(): Nothing = throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SignupDetail) return false
    // Two messages whose six named fields match are still unequal if one was decoded with extra
    // unknown tags and the other was not.
    if (unknownFields != other.unknownFields) return false
    if (status != other.status) return false
    if (agent_type != other.agent_type) return false
    if (known_fact != other.known_fact) return false
    if (invitation_request_id != other.invitation_request_id) return false
    if (client_type != other.client_type) return false
    if (client_id_type != other.client_id_type) return false
    return true
  }

  override fun hashCode(): Int {
    // super.hashCode caches the result, and zero means "not computed yet". A hash that really
    // comes out as 0 is recomputed on every call, but the value returned is the same each time.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // The running value is multiplied by 37 before each field is added, so position matters.
      // Swapping the values of agent_type and known_fact gives a different hash.
      result = result * 37 + status.hashCode()
      result = result * 37 + agent_type.hashCode()
      result = result * 37 + known_fact.hashCode()
      result = result * 37 + invitation_request_id.hashCode()
      result = result * 37 + client_type.hashCode()
      result = result * 37 + client_id_type.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """status=$status"""
    // String fields pass through sanitize, while status prints by its enum name.
    result += """agent_type=${sanitize(agent_type)}"""
    result += """known_fact=${sanitize(known_fact)}"""
    result += """invitation_request_id=${sanitize(invitation_request_id)}"""
    result += """client_type=${sanitize(client_type)}"""
    result += """client_id_type=${sanitize(client_id_type)}"""
    // All six fields are listed in declaration order, even when they hold defaults, so a default
    // instance still prints every name.
    return result.joinToString(prefix = "SignupDetail{", separator = ", ", postfix = "}")
  }

  /**
   * unknownFields is carried over unless a new value is passed. redact relies on this to clear
   * them while keeping every other field.
   */
  fun copy(
    status: SignupStatus = this.status,
    agent_type: String = this.agent_type,
    known_fact: String = this.known_fact,
    invitation_request_id: String = this.invitation_request_id,
    client_type: String = this.client_type,
    client_id_type: String = this.client_id_type,
    unknownFields: ByteString = this.unknownFields
  ): SignupDetail = SignupDetail(status, agent_type, known_fact, invitation_request_id, client_type,
      client_id_type, unknownFields)

  /**
   * value is the number written on the wire. UNKNOWN(0) is the proto3 default, so encode never
   * writes it.
   */
  enum class SignupStatus(
    override val value: Int
  ) : WireEnum {
    UNKNOWN(0),
    READY_FOR_INVITE(1),
    INVITED(2),
    ACCEPTED(3),
    REJECTED(4),
    CANCELLED(5),
    DEAUTHORISED(6),
    EXPIRED(7),
    PARTIAL_AUTH(8);

    companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<SignupStatus> = object : EnumAdapter<SignupStatus>(
        SignupStatus::class,
        Syntax.PROTO_3,
        UNKNOWN
      ) {
        // A null from fromValue makes the adapter raise EnumConstantNotFoundException, which
        // decode catches for tag 1.
        override fun fromValue(value: Int): SignupStatus? = SignupStatus.fromValue(value)
      }

      @JvmStatic
      fun fromValue(value: Int): SignupStatus? = when (value) {
        0 -> UNKNOWN
        1 -> READY_FOR_INVITE
        2 -> INVITED
        3 -> ACCEPTED
        4 -> REJECTED
        5 -> CANCELLED
        6 -> DEAUTHORISED
        7 -> EXPIRED
        8 -> PARTIAL_AUTH
        else -> null
      }
    }
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<SignupDetail> = object : ProtoAdapter<SignupDetail>(
      FieldEncoding.LENGTH_DELIMITED, 
      SignupDetail::class, 
      "type.googleapis.com/SelbeVan.SignupDetail", 
      Syntax.PROTO_3, 
      null, 
      "messages.proto"
    ) {
      // The total must equal exactly what encode writes, because an enclosing message writes this
      // length before the bytes. Example: with only agent_type = "ab" set and no unknown fields,
      // the size is 1 tag byte + 1 length byte + 2 characters = 4.
      override fun encodedSize(value: SignupDetail): Int {
        var size = value.unknownFields.size
        if (value.status != SignupStatus.UNKNOWN) size += SignupStatus.ADAPTER.encodedSizeWithTag(1, value.status)
        if (value.agent_type != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.agent_type)
        if (value.known_fact != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.known_fact)
        if (value.invitation_request_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(4,
            value.invitation_request_id)
        if (value.client_type != "") size += ProtoAdapter.STRING.encodedSizeWithTag(5, value.client_type)
        if (value.client_id_type != "") size += ProtoAdapter.STRING.encodedSizeWithTag(6, value.client_id_type)
        return size
      }

      override fun encode(writer: ProtoWriter, value: SignupDetail) {
        // Fields go out in ascending tag order, and the saved unknown bytes come last.
        if (value.status != SignupStatus.UNKNOWN) SignupStatus.ADAPTER.encodeWithTag(writer, 1, value.status)
        if (value.agent_type != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.agent_type)
        if (value.known_fact != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.known_fact)
        if (value.invitation_request_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 4,
            value.invitation_request_id)
        if (value.client_type != "") ProtoAdapter.STRING.encodeWithTag(writer, 5, value.client_type)
        if (value.client_id_type != "") ProtoAdapter.STRING.encodeWithTag(writer, 6, value.client_id_type)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: SignupDetail) {
        // ReverseProtoWriter fills its output from the end backwards, so these steps run in the
        // opposite order to the forward encode: unknownFields first and tag 1 last. The bytes
        // produced are the same.
        writer.writeBytes(value.unknownFields)
        if (value.client_id_type != "") ProtoAdapter.STRING.encodeWithTag(writer, 6, value.client_id_type)
        if (value.client_type != "") ProtoAdapter.STRING.encodeWithTag(writer, 5, value.client_type)
        if (value.invitation_request_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 4,
            value.invitation_request_id)
        if (value.known_fact != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.known_fact)
        if (value.agent_type != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.agent_type)
        if (value.status != SignupStatus.UNKNOWN) SignupStatus.ADAPTER.encodeWithTag(writer, 1, value.status)
      }

      override fun decode(reader: ProtoReader): SignupDetail {
        var status: SignupStatus = SignupStatus.UNKNOWN
        var agent_type: String = ""
        var known_fact: String = ""
        var invitation_request_id: String = ""
        var client_type: String = ""
        var client_id_type: String = ""
        // forEachTag reads until the end of the message and returns the bytes collected for
        // unknown tags. If a tag appears more than once, the last value wins.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              status = SignupStatus.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // An unlisted status number, for example 9, is kept as a varint unknown field
              // instead of failing the decode. In that case status stays at its earlier value,
              // which is UNKNOWN unless a valid status came before it.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            2 -> agent_type = ProtoAdapter.STRING.decode(reader)
            3 -> known_fact = ProtoAdapter.STRING.decode(reader)
            4 -> invitation_request_id = ProtoAdapter.STRING.decode(reader)
            5 -> client_type = ProtoAdapter.STRING.decode(reader)
            6 -> client_id_type = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // Fields that were absent from the input keep the defaults set above, so an empty byte
        // stream decodes to an instance equal to SignupDetail().
        return SignupDetail(
          status = status,
          agent_type = agent_type,
          known_fact = known_fact,
          invitation_request_id = invitation_request_id,
          client_type = client_type,
          client_id_type = client_id_type,
          unknownFields = unknownFields
        )
      }

      // Only unknownFields is dropped. All six named fields, known_fact included, are returned
      // unchanged.
      override fun redact(value: SignupDetail): SignupDetail = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * A fixed serialVersionUID keeps the Java-serialized form stable.
     */
    private const val serialVersionUID: Long = 0L
  }
}
