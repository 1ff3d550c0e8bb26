/*
 * Holds one row of a side-by-side comparison of a left and a right data entry, either possibly
 * absent, with its nesting depth and, for list elements, index and list size. The left side, or
 * else the right, supplies type and content checks.
 */
package uk.co.norviria.pcitsabridge.data

import SelbeVan.DataType
import SelbeVan.ValueMap
import uk.co.norviria.pcitsabridge.model.DataStructValueType
import uk.co.norviria.pcitsabridge.model.IDataValueType
import uk.co.norviria.pcitsabridge.model.ListDataValueType
import uk.co.norviria.pcitsabridge.model.matches

data class SCRData(
    val label: String,
    val lhsDse: Map.Entry<ValueMap, IDataValueType?>?,
    val rhsDse: Map.Entry<ValueMap, IDataValueType?>?,
    val nestLevel: Int,
    val listIndex: Int = 0,
    val listSize: Int = 0
) {
    /**
     * Null only when both sides are null.
     */
    val ahsDse = lhsDse ?: rhsDse
    val dataType = ahsDse?.key?.data_type

    /**
     * False when no side or type exists; a struct or list counts only with at least one entry,
     * while any other type counts.
     */
    val hasContent: Boolean
        get() {
            val ahs = ahsDse ?: return false
            val dt = ahs.key.data_type ?: return false
            return when (dt) {
                DataType.STRUCT -> {
                    val data = (ahs.value as? DataStructValueType)?.value?.getDataEntries()
                    data != null && data.isNotEmpty()

                }
                DataType.LIST -> {
                    val list = (ahs.value as? ListDataValueType)?.value
                    list != null && list.isNotEmpty()
                }
                else -> true
            }
        }

    /**
     * Returns the matching side only if the other side is null or equal to it, so a row pairing
     * two different entries yields null.
     */
    fun anyExactMatch(key: String): Map.Entry<ValueMap, IDataValueType?>? {
        if (lhsDse?.key?.matches(key) == true) {
            if (rhsDse != null && lhsDse != rhsDse)
                return null

            return lhsDse
        }

        if (rhsDse?.key?.matches(key) == true) {
            if (lhsDse != null && lhsDse != rhsDse)
                return null

            return rhsDse
        }

        return null
    }

    override fun toString(): String {
        return "SCRData(label='$label', ${lhsDse?.value} => ${rhsDse?.value})"
    }
}
