/*
 * Wraps a DataStruct, by default one created by SourceDataMapping under the name
 * "ForeignPropertyPeriod", for one foreign-property period submission. Dates are read from the
 * struct, and the period and tax year are derived from them through PeriodUtil. The
 * foreign-property entries are exposed as ForeignPropertyElement objects, and their expenses
 * decide the consolidated flag. validityCheck walks those entries and reports the first rule that
 * fails. Every IDataStruct call is forwarded to the wrapped struct.
 */
package uk.co.norviria.pcitsabridge.data

import SelbeVan.ValueMap
import uk.co.norviria.pcitsabridge.model.AddDataResult
import uk.co.norviria.pcitsabridge.model.DataStruct
import uk.co.norviria.pcitsabridge.model.DataStructValueType
import uk.co.norviria.pcitsabridge.model.IDataStruct
import uk.co.norviria.pcitsabridge.model.IDataValueType
import uk.co.norviria.pcitsabridge.model.ListDataValueType
import uk.co.norviria.pcitsabridge.model.SourceDataMapping
import uk.co.norviria.util.PeriodUtil

class FPPeriodSubmission(val dataStruct: DataStruct = SourceDataMapping.createDataStruct("ForeignPropertyPeriod")) : IDataStruct{

    companion object {
        val allowedFPConsolidatedFields: List<String> = listOf("consolidatedExpenses", "ResidentialFinancialCost", "broughtFwdResidentialFinancialCost")
    }

    /**
     * fromDate and toDate are read on each access, so period and taxYear always reflect the
     * current stored values.
     */
    val fromDate: String
        get() = this.getStringValue("fromDate")

    val toDate: String
        get() = this.getStringValue("toDate")

    val period: String
        get() = PeriodUtil.period(this.fromDate, this.toDate)

    /**
     * The tax year is derived from toDate only; fromDate plays no part.
     */
    val taxYear: String
        get() = PeriodUtil.taxYear(this.toDate)

    /**
     * Builds new wrappers on every access and gives an empty list when the entry is missing or not
     * a list. An item that is not a DataStructValueType throws ClassCastException.
     */
    val foreignPropertyList: List<ForeignPropertyElement>
        get() = (dataStruct.getDataValue("foreignProperty") as? ListDataValueType)?.value?.map{ ForeignPropertyElement( (it as DataStructValueType).dataStruct)} ?: emptyList()

    val isConsolidated:Boolean
        get()= foreignPropertyList.any{ it.expenses?.isConsolidated==true }

    /**
     * Returns the first failure message, or an empty string when all elements pass, including when
     * there are no elements.
     */
    fun validityCheck(): String {
        // Computed once, so every element is compared against the same overall flag. For example,
        // with two elements where only the first is consolidated, hasConsolidated is true and the
        // second element fails the consolidation check.
        val  hasConsolidated = isConsolidated
        foreignPropertyList.forEach {
            val income = it.income
            val expenses = it.expenses
            // Checks run per element in the order income, expenses, consolidation. The first
            // element and check to fail decide the message.
            if (income == null || !income.hasData())return "At least one income value must be present even if zero"

            if (expenses == null || !expenses.hasData())return  "At least one expenses value must be present even if zero"

            // A mix of consolidated and detailed expenses always fails here, while
            // all-consolidated or all-detailed passes.
            if (hasConsolidated !=  expenses.isConsolidated)
                return "HMRC Restriction: All expenses must be consolidated or fully detailed"

        }
        return ""
    }

    //region implement IDataStruct
    override fun hasData() = dataStruct.hasData()
    /**
     * From here on, each member forwards to the wrapped dataStruct, so changes made through this
     * object show in dataStruct.
     */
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
    override fun getDataEntries(): Set<Map.Entry<ValueMap, IDataValueType?>> = dataStruct.getDataEntries()
    override fun tryAddStringValue(name: String, newVal: String, cellReference: String, path: String): AddDataResult =
        dataStruct.tryAddStringValue(name, newVal, cellReference, path)
    override fun tryAddDataValue(name: String, newVal: IDataValueType): AddDataResult =
        dataStruct.tryAddDataValue(name, newVal)
    override fun removeDataValue(name: String): Boolean = dataStruct.removeDataValue(name)

    //endregion IDataStruct
}
