package uk.co.norviria.pcitsabridge.ui

import SelbeVan.DataType
import SelbeVan.ValueMap
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import uk.co.norviria.pcitsabridge.model.DataStructValueType
import uk.co.norviria.pcitsabridge.model.IDataValueType
import uk.co.norviria.pcitsabridge.model.ListDataValueType
import uk.co.norviria.pcitsabridge.model.matches

// Shows old and new entries side by side, matched by key, recursing into structs and lists.
@Composable
fun SourceComparisonRows(prefix: String? = "", entries: Collection<Map.Entry<ValueMap, IDataValueType>>, newEntries: Collection<Map.Entry<ValueMap, IDataValueType>>?, displayControl: DisplayControl) {
    // Keys from both sides are merged so entries that exist only in the new set still get a row,
    // and the set drops exact duplicates.
    val keys = (entries.map { it.key } + (newEntries?.map { it.key } ?: listOf())).toSet()
    keys.forEach { key ->
        val dse = entries.find { it.key matches key}
        val newDse = newEntries?.find { it.key matches key}
        if(dse != null || newDse != null) {
            // At least one side is non-null here, so this cannot throw, and the old entry is
            // preferred for the label.
            val nonNullDse = dse ?: newDse!!
            when (key.data_type) {
                DataType.STRUCT -> {
                    val ds = dse?.value as? DataStructValueType?
                    val newDs = newDse?.value as? DataStructValueType?
                    if(ds?.value?.hasData() == true|| newDs?.value?.hasData() == true) {
                        SourceLabelRow(prefix, nonNullDse, "", displayControl)
                        // Nested rows get two more spaces of indent, and the new side stays null
                        // when there is no new struct.
                        SourceComparisonRows("  $prefix", ds?.value?.dataEntries ?: listOf(), newDs?.value?.dataEntries, displayControl)
                    }
                }
                DataType.LIST -> {
                    // Elements come from the old list when one exists, so only its length sets how
                    // many rows appear.
                    val list = (nonNullDse.value as? ListDataValueType?)?.value
                    list?.forEachIndexed { index, value ->
                        val postFix = if (index > 0) " [${index + 1}]" else ""
                        SourceLabelRow(prefix, nonNullDse, postFix, displayControl)

                        if (value.dataType() == DataType.STRUCT) {
                            if (value is DataStructValueType) {
                                // The new struct is paired by index and is null when the new list
                                // is shorter.
                                val newVal = (newEntries?.find { it.key matches nonNullDse.key }?.value as? ListDataValueType)?.value?.let {
                                    it.getOrNull(index) as? DataStructValueType
                                }

                                SourceComparisonRows(
                                    "  ",
                                    value.value.dataEntries,
                                    newVal?.value?.dataEntries,
                                    displayControl
                                )
                            }
                        } else {
                            //Todo : Other types ...
                            Text("TBD non struct list element!!!")
                        }
                    }
                }

                else -> {
                    SourceComparisonRow(prefix, dse, newDse, displayControl)
                }
            }
        }
    }
}

// Shows each entry's value, flattening structs into dotted name prefixes.
@Composable
fun SourceValueRows(prefix: String? = "", entries: Collection<Map.Entry<ValueMap, IDataValueType>>, displayControl: DisplayControl) {
    entries.forEach {dse ->
        if(dse.key.data_type == DataType.STRUCT) {
            // A STRUCT key must hold a DataStructValueType, or the cast throws. With prefix "a."
            // and name "b", children get "a.b.".
            SourceValueRows(prefix + dse.key.name + ".", (dse.value as DataStructValueType).value.dataEntries, displayControl)
        } else {
            SourceValueRow(prefix, dse, displayControl)
        }
    }
}
