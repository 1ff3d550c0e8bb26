package uk.co.norviria.pcitsabridge.data

import uk.co.norviria.pcitsabridge.model.DataStruct
import uk.co.norviria.pcitsabridge.model.DataStructValueType
import uk.co.norviria.pcitsabridge.model.IDataStruct
import uk.co.norviria.pcitsabridge.model.SourceDataMapping

/**
 * One element of a foreign property list (a period submission's "foreignProperty" or the BSAS
 * adjustments' "propertyLevelDetail"). Every IDataStruct member forwards to dataStruct.
 */
class ForeignPropertyElement(val dataStruct: DataStruct) : IDataStruct by dataStruct {

    class Income(val dataStruct: DataStruct = SourceDataMapping.createDataStruct("ForeignPropertyPeriod.foreignProperty.income")) : IDataStruct by dataStruct
    class Expenses(val dataStruct: DataStruct = SourceDataMapping.createDataStruct("ForeignPropertyPeriod.foreignProperty.expenses")) : IDataStruct by dataStruct {
        /**
         * True only when consolidatedExpenses holds a number.
         */
        val isConsolidated: Boolean get() = getDoubleOrNull("consolidatedExpenses") != null
    }

    val propertyId: String get() = getStringValue("propertyId")

    /**
     * A new wrapper is built on every read. A missing entry, or one that is not a nested struct,
     * yields null.
     */
    val income: Income? get() = (getDataValue("income") as? DataStructValueType)?.value?.let { Income(it) }
    val expenses: Expenses? get() = (getDataValue("expenses") as? DataStructValueType)?.value?.let { Expenses(it) }
    val additions: DataStruct? get() = (getDataValue("additions") as? DataStructValueType)?.value
}
