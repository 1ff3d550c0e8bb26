package uk.co.norviria.pcitsabridge.model

import SelbeVan.DataType
import SelbeVan.ValueMap

object SourceDataMapping {
    private val valueMapping: MutableMap<String, MessageMapping> = mutableMapOf()

    /**
     * Strict greater-than keeps the first mapping on a tie, in the map's insertion order; returns
     * "" when no mapping matches any field.
     */
    fun findBestDataStructMatch(fields: Set<String>): String {
        var result: String = ""
        var maxMatchCount = 0

        for ((name, vm) in valueMapping) {
            val mc = vm.getMatchCount(fields)
            if ( mc > maxMatchCount ) {
                result = name
                maxMatchCount = mc
            }
        }
        return result
    }

    fun createTopLevelDataStruct(key: String): DataStruct? {
        // Limit 2 splits off only the mapping name and keeps the rest as one dotted path, e.g.
        // "Msg.a.b" gives "Msg" and "a.b".
        val pathList = key.split(".", limit = 2)
        val k = pathList[0]
        val mapping = valueMapping.entries.firstOrNull { (name, _) -> lenientMatches(k, name) }?.value
        if (mapping != null) {
            return createDataStructFromKey(key, mapping)
        }
        return null
    }

    private fun createDataStructFromKey(mapKey: String, msgMapping: MessageMapping) : DataStruct {
        // This is a flat map
        val dataFields = mutableMapOf<ValueMap, Any?>()
        val pathName = mapKey.substringAfter('.', "")

        if ( pathName.isNotEmpty() ) {
            val childMM =
                msgMapping.mMap.filterKeys { it.startsWith(pathName) }.mapKeys { (n, _) -> n.removePrefix(pathName).removePrefix(".") }.toMutableMap()
            childMM.forEach { (name, vm) ->
                if (!name.contains('.')) {
                    dataFields[vm] = null
                }
            }

            val structName = mapKey.substringAfterLast('.')
            return DataStruct(structName, MessageMapping(childMM), MessageData(dataFields))

        } else {
            msgMapping.mMap.forEach { (n, vm) ->
                if ( pathName.isEmpty() || n.startsWith(pathName) ) {
                    val parentPath = n.substringBeforeLast('.', "")
                    val hasParentContainer = if ( lenientMatches(parentPath, pathName) ) {
                        false
                    } else {
                        val parentType = msgMapping.mMap[parentPath]?.data_type
                        parentType == DataType.STRUCT || parentType == DataType.LIST
                    }
                    // Members of a STRUCT or LIST parent are skipped, so only that container
                    // appears here.
                    if ( !hasParentContainer ) {
                        dataFields[vm] = null
                    }
                }
            }
            return DataStruct(mapKey, msgMapping, MessageData(dataFields))
        }
    }

    fun createDataStruct(typeName: String): DataStruct {
        // try a top level value mapping first
        val struct = createTopLevelDataStruct(typeName)
        if (struct != null)
            return struct

        // not a top level value mapping so must be a struct, assume last part
        for (mm in valueMapping.values) {
            val destination = mm.mMap.filter { it.value.data_type == DataType.STRUCT }
            for (key in destination.keys) {
                // Case-insensitive suffix match; the first STRUCT key found wins.
                if (key.lowercase().endsWith(typeName.lowercase())) {
                    val dataFields = mutableMapOf<ValueMap, Any?>()
                    val structPrefix = key
                    // The trailing dot keeps "a.bc" from counting as a child of "a.b".
                    val fullMM = mm.mMap.filterKeys { k -> k.startsWith("$structPrefix.")  }.toMutableMap()

                    fullMM.forEach { (k, v) ->
                        val childPath = k.removePrefix("$structPrefix.")
                        if (!childPath.contains('.')) { // direct child only
                            dataFields[v] = null
                        }
                    }

                    return DataStruct(typeName, MessageMapping(fullMM), MessageData(dataFields))
                }
            }
        }
        throw Exception("No value mapping found for $typeName")
    }

}
