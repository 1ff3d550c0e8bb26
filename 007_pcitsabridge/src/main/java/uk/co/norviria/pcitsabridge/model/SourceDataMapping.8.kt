package uk.co.norviria.pcitsabridge.model

import SelbeVan.DataType
import SelbeVan.MapType
import SelbeVan.ValueMap
import androidx.compose.runtime.internal.StabilityInferred
import com.charleskorn.kaml.YamlMap
import com.charleskorn.kaml.yamlList
import com.charleskorn.kaml.yamlMap
import com.charleskorn.kaml.yamlScalar

@StabilityInferred(parameters = 0)
object SourceDataMapping {

    /**
     * Adds YAML map data to a message mapping recursively. For as many map entries that have keys
     * that are not "links" do:
     *
     * 1. Create a key variable that holds the prefix and the entry key name.
     * 2. Create a value class (vc) variable that holds the entry value "type" data.
     * 3. Create a pattern variable that holds the entry "pattern" data or an empty string.
     * 4. Create a required list variable that holds the entry "required" names or an empty list.
     * 5. Create a required variable that is true if requiredItems contains the entry key name.
     * 6. Create a datatype variable and populate based on vc being "number", "object",
     * "string" or "array"; any other type throws an exception.
     * 7. If datatype is a list and the entry has an "items" map do:
     * 8. Get the items "type" and assign it to atom; if atom is not "object" throw an exception.
     * 9. Create a name list variable.
     * 10. If the items have a "properties" map do:
     * 11. For the property entries with keys that are not "links" add the key name to the name list.
     * 12. Call addMap passing the prefix including the key, the properties map, the required list
     * and the msgMapping.
     * 13. end
     * 14. Create a ValueMap passing in the key name as the name, the field datatype, the joined
     * name list, whether the item is required and the pattern, and set it as field key.
     * 15. Otherwise, if datatype is not a list, create the ValueMap without list values and set it
     * as field key.
     * 16. If datatype is a struct then call addMap with the prefix including the key, the
     * "properties" map and the required list.
     * 17. end
     *
     * @param prefix          Prefix to the field keys
     * @param yamlMap         Map of YAML items
     * @param requiredItems   Which items are required
     * @param msgMapping      Message mapping to update
     */
    fun addMap(prefix: String, yamlMap: YamlMap, requiredItems: List<String>, msgMapping: MessageMapping) {
        // "links" is skipped at every nesting level, because each recursive call applies the same
        // filter.
        yamlMap.entries.filterKeys { it.content != "links" }.forEach { (k, y) ->
            val key = "$prefix${k.content}"
            val vc = y.yamlMap.entries.filter { it.key.content == "type" }.values.firstOrNull()?.yamlScalar?.content
            val pattern = y.yamlMap.entries.filter { it.key.content == "pattern" }.values.firstOrNull()?.yamlScalar?.content ?: ""
            val requiredList = y.yamlMap.entries.filter { it.key.content == "required" }.values.firstOrNull()
                ?.yamlList?.items?.map { it.yamlScalar.content } ?: emptyList()
            // This matches the bare key, because each level's required names are relative to that
            // level.
            val required = requiredItems.contains(k.content)
            // A missing or unlisted "type" throws and stops the whole mapping. A "string" whose
            // key ends with "Date", such as "startDate", becomes DATE.
            val dt = when (vc) {
                "number" -> DataType.DOUBLE
                "object" -> DataType.STRUCT
                "string" -> if (k.content.endsWith("Date")) DataType.DATE else DataType.STRING
                "array" -> DataType.LIST
                else -> throw Exception("Unknown type for ${k.content}: $vc")
            }
            if (dt == DataType.LIST) {
                val lc = y.yamlMap.entries.filter { it.key.content == "items" }.values.firstOrNull()
                // An array without "items" gets no field at all, and since it is not a struct it
                // is not recursed into either.
                if (lc != null) {
                    val atom = lc.yamlMap.entries.filter { it.key.content == "type" }.values.firstOrNull()?.yamlScalar?.content
                    if (atom != "object") {
                        throw Exception("Unsupported list type for ${k.content}: $atom")
                    }
                    val name = mutableListOf<String>()
                    val map1 = lc.yamlMap.entries.filter { it.key.content == "properties" }.values.firstOrNull()
                    if (map1 != null) {
                        map1.yamlMap.entries.filterKeys { it.content != "links" }.forEach { (l, _) ->
                            name.add(l.content)
                        }
                        // Children sit one level down under "prefix.key.", so prefix "a." and key
                        // "b" give "a.b.c" for child "c". They use the array entry's own
                        // "required" list, not one under "items". Child fields are set before the
                        // list's own field.
                        addMap("${prefix}${k.content}.", map1.yamlMap, requiredList, msgMapping)
                    }
                    // Property names are joined in YAML order, so properties "id" and "name" give
                    // "id,name".
                    val valueMap = ValueMap(k.content, null, MapType.LABEL, dt, name.joinToString(","), null, null, required, pattern)
                    msgMapping.setField(key, valueMap)
                }
            } else {
                val valueMap = ValueMap(k.content, null, MapType.LABEL, dt, null, null, null, required, pattern)
                msgMapping.setField(key, valueMap)
            }
            // A struct with no "properties" is still mapped, but only as its own field.
            if (dt == DataType.STRUCT) {
                val map = y.yamlMap.entries.filter { it.key.content == "properties" }.values.firstOrNull()
                if (map != null) {
                    addMap(prefix + "${k.content}.", map.yamlMap, requiredList, msgMapping)
                }
            }
        }
    }
}
