/*
 * Holds one protobuf message of thirteen fields, eleven single values and two repeated string
 * lists, as an immutable Wire message, and converts it to and from the proto3 wire format. The
 * companion ADAPTER does all of the byte work. encodedSize and both encode overloads must skip
 * exactly the same default-valued fields, and decode rebuilds an instance through the constructor
 * while collecting unrecognised tags into unknownFields. Instances change only through copy, which
 * runs the constructor again. equals, hashCode and toString read every field, and hashCode caches
 * its result in the inherited hashCode field.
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
import com.squareup.wire.`internal`.immutableCopyOf
import com.squareup.wire.`internal`.sanitize
import kotlin.DeprecationLevel
import okio.ByteString

/**
 * Each constructor default matches the value the adapter treats as absent. A field left at its
 * default is not written and decodes back to that same default, so a round trip cannot tell an
 * explicit empty string, false, MapType.LABEL or DataType.STRING from an unset one. min_val and
 * max_val are nullable, and null means the field is not present. owners and aliases are plain
 * parameters rather than properties, so the class body can store them under annotated properties
 * of the same name.
 */
public class ValueMap(
  @field:WireField(
      tag = 1,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 0,
  )
  public val name: String = "",
  @field:WireField(
      tag = 2,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY,
      jsonName = "displayName",
      schemaIndex = 1,
  )
  public val display_name: String = "",
  @field:WireField(
      tag = 3,
      adapter = "SelbeVan.MapType#ADAPTER",
      label = WireField.Label.OMIT_IDENTITY,
      jsonName = "mapType",
      schemaIndex = 2,
  )
  public val map_type: MapType = MapType.LABEL,
  @field:WireField(
      tag = 4,
      adapter = "SelbeVan.DataType#ADAPTER",
      label = WireField.Label.OMIT_IDENTITY,
      jsonName = "dataType",
      schemaIndex = 3,
  )
  public val data_type: DataType = DataType.STRING,
  @field:WireField(
      tag = 5,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY,
      jsonName = "elementNames",
      schemaIndex = 4,
  )
  public val element_names: String = "",
  @field:WireField(
      tag = 6,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 5,
  )
  public val case: String = "",
  @field:WireField(
      tag = 7,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 6,
  )
  public val trim: String = "",
  @field:WireField(
      tag = 8,
      adapter = "com.squareup.wire.ProtoAdapter#BOOL",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 7,
  )
  public val mandatory: Boolean = false,
  @field:WireField(
      tag = 9,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY,
      jsonName = "validPattern",
      schemaIndex = 8,
  )
  public val valid_pattern: String = "",
  @field:WireField(
      tag = 10,
      adapter = "SelbeVan.ValueLimit#ADAPTER",
      label = WireField.Label.OMIT_IDENTITY,
      jsonName = "minVal",
      schemaIndex = 9,
  )
  public val min_val: ValueLimit? = null,
  @field:WireField(
      tag = 11,
      adapter = "SelbeVan.ValueLimit#ADAPTER",
      label = WireField.Label.OMIT_IDENTITY,
      jsonName = "maxVal",
      schemaIndex = 10,
  )
  public val max_val: ValueLimit? = null,
  owners: List<String> = emptyList(),
  aliases: List<String> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ValueMap, Nothing>(ADAPTER, unknownFields) {
  // Repeated field 12. Each element is written as its own tag-12 string entry, so an empty list
  // adds nothing to the encoding, and decoding gathers every tag-12 entry in arrival order.
  @field:WireField(
      tag = 12,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.REPEATED,
      schemaIndex = 11,
  )
  public val owners: List<String> = immutableCopyOf("owners", owners)

  // Repeated field 13, handled the same way as owners. The two lists are independent, and nothing
  // here stops one string from appearing in both.
  @field:WireField(
      tag = 13,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.REPEATED,
      schemaIndex = 12,
  )
  public val aliases: List<String> = immutableCopyOf("aliases", aliases)

  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  // Throws AssertionError on every call and is hidden from Kotlin callers, so changed instances
  // must be built with copy instead.
  override fun newBuilder(): Nothing {
    throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")
  }

  // Two instances are equal only when every known field and the retained unknownFields bytes
  // match. Messages carrying different unrecognised data therefore differ even when all known
  // fields agree.
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ValueMap) return false
    if (unknownFields != other.unknownFields) return false
    if (name != other.name) return false
    if (display_name != other.display_name) return false
    if (map_type != other.map_type) return false
    if (data_type != other.data_type) return false
    if (element_names != other.element_names) return false
    if (case != other.case) return false
    if (trim != other.trim) return false
    if (mandatory != other.mandatory) return false
    if (valid_pattern != other.valid_pattern) return false
    if (min_val != other.min_val) return false
    if (max_val != other.max_val) return false
    if (owners != other.owners) return false
    if (aliases != other.aliases) return false
    return true
  }

  override fun hashCode(): Int {
    // The cached value sits in the inherited hashCode field, where zero means not yet computed. A
    // message whose hash really works out to zero is recomputed on each call. Caching holds
    // because every field here is a read-only val.
    var result = hashCode
    if (result == 0) {
      // Each step multiplies by 37 and adds the next field's hash in declaration order, and a null
      // limit contributes 0.
      result = unknownFields.hashCode()
      result = result * 37 + name.hashCode()
      result = result * 37 + display_name.hashCode()
      result = result * 37 + map_type.hashCode()
      result = result * 37 + data_type.hashCode()
      result = result * 37 + element_names.hashCode()
      result = result * 37 + case.hashCode()
      result = result * 37 + trim.hashCode()
      result = result * 37 + mandatory.hashCode()
      result = result * 37 + valid_pattern.hashCode()
      result = result * 37 + (min_val?.hashCode() ?: 0)
      result = result * 37 + (max_val?.hashCode() ?: 0)
      result = result * 37 + owners.hashCode()
      result = result * 37 + aliases.hashCode()
      hashCode = result
    }
    return result
  }

  // String values and lists pass through sanitize before being shown. The nine single scalar
  // fields always appear, while min_val, max_val, owners and aliases appear only when non-null or
  // non-empty.
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """name=${sanitize(name)}"""
    result += """display_name=${sanitize(display_name)}"""
    result += """map_type=$map_type"""
    result += """data_type=$data_type"""
    result += """element_names=${sanitize(element_names)}"""
    result += """case=${sanitize(case)}"""
    result += """trim=${sanitize(trim)}"""
    result += """mandatory=$mandatory"""
    result += """valid_pattern=${sanitize(valid_pattern)}"""
    if (min_val != null) result += """min_val=$min_val"""
    if (max_val != null) result += """max_val=$max_val"""
    if (owners.isNotEmpty()) result += """owners=${sanitize(owners)}"""
    if (aliases.isNotEmpty()) result += """aliases=${sanitize(aliases)}"""
    return result.joinToString(prefix = "ValueMap{", separator = ", ", postfix = "}")
  }

  // Each argument defaults to the current value, and the result is built by the constructor. Lists
  // given here therefore go through immutableCopyOf just as in direct construction, and
  // unknownFields carries over unless it is replaced.
  public fun copy(
    name: String = this.name,
    display_name: String = this.display_name,
    map_type: MapType = this.map_type,
    data_type: DataType = this.data_type,
    element_names: String = this.element_names,
    case: String = this.case,
    trim: String = this.trim,
    mandatory: Boolean = this.mandatory,
    valid_pattern: String = this.valid_pattern,
    min_val: ValueLimit? = this.min_val,
    max_val: ValueLimit? = this.max_val,
    owners: List<String> = this.owners,
    aliases: List<String> = this.aliases,
    unknownFields: ByteString = this.unknownFields,
  ): ValueMap = ValueMap(name, display_name, map_type, data_type, element_names, case, trim,
      mandatory, valid_pattern, min_val, max_val, owners, aliases, unknownFields)

  public companion object {
    // Nested messages of this type are length-delimited and are addressed by the type URL shown
    // when packed. They follow proto3 rules and have no identity value, which is why null is
    // passed.
    @JvmField
    public val ADAPTER: ProtoAdapter<ValueMap> = object : ProtoAdapter<ValueMap>(
      FieldEncoding.LENGTH_DELIMITED, 
      ValueMap::class, 
      "type.googleapis.com/SelbeVan.ValueMap", 
      Syntax.PROTO_3, 
      null, 
      "messages.proto"
    ) {
      // Must agree byte for byte with both encode overloads, so it skips the same fields under the
      // same tests. Example: with name "ab", mandatory true and everything else at its default,
      // name costs 1 key byte, 1 length byte and 2 text bytes, and field 8 costs 2 more, giving 6.
      // Each list element counts its own key, length and body, so owners ["x","yz"] adds 3 + 4 =
      // 7.
      override fun encodedSize(`value`: ValueMap): Int {
        // Unknown fields are counted at their raw size because both encode overloads copy those
        // bytes unchanged.
        var size = value.unknownFields.size
        if (value.name != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.name)
        if (value.display_name != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.display_name)
        if (value.map_type != MapType.LABEL) size += MapType.ADAPTER.encodedSizeWithTag(3, value.map_type)
        if (value.data_type != DataType.STRING) size += DataType.ADAPTER.encodedSizeWithTag(4, value.data_type)
        if (value.element_names != "") size += ProtoAdapter.STRING.encodedSizeWithTag(5, value.element_names)
        if (value.case != "") size += ProtoAdapter.STRING.encodedSizeWithTag(6, value.case)
        if (value.trim != "") size += ProtoAdapter.STRING.encodedSizeWithTag(7, value.trim)
        if (value.mandatory != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(8, value.mandatory)
        if (value.valid_pattern != "") size += ProtoAdapter.STRING.encodedSizeWithTag(9, value.valid_pattern)
        if (value.min_val != null) size += ValueLimit.ADAPTER.encodedSizeWithTag(10, value.min_val)
        if (value.max_val != null) size += ValueLimit.ADAPTER.encodedSizeWithTag(11, value.max_val)
        size += ProtoAdapter.STRING.asRepeated().encodedSizeWithTag(12, value.owners)
        size += ProtoAdapter.STRING.asRepeated().encodedSizeWithTag(13, value.aliases)
        return size
      }

      // Writes fields in ascending tag order and then appends the unrecognised bytes kept from
      // decoding, so a decoded message re-encodes with its unknown data intact.
      override fun encode(writer: ProtoWriter, `value`: ValueMap) {
        if (value.name != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.name)
        if (value.display_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.display_name)
        if (value.map_type != MapType.LABEL) MapType.ADAPTER.encodeWithTag(writer, 3, value.map_type)
        if (value.data_type != DataType.STRING) DataType.ADAPTER.encodeWithTag(writer, 4, value.data_type)
        if (value.element_names != "") ProtoAdapter.STRING.encodeWithTag(writer, 5, value.element_names)
        if (value.case != "") ProtoAdapter.STRING.encodeWithTag(writer, 6, value.case)
        if (value.trim != "") ProtoAdapter.STRING.encodeWithTag(writer, 7, value.trim)
        if (value.mandatory != false) ProtoAdapter.BOOL.encodeWithTag(writer, 8, value.mandatory)
        if (value.valid_pattern != "") ProtoAdapter.STRING.encodeWithTag(writer, 9, value.valid_pattern)
        if (value.min_val != null) ValueLimit.ADAPTER.encodeWithTag(writer, 10, value.min_val)
        if (value.max_val != null) ValueLimit.ADAPTER.encodeWithTag(writer, 11, value.max_val)
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 12, value.owners)
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 13, value.aliases)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its output from the end backward, so the calls run opposite to
      // the forward encode: unknownFields first, then tags 13 down to 1. The finished bytes come
      // out in the same order as the other overload, and reordering these calls would change that
      // layout.
      override fun encode(writer: ReverseProtoWriter, `value`: ValueMap) {
        writer.writeBytes(value.unknownFields)
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 13, value.aliases)
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 12, value.owners)
        if (value.max_val != null) ValueLimit.ADAPTER.encodeWithTag(writer, 11, value.max_val)
        if (value.min_val != null) ValueLimit.ADAPTER.encodeWithTag(writer, 10, value.min_val)
        if (value.valid_pattern != "") ProtoAdapter.STRING.encodeWithTag(writer, 9, value.valid_pattern)
        if (value.mandatory != false) ProtoAdapter.BOOL.encodeWithTag(writer, 8, value.mandatory)
        if (value.trim != "") ProtoAdapter.STRING.encodeWithTag(writer, 7, value.trim)
        if (value.case != "") ProtoAdapter.STRING.encodeWithTag(writer, 6, value.case)
        if (value.element_names != "") ProtoAdapter.STRING.encodeWithTag(writer, 5, value.element_names)
        if (value.data_type != DataType.STRING) DataType.ADAPTER.encodeWithTag(writer, 4, value.data_type)
        if (value.map_type != MapType.LABEL) MapType.ADAPTER.encodeWithTag(writer, 3, value.map_type)
        if (value.display_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.display_name)
        if (value.name != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.name)
      }

      // Each local starts at the same default the constructor uses, so tags missing from the input
      // leave their defaults. For a single-valued tag seen twice, the later occurrence replaces
      // the earlier one, while tags 12 and 13 append in arrival order.
      override fun decode(reader: ProtoReader): ValueMap {
        var name: String = ""
        var display_name: String = ""
        var map_type: MapType = MapType.LABEL
        var data_type: DataType = DataType.STRING
        var element_names: String = ""
        var case: String = ""
        var trim: String = ""
        var mandatory: Boolean = false
        var valid_pattern: String = ""
        var min_val: ValueLimit? = null
        var max_val: ValueLimit? = null
        val owners = mutableListOf<String>()
        val aliases = mutableListOf<String>()
        // forEachTag runs the block once per field in the input and returns the bytes of every
        // field passed to readUnknownField or addUnknownField.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> name = ProtoAdapter.STRING.decode(reader)
            2 -> display_name = ProtoAdapter.STRING.decode(reader)
            // Unrecognized enum values are kept as unknown varint fields
            3 -> try {
              map_type = MapType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // map_type keeps the value it held before, which is the default unless an earlier
              // tag 3 set one. The raw number is stored as a varint field 3 in unknownFields, so
              // re-encoding writes it back.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            4 -> try {
              data_type = DataType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            5 -> element_names = ProtoAdapter.STRING.decode(reader)
            6 -> case = ProtoAdapter.STRING.decode(reader)
            7 -> trim = ProtoAdapter.STRING.decode(reader)
            8 -> mandatory = ProtoAdapter.BOOL.decode(reader)
            9 -> valid_pattern = ProtoAdapter.STRING.decode(reader)
            10 -> min_val = ValueLimit.ADAPTER.decode(reader)
            11 -> max_val = ValueLimit.ADAPTER.decode(reader)
            12 -> owners.add(ProtoAdapter.STRING.decode(reader))
            13 -> aliases.add(ProtoAdapter.STRING.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        // Hands the mutable lists to the constructor, whose owners and aliases properties take
        // them through immutableCopyOf.
        return ValueMap(
          name = name,
          display_name = display_name,
          map_type = map_type,
          data_type = data_type,
          element_names = element_names,
          case = case,
          trim = trim,
          mandatory = mandatory,
          valid_pattern = valid_pattern,
          min_val = min_val,
          max_val = max_val,
          owners = owners,
          aliases = aliases,
          unknownFields = unknownFields
        )
      }

      // Drops all unknown fields and passes each present limit through ValueLimit.ADAPTER's
      // redact, while a null limit stays null. The string, enum, boolean and list fields are kept
      // unchanged.
      override fun redact(value: ValueMap): ValueMap = value.copy(
        min_val = value.min_val?.let(ValueLimit.ADAPTER::redact),
        max_val = value.max_val?.let(ValueLimit.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    // Fixed serialization version used when instances go through Java serialization.
    private const val serialVersionUID: Long = 0L
  }
}
