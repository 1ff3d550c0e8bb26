package uk.co.norviria.pcitsabridge.model

import SelbeVan.DataType
import SelbeVan.ValueMap
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import uk.co.norviria.common.log.Log

/**
 * A KotlinX Serialization serializer for DataStruct instances.
 *
 * This allows DataStruct to be used as a property in other serializable classes.
 * In the serialized form, the DataStruct is just the JSON representation of its
 * data fields without the PC/ITSA wrapper.
 *
 * The struct type used for deserialization is inferred from field names via
 * SourceDataMapping lookup.
 *
 * Uses the shared SourceDataMapping helpers for DataStruct creation and lookup.
 */
object DataStructSerializer : KSerializer<DataStruct> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("DataStruct", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: DataStruct) {
        // Encoding goes through JsonElement, so only JSON formats are supported.
        val jsonEncoder = encoder as? JsonEncoder
            ?: throw SerializationException("DataStructSerializer only supports JSON encoding")

        val jsonElement = serializeDataStruct(value)
        jsonEncoder.encodeJsonElement(jsonElement)
    }

    override fun deserialize(decoder: Decoder): DataStruct {
        val jsonDecoder = decoder as? JsonDecoder
            ?: throw SerializationException("DataStructSerializer only supports JSON decoding")

        val jsonElement = jsonDecoder.decodeJsonElement()
        val structName = inferStructName(jsonElement)
        return deserializeToStruct(jsonElement, structName)
    }

    /**
     * Deserialize JSON text into a DataStruct of the given struct type.
     *
     * Blank text yields an empty DataStruct of that type.
     */
    fun deserialize(jsonText: String, structName: String): DataStruct {
        // Blank text is not parsed and yields an empty struct of the requested type.
        if (jsonText.isBlank()) {
            return SourceDataMapping.createDataStruct(structName)
        }

        val jsonElement = Json.parseToJsonElement(jsonText)
        return deserializeToStruct(jsonElement, structName)
    }

    /**
     * Serialize a DataStruct to JSON element.
     * Returns just the inner data without the root PC wrapper.
     */
    private fun serializeDataStruct(dataStruct: DataStruct): JsonElement {
        // A struct with no data is written as JSON null, not as an empty object.
        if (!dataStruct.hasData()) {
            return JsonNull
        }

        return buildJsonObject {
            dataStruct.msgData.dataFields.forEach { (vm, value) ->
                if (value == null) return@forEach
                // Only the last segment of the dotted mapping path is used as the JSON key.
                val fieldName = vm.name.substringAfterLast('.')
                put(fieldName, serializeValue(value))
            }
        }
    }

    private fun serializeValue(dataValue: IDataValueType): JsonElement {
        return when (dataValue) {
            is DataStructValueType -> serializeDataStruct(dataValue.value)
            is ListDataValueType -> buildJsonArray {
                dataValue.value.forEach { item ->
                    val nestedStructValue = when (item) {
                        is DataStructValueType -> item.value
                        else -> null
                    }
                    // A list item that is a struct whose only field is "anonValue" is written as
                    // that bare value. This keeps a list of scalars as a plain JSON array rather
                    // than an array of one-key objects.
                    val collapsedAnonValue = nestedStructValue
                        ?.takeIf { it.msgData.dataFields.size == 1 }
                        ?.getDataValue("anonValue")

                    if (collapsedAnonValue != null) {
                        add(collapsedAnonValue.toJsonPrimitive())
                    } else {
                        add(serializeValue(item))
                    }
                }
            }

            else -> dataValue.toJsonPrimitive()
        }
    }

    /**
     * Infer the DataStruct type name from which field names are present in the
     * JSON document. The field names are matched against all known
     * SourceDataMapping entries and the best matching struct is returned.
     */
    private fun inferStructName(element: JsonElement): String {
        val keys = (element as? JsonObject)?.keys ?: emptySet()
        // A non-object element is matched using an empty key set.
        return SourceDataMapping.findBestDataStructMatch(keys)
    }

    /**
     * Deserialize JSON element to a specific DataStruct type.
     */
    private fun deserializeToStruct(element: JsonElement, structName: String): DataStruct {
        // An unknown struct name is an error rather than an empty result.
        val messageMapping = SourceDataMapping.valueMapping[structName]
            ?: throw SerializationException("No mapping found for structure: $structName")

        return deserializeToStruct(element, structName, messageMapping)
    }

    /**
     * Deserialize JSON element to a specific DataStruct type with explicit mapping.
     */
    private fun deserializeToStruct(element: JsonElement, structName: String, mapping: MessageMapping): DataStruct {
        val dataStruct = SourceDataMapping.createDataStruct(structName)

        // A non-object element, such as null or an array, yields the empty struct of the requested
        // type.
        if (element is JsonObject) {
            populateStruct(dataStruct, element, mapping)
        }

        return dataStruct
    }

    /**
     * Populate an existing DataStruct from a JSON object.
     */
    private fun populateStruct(dataStruct: DataStruct, jsonObject: JsonObject, mapping: MessageMapping) {
        jsonObject.forEach { (fieldName, element) ->
            val variable = dataStruct.msgData.dataFields.keys.firstOrNull { it.matches(fieldName) } ?: return@forEach
            val dataValue = deserializeValue(element, variable, mapping) ?: return@forEach
            dataStruct.msgData.dataFields[variable] = dataValue
        }
    }

    /**
     * Deserialize a JSON element to an IDataValueType based on the ValueMap type.
     */
    private fun deserializeValue(element: JsonElement, vm: ValueMap, parentMapping: MessageMapping): IDataValueType? {
        return when {
            element is JsonObject && vm.data_type == DataType.STRUCT -> {
                // Find the full path for this nested struct variable
                val structFullPath = parentMapping.mMap.entries.find { it.value === vm || (it.value.name == vm.name && it.value.data_type == vm.data_type) }?.key ?: vm.name
                
                // Create mapping for this nested struct by keeping only fields under this path
                val nestedMapping = MessageMapping(
                    parentMapping.mMap
                        .filterKeys { it.startsWith("$structFullPath.") }
                        .toMutableMap()
                )
                
                val nestedStruct = deserializeNestedStruct(element, structFullPath, nestedMapping)
                DataStructValueType(nestedStruct, "", "")
            }
            element is JsonArray && vm.data_type == DataType.LIST -> {
                deserializeList(element, vm, parentMapping)
            }
            element is JsonPrimitive -> deserializePrimitive(element, vm)
            else -> null
        }
    }

    /**
     * Deserialize a nested struct.
     */
    private fun deserializeNestedStruct(jsonObject: JsonObject, structPath: String, mapping: MessageMapping): DataStruct {
        // Create empty field map for nested struct
        val dataFields = mutableMapOf<ValueMap, IDataValueType?>()
        mapping.mMap.forEach { (fullPath, vm) ->
            // Only include direct children (no deeper nesting)
            val relativePath = fullPath.removePrefix("$structPath.")
            // Only direct children are seeded as empty fields. Deeper paths stay in the mapping so
            // recursive calls can find their own children.
            if (!relativePath.contains('.')) {
                dataFields[vm] = null
            }
        }
        
        // The struct keeps the filtered mapping, so a nested struct or list inside it only sees
        // paths under its own prefix.
        val struct = DataStruct(structPath, mapping, MessageData(dataFields))
        
        jsonObject.forEach { (fieldName, element) ->
            // Construct full path for this field
            val fullPath = "$structPath.$fieldName"
            // JSON keys with no mapping entry under this path are ignored.
            val vm = mapping.mMap[fullPath] ?: return@forEach
            val value = deserializeValue(element, vm, mapping) ?: return@forEach
            struct.msgData.dataFields[vm] = value
        }
        
        return struct
    }

    /**
     * Deserialize a list of values.
     */
    private fun deserializeList(jsonArray: JsonArray, vm: ValueMap, parentMapping: MessageMapping): ListDataValueType {
        // Find the full path for this list variable
        val listFullPath = parentMapping.mMap.entries.find { it.value === vm || (it.value.name == vm.name && it.value.data_type == vm.data_type) }?.key ?: vm.name

        // Create mapping for list items
        val listMapping = MessageMapping(
            parentMapping.mMap
                .filterKeys { it.startsWith("$listFullPath.") }
                .toMutableMap()
        )

        // Items that cannot be converted are dropped, so the resulting list can be shorter than
        // the JSON array.
        val list = jsonArray.mapNotNull { element ->
            when (element) {
                is JsonObject -> {
                    // Complex type - use MessageMapping
                    val itemStruct = deserializeListItem(element, listFullPath, listMapping)
                    DataStructValueType(itemStruct, "", "")
                }
                is JsonPrimitive -> if (listMapping.mMap.containsKey("$listFullPath.anonValue")) {
                    // A bare scalar item is the collapsed form of a struct holding only "anonValue".
                    val itemStruct = deserializeListItem(JsonObject(mapOf("anonValue" to element)), listFullPath, listMapping)
                    DataStructValueType(itemStruct, "", "")
                } else {
                    deserializePrimitive(element, vm)
                }
                else -> null
            }
        }

        return ListDataValueType(list, "", "")
    }

    /**
     * Deserialize a list item using its MessageMapping.
     */
    private fun deserializeListItem(jsonObject: JsonObject, listName: String, itemMapping: MessageMapping): DataStruct {
        // Create empty field map for list item
        val dataFields = mutableMapOf<ValueMap, IDataValueType?>()
        itemMapping.mMap.forEach { (fullPath, vm) ->
            // Only include direct children (flat list items)
            val relativePath = fullPath.removePrefix("$listName.")
            if (!relativePath.contains('.')) {
                dataFields[vm] = null
            }
        }
        
        val struct = DataStruct(listName, itemMapping, MessageData(dataFields))
        
        jsonObject.forEach { (fieldName, element) ->
            // Construct full path for this field
            val fullPath = "$listName.$fieldName"
            val vm = itemMapping.mMap[fullPath] ?: return@forEach
            val value = deserializeValue(element, vm, itemMapping) ?: return@forEach
            struct.msgData.dataFields[vm] = value
        }
        
        return struct
    }

    /**
     * Deserialize a primitive JSON value.
     */
    private fun deserializePrimitive(primitive: JsonPrimitive, vm: ValueMap): IDataValueType? {
        return when (vm.data_type) {
            DataType.STRING -> {
                var value = primitive.content
                // Apply string transformations
                if (vm.trim.equals("ends", true)) value = value.trim()
                value = when (vm.case.uppercase()) {
                    "UPPER" -> value.uppercase()
                    "LOWER" -> value.lowercase()
                    else -> value
                }
                StringDataValueType(value, "", "")
            }
            DataType.DOUBLE -> primitive.doubleOrNull?.let { DoubleDataValueType(it, "", "") }
            DataType.BOOLEAN -> primitive.booleanOrNull?.let { BooleanDataValueType(it, "", "") }
            // A numeric value is taken as an existing serial date. Only when that fails is the
            // text parsed as an ISO date such as "2024-03-01".
            DataType.DATE -> primitive.doubleOrNull?.let { DateDataValueType(it, "", "") }
                ?: primitive.contentOrNull?.let { parseIsoDate(it) }
            else -> null
        }
    }

    /**
     * Parse an ISO date string to a DataStruct DateDataValueType.
     * DataStructs expect Excel serial number format.
     */
    private fun parseIsoDate(dateString: String): DateDataValueType? {
        // A date that cannot be parsed is logged and returns null, so the field is left unset
        // instead of failing the whole struct.
        return runCatching {
            val date = LocalDate.parse(dateString)
            val excel1900Epoch = LocalDate.of(1900, 1, 1)
            // The +2 makes serial 1 fall on 1900-01-01 and also counts the 1900-02-29 that Excel's
            // 1900 date system includes. For 2000-01-01 there are 36524 days from 1900-01-01,
            // giving 36526, which is Excel's serial for that date. Dates before 1900-03-01 come
            // out one higher than Excel's.
            val excelSerialDate = ChronoUnit.DAYS.between(excel1900Epoch, date) + 2.0
            DateDataValueType(excelSerialDate, "", "")
        }.onFailure { e ->
            Log.e("Failed to parse ISO date '$dateString'", e)
        }.getOrNull()
    }

}
