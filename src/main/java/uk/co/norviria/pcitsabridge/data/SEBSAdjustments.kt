/*
 * Wraps the nested sections of a self-employment adjustments struct in typed views and derives two
 * flags from them. Each nested view takes its default struct from its own mapping key, and
 * isConsolidated depends on the Expenses view.
 */
package uk.co.norviria.pcitsabridge.data

import uk.co.norviria.pcitsabridge.model.BooleanDataValueType
import uk.co.norviria.pcitsabridge.model.DataStruct
import uk.co.norviria.pcitsabridge.model.DataStructValueType
import uk.co.norviria.pcitsabridge.model.IDataStruct
import uk.co.norviria.pcitsabridge.model.SourceDataMapping

/**
 * Self-employment BSAS adjustments. Every IDataStruct member forwards unchanged to dataStruct, so
 * this class adds only the typed accessors.
 */
class SEBSAdjustments(val dataStruct: DataStruct = SourceDataMapping.createDataStruct("SEBSAdjustments")) : IDataStruct by dataStruct {

    class Income(val dataStruct: DataStruct = SourceDataMapping.createDataStruct("SEBSAdjustments.income")) : IDataStruct by dataStruct
    class Expenses(val dataStruct: DataStruct = SourceDataMapping.createDataStruct("SEBSAdjustments.expenses")) : IDataStruct by dataStruct {
        /**
         * isConsolidated below treats any non-null value here as consolidated.
         */
        val consolidatedExpenses: Double? get() = getDoubleOrNull("consolidatedExpenses")
    }
    class Additions(val dataStruct: DataStruct = SourceDataMapping.createDataStruct("SEBSAdjustments.additions")) : IDataStruct by dataStruct

    /**
     * Each getter builds a new wrapper around the nested struct on every read, and gives null when
     * the key is absent or holds no DataStructValueType.
     */
    val income: Income? get() = (getDataValue("income") as? DataStructValueType)?.value?.let { Income(it) }
    val expenses: Expenses? get() = (getDataValue("expenses") as? DataStructValueType)?.value?.let { Expenses(it) }
    val additions: Additions? get() = (getDataValue("additions") as? DataStructValueType)?.value?.let { Additions(it) }

    /**
     * True only when an expenses struct is present and holds a consolidatedExpenses number.
     */
    val isConsolidated: Boolean get() = expenses?.consolidatedExpenses != null
    /**
     * An absent key, or a value that is not a BooleanDataValueType, reads as false.
     */
    val zeroAdjustments: Boolean get() = (getDataValue("zeroAdjustments") as? BooleanDataValueType)?.value ?: false
}
