/*
 * Gives typed read access to a UK property adjustments record that is held in a DataStruct built
 * by SourceDataMapping. Every IDataStruct call forwards to that struct unchanged. The income and
 * expenses properties pull nested structs out of it and wrap them in small view classes. The flags
 * isConsolidated and zeroAdjustments are derived from stored values on each read.
 */
package uk.co.norviria.pcitsabridge.data

import SelbeVan.ValueMap

import uk.co.norviria.pcitsabridge.model.AddDataResult
import uk.co.norviria.pcitsabridge.model.BooleanDataValueType
import uk.co.norviria.pcitsabridge.model.DataStruct
import uk.co.norviria.pcitsabridge.model.DataStructValueType
import uk.co.norviria.pcitsabridge.model.IDataStruct
import uk.co.norviria.pcitsabridge.model.IDataValueType
import uk.co.norviria.pcitsabridge.model.SourceDataMapping

class UKPBSAdjustments(val dataStruct: DataStruct = SourceDataMapping.createDataStruct("UKPBSAdjustments")):IDataStruct {


    /**
     * Income has no accessors of its own and exposes its struct only through IDataStruct
     * delegation.
     */
    class Income(val dataStruct: DataStruct = SourceDataMapping.createDataStruct("ukProperty.income")):IDataStruct by dataStruct
    class Expenses(val dataStruct: DataStruct = SourceDataMapping.createDataStruct("ukProperty.expenses")):IDataStruct by dataStruct {
        val consolidatedExpenses:Double? get() = getDoubleOrNull("consolidatedExpenses")
    }

    /**
     * Builds a new wrapper on every read, and gives null when "income" is absent or is not a
     * DataStructValueType.
     */
    val income:Income? get() = (getDataValue("income") as? DataStructValueType)?.value?.let { Income(it)}
    val expenses:Expenses? get() = (getDataValue("expenses") as? DataStructValueType)?.value?.let { Expenses(it)}

    /**
     * Only null is checked, so a stored consolidatedExpenses of 0.0 still counts as consolidated.
     */
    val isConsolidated:Boolean get()  = expenses?.consolidatedExpenses != null
    /**
     * Reads as false when the value is missing or is not a BooleanDataValueType.
     */
    val zeroAdjustments:Boolean get() = (getDataValue("zeroAdjustments") as? BooleanDataValueType)?.value ?: false

    override fun hasData() = dataStruct.hasData()

    override fun getDataValue(name: String) = dataStruct.getDataValue(name)

    override fun getStringOrNull(name: String): String?  = dataStruct.getStringOrNull(name)

    override fun getStringValue(name: String): String = dataStruct.getStringValue(name)

    override fun getDoubleOrNull(name: String): Double? = dataStruct.getDoubleOrNull(name)

    override fun getDoubleValue(name: String): Double = dataStruct.getDoubleValue(name)

    override fun getBooleanOrNull(name: String): Boolean? = dataStruct.getBooleanOrNull(name)

    override fun getListDataStruct(name: String): List<DataStruct> = dataStruct.getListDataStruct(name)

    override fun getDataEntry(name: String): Map.Entry<ValueMap, IDataValueType?>? = dataStruct.getDataEntry(name)

    override fun getDataEntries(): Set<Map.Entry<ValueMap, IDataValueType?>> = dataStruct.getDataEntries()

    override fun tryAddStringValue(
        name: String,
        newVal: String,
        cellReference: String,
        path: String
    ): AddDataResult = dataStruct.tryAddStringValue(name, newVal, cellReference, path)

    override fun tryAddDataValue(
        name: String,
        newVal: IDataValueType)
    : AddDataResult = dataStruct.tryAddDataValue(name, newVal)

    /**
     * Because income and expenses are rebuilt on each read, a removal shows up in them on their
     * next access.
     */
    override fun removeDataValue(name: String): Boolean = dataStruct.removeDataValue(name)

}
