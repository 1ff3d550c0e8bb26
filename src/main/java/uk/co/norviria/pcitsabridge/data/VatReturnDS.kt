/*
 * Exposes a VAT return as named, typed views over one wrapped DataStruct, and each override here
 * delegates to that struct unchanged. Each box has a pair of getters keyed by the same field name:
 * one reads a nullable Double through getDoubleOrNull, the other returns the raw map entry through
 * getDataEntry. All getters are computed on each access, so writes made through tryAddStringValue,
 * tryAddDataValue or removeDataValue show up in them at once.
 */
package uk.co.norviria.pcitsabridge.data

import SelbeVan.ValueMap
import uk.co.norviria.pcitsabridge.model.AddDataResult
import uk.co.norviria.pcitsabridge.model.DataStruct
import uk.co.norviria.pcitsabridge.model.DateDataValueType
import uk.co.norviria.pcitsabridge.model.IDataStruct
import uk.co.norviria.pcitsabridge.model.IDataValueType
import uk.co.norviria.pcitsabridge.model.SourceDataMapping

/**
 * The default struct comes from SourceDataMapping under the name "VatReturnDS"; as a data class,
 * equals and hashCode depend only on this wrapped struct.
 */
data class VatReturnDS(
    val dataStruct: DataStruct = SourceDataMapping.createDataStruct("VatReturnDS"),
) : IDataStruct {

    /**
     * The safe cast as? gives null both when the field is absent and when it holds a value that is
     * not a DateDataValueType.
     */
    val periodStartDate get() = getDataValue("periodstartdate") as? DateDataValueType
    val periodEndDate get() = getDataValue("periodenddate") as? DateDataValueType

    /**
     * Entry getters return the whole map entry with its ValueMap key, for callers that need more
     * than the number the matching Double getter gives.
     */
    val box1Entry get() = getDataEntry("box1VatDueOnSales")
    val vatDueSales get() = getDoubleOrNull("box1VatDueOnSales")

    val box2Entry get() = getDataEntry("box2VatDueOnAcquisitionsNI")
    val vatDueAcquisitions get() = getDoubleOrNull("box2VatDueOnAcquisitionsNI")

    val vatReclaimedCurrPeriod get() = getDoubleOrNull("box4VatReclaimedOnPurchases")
    val box4Entry get() = getDataEntry("box4VatReclaimedOnPurchases")

    val totalValueSales get() = getDoubleOrNull("box6TotalValueOfSales")
    val box6Entry get() = getDataEntry("box6TotalValueOfSales")

    val totalValuePurchases get() = getDoubleOrNull("box7TotalValueOfPurchases")
    val box7Entry get() = getDataEntry("box7TotalValueOfPurchases")

    val totalValueGoodsSuppliedExVAT get() = getDoubleOrNull("box8EUSalesNIOnly")
    val box8Entry get() = getDataEntry("box8EUSalesNIOnly")

    val totalAcquisitionsExVAT get() = getDoubleOrNull("box9EUAcquisitionsNIOnly")
    val box9Entry get() = getDataEntry("box9EUAcquisitionsNIOnly")

    override fun hasData(): Boolean = dataStruct.hasData()

    override fun getDataValue(name: String): IDataValueType? = dataStruct.getDataValue(name)

    override fun getStringOrNull(name: String): String? = dataStruct.getStringOrNull(name)

    override fun getStringValue(name: String): String = dataStruct.getStringValue(name)

    override fun getDoubleOrNull(name: String): Double? = dataStruct.getDoubleOrNull(name)

    override fun getDoubleValue(name: String): Double = dataStruct.getDoubleValue(name)

    override fun getBooleanOrNull(name: String): Boolean? = dataStruct.getBooleanOrNull(name)

    override fun getListDataStruct(name: String): List<DataStruct> =
        dataStruct.getListDataStruct(name)

    override fun getDataEntry(name: String): Map.Entry<ValueMap, IDataValueType?>? =
        dataStruct.getDataEntry(name)

    override fun getDataEntries(): Set<Map.Entry<ValueMap, IDataValueType?>> =
        dataStruct.getDataEntries()

    /**
     * cellReference and path pass straight through, and the struct's AddDataResult is returned as
     * is.
     */
    override fun tryAddStringValue(
        name: String, newVal: String, cellReference: String, path: String
    ): AddDataResult = dataStruct.tryAddStringValue(name, newVal, cellReference, path)

    override fun tryAddDataValue(name: String, newVal: IDataValueType): AddDataResult =
        dataStruct.tryAddDataValue(name, newVal)

    override fun removeDataValue(name: String): Boolean = dataStruct.removeDataValue(name)
}
