/*
 * Flattens two sets of data entries into an ordered list of comparison rows. getScrDataList aligns
 * the sides by key, and compareData turns each aligned pair into rows. For struct fields and
 * struct list elements, compareData calls back into getScrDataList one nesting level deeper. Rows
 * come out depth-first, each parent before its children.
 */
package uk.co.norviria.pcitsabridge.data

import SelbeVan.DataType
import SelbeVan.ValueMap
import kotlin.math.max
import uk.co.norviria.pcitsabridge.model.DataStructValueType
import uk.co.norviria.pcitsabridge.model.IDataValueType
import uk.co.norviria.pcitsabridge.model.ListDataValueType
import uk.co.norviria.pcitsabridge.model.description
import uk.co.norviria.pcitsabridge.model.matches

fun getScrDataList(
    lhs: Set<Map.Entry<ValueMap, IDataValueType?>>?,
    rhs: Set<Map.Entry<ValueMap, IDataValueType?>>?,
    nestLevel: Int
): List<SCRData> {
    var lhsList: List<Map.Entry<ValueMap, IDataValueType?>>
    var rhsList: List<Map.Entry<ValueMap, IDataValueType?>>

    // With no left set, the right entries are moved to the left side, so their rows carry the data
    // on the left.
    if (lhs == null) {
        lhsList = rhs?.toList() ?: emptyList()
        rhsList = emptyList()
    }
    else {
        lhsList = lhs.toList()
        rhsList = rhs?.toList() ?: emptyList()
    }

    val result = mutableListOf<SCRData>()

    // Pair each lhs entry with its match on the rhs; unmatched rhs entries before the match are emitted on their own
    for (lhsDse in lhsList) {
        // Only the first matching right entry counts, and right entries skipped here are emitted
        // and dropped, so a later left entry can no longer match them. Example: left [A, B] and
        // right [X, B, Y] give (A, none), (none, X), (B, B), then (none, Y) from the loop below.
        val ri = rhsList.indexOfFirst { it.key.matches(lhsDse.key) }

        if (ri == 0) {
            result += compareData(lhsDse, rhsList[ri], nestLevel)
            rhsList = rhsList.drop(1)
        }
        else if (ri < 0) {
            result += compareData(lhsDse, null, nestLevel)
        }
        else {
            for (i in 0 until ri) {
                result += compareData(null, rhsList[i], nestLevel)
            }

            result += compareData(lhsDse, rhsList[ri], nestLevel)
            rhsList = rhsList.drop(ri + 1)
        }
    }

    // Right entries that no left entry reached become right-only rows.
    for (nextRhs in rhsList) {
        result += compareData(null, nextRhs, nestLevel)
    }

    return result
}

fun compareData(
    lhs: Map.Entry<ValueMap, IDataValueType?>?,
    rhs: Map.Entry<ValueMap, IDataValueType?>?,
    nestLevel: Int
): List<SCRData> {
    // The type comes from the left key, else the right; with neither, no rows are produced.
    val dataType = lhs?.key?.data_type ?: rhs?.key?.data_type ?: return emptyList()

    when (dataType) {
        DataType.STRUCT -> {
            val lhsEntries = (lhs?.value as? DataStructValueType)?.value?.getDataEntries()
            val rhsEntries = (rhs?.value as? DataStructValueType)?.value?.getDataEntries()
            val ahs = lhs ?: rhs ?: return emptyList()
            val label = ahs.key.description

            return listOf(SCRData(label, lhs, rhs, nestLevel)) +
                    getScrDataList(lhsEntries, rhsEntries, nestLevel + 1)
        }

        DataType.LIST -> {
            val lhsList = (lhs?.value as? ListDataValueType)?.value
            val rhsList = (rhs?.value as? ListDataValueType)?.value
            val ahs = lhs ?: rhs ?: return emptyList()
            val label = ahs.key.description

            // Runs to the longer list's length, and getOrNull gives null at positions past the
            // shorter one.
            val maxCount = max(lhsList?.size ?: 0, rhsList?.size ?: 0)
            val listItem = SCRData(label, lhs, rhs, nestLevel, listSize = maxCount)
            val listResult = mutableListOf<SCRData>()

            for (index in 0 until maxCount) {
                val lhsEntry = lhsList?.getOrNull(index)
                val rhsEntry = rhsList?.getOrNull(index)

                // Rows appear only where either side holds a struct: a copy of the list row
                // carrying the index, then that element's fields. Other elements and empty lists
                // produce nothing, and the list row is never emitted without an index.
                if (lhsEntry?.dataType() == DataType.STRUCT || rhsEntry?.dataType() == DataType.STRUCT) {
                    val lhsDs = (lhsEntry as? DataStructValueType)?.value
                    val rhsDs = (rhsEntry as? DataStructValueType)?.value
                    listResult.add(listItem.copy(listIndex = index))
                    listResult += getScrDataList(lhsDs?.getDataEntries(), rhsDs?.getDataEntries(), nestLevel + 1)
                }
            }

            return listResult
        }

        else -> {
            val ahs = lhs ?: rhs ?: return emptyList()
            val label = ahs.key.description

            return listOf(SCRData(label, lhs, rhs, nestLevel))
        }
    }
}
