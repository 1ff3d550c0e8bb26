/*
 * AccountingPeriod implements IDataStruct by passing every call through to one wrapped DataStruct,
 * so reads and writes on either object see the same entries. Its two date properties are read from
 * that struct's "start" and "end" entries.
 */
package uk.co.norviria.pcitsabridge.data

import SelbeVan.ValueMap
import uk.co.norviria.pcitsabridge.model.AddDataResult
import uk.co.norviria.pcitsabridge.model.DataStruct
import uk.co.norviria.pcitsabridge.model.IDataStruct
import uk.co.norviria.pcitsabridge.model.IDataValueType
import uk.co.norviria.pcitsabridge.model.SourceDataMapping

/**
 * Kotlin evaluates the default argument for each construction without a dataStruct, so
 * createDataStruct("AccountingPeriod") runs once per such instance.
 */
class AccountingPeriod(
    val dataStruct: DataStruct = SourceDataMapping.createDataStruct("AccountingPeriod")
) : IDataStruct {

    /**
     * This is read on each access, so a later tryAddStringValue or removeDataValue on "start"
     * changes what it returns; a missing entry is handled by DataStruct.getStringValue.
     */
    val periodStartDate: String
        get() = getStringValue("start")

    val periodEndDate: String
        get() = getStringValue("end")

    override fun hasData(): Boolean {
        return this.dataStruct.hasData()
    }

    override fun getDataValue(name: String): IDataValueType? {
        return this.dataStruct.getDataValue(name)
    }

    override fun getStringOrNull(name: String): String? {
        return this.dataStruct.getStringOrNull(name)
    }

    override fun getStringValue(name: String): String {
        return this.dataStruct.getStringValue(name)
    }

    override fun getDoubleOrNull(name: String): Double? {
        return this.dataStruct.getDoubleOrNull(name)
    }

    override fun getDoubleValue(name: String): Double {
        return this.dataStruct.getDoubleValue(name)
    }

    override fun getBooleanOrNull(name: String): Boolean? {
        return this.dataStruct.getBooleanOrNull(name)
    }

    override fun getListDataStruct(name: String): List<DataStruct> {
        return this.dataStruct.getListDataStruct(name)
    }

    override fun getDataEntry(name: String): Map.Entry<ValueMap, IDataValueType?>? {
        return this.dataStruct.getDataEntry(name)
    }

    override fun getDataEntries(): Set<Map.Entry<ValueMap, IDataValueType?>> {
        return this.dataStruct.getDataEntries()
    }

    /**
     * The cell reference and path are passed on unchanged; any rejection comes back in the
     * AddDataResult, not as an exception raised here.
     */
    override fun tryAddStringValue(name: String, newVal: String, cellReference: String, path: String): AddDataResult {
        return this.dataStruct.tryAddStringValue(name, newVal, cellReference, path)
    }

    override fun tryAddDataValue(name: String, newVal: IDataValueType): AddDataResult {
        return this.dataStruct.tryAddDataValue(name, newVal)
    }

    override fun removeDataValue(name: String): Boolean {
        return this.dataStruct.removeDataValue(name)
    }

}
