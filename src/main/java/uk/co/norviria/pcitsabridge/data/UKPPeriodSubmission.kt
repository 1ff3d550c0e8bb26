/*
 * Wraps a generic data structure for a UK property period submission and reads its dates and its
 * nested income and expenses through the delegated IDataStruct lookups. The getters read the
 * wrapped structure on every access, so they follow its current contents. The nested ukProperty,
 * income and expenses values come from DataStructValueType entries, and any entry of another type
 * yields null. validityCheck reports the first section that has no data.
 */
package uk.co.norviria.pcitsabridge.data

import uk.co.norviria.pcitsabridge.model.DataStruct
import uk.co.norviria.pcitsabridge.model.DataStructValueType
import uk.co.norviria.pcitsabridge.model.IDataStruct
import uk.co.norviria.pcitsabridge.model.SourceDataMapping
import uk.co.norviria.util.PeriodUtil

class UKPPeriodSubmission(val dataStruct: DataStruct = SourceDataMapping.createDataStruct("UkPropertyPeriod")): IDataStruct by dataStruct {

    val fromDate: String get() = this.getStringValue("fromDate")
    val toDate: String get() = this.getStringValue("toDate")

    val period: String get() = PeriodUtil.period(fromDate, toDate)
    val taxYear: String get() = PeriodUtil.taxYear(toDate)

    val ukProperty: DataStruct?
        get() {
            val ukPropertyDataValue = dataStruct.getDataValue("ukProperty")
            return (ukPropertyDataValue as? DataStructValueType)?.value
        }

    /**
     * A submission counts as consolidated only when expenses holds a consolidatedExpenses value,
     * so a missing ukProperty or expenses section gives false.
     */
    val isConsolidated: Boolean get() = this.expenses?.consolidatedExpenses != null

    val income: Income?
        get() {
            val incomeDataValue = ukProperty?.getDataValue("income")
            return (incomeDataValue as? DataStructValueType)?.value?.let { Income(it) }
        }

    val expenses: Expenses?
        get() {
            val expDataValue = ukProperty?.getDataValue("expenses")
            return (expDataValue as? DataStructValueType)?.value?.let { Expenses(it) }
        }

    class Income(val dataStruct: DataStruct = SourceDataMapping.createDataStruct("ukProperty.Income")) : IDataStruct by dataStruct

    class Expenses(val dataStruct: DataStruct = SourceDataMapping.createDataStruct("ukProperty.Expenses")) : IDataStruct by dataStruct {
        val consolidatedExpenses: Double? get() = this.getDoubleOrNull("consolidatedExpenses")
    }

    companion object {
        val allowedUKPConsolidatedFields: List<String> = listOf(
            "consolidatedExpenses",
            "ResidentialFinancialCost",
            "ResidentialFinancialCostsCarriedForward",
            "RentARoom"
        )
    }

    fun validityCheck(): String {
        // Comparing with != true handles a null income, whether ukProperty or income is absent,
        // the same way as one that has no data.
        if (this.income?.hasData() != true) {
            return "At least one income value must be present even if zero"
        }
        if (this.expenses?.hasData() != true) {
            return "At least one expenses value must be present even if zero"
        }

        // An empty string means both checks passed.
        return ""
    }

}
