/*
 * Wraps a foreign-property period DataStruct and derives its dates, period and tax year from the
 * fromDate and toDate values. It rebuilds the foreignProperty list as ForeignPropertyElement
 * wrappers on every read. validityCheck uses isConsolidated as a list-wide flag, then tests each
 * property against it.
 */
package uk.co.norviria.pcitsabridge.data

import uk.co.norviria.pcitsabridge.model.DataStruct
import uk.co.norviria.pcitsabridge.model.DataStructValueType
import uk.co.norviria.pcitsabridge.model.IDataStruct
import uk.co.norviria.pcitsabridge.model.ListDataValueType
import uk.co.norviria.pcitsabridge.model.SourceDataMapping
import uk.co.norviria.util.PeriodUtil

class FPPeriodSubmission(val dataStruct: DataStruct = SourceDataMapping.createDataStruct("ForeignPropertyPeriod")) : IDataStruct by dataStruct {

    companion object {
        val allowedFPConsolidatedFields = listOf("consolidatedExpenses", "ResidentialFinancialCost", "broughtFwdResidentialFinancialCost")
    }


    val fromDate: String
        get() = getStringValue("fromDate")

    val toDate: String
        get() = getStringValue("toDate")

    val period: String
        get() = PeriodUtil.period(fromDate, toDate)

    val taxYear: String
        get() = PeriodUtil.taxYear(toDate)

    val foreignPropertyList: List<ForeignPropertyElement>
        get() = (dataStruct.getDataValue("foreignProperty") as? ListDataValueType)?.value?.map {
            ForeignPropertyElement((it as DataStructValueType).dataStruct)
        } ?: listOf()

    fun isConsolidated(): Boolean {
        return foreignPropertyList.any { it.expenses?.isConsolidated() == true }
    }

    fun validityCheck(): String {
        val isConsolidated = isConsolidated()

        // The first failing property returns its message, and an empty string means all properties
        // passed, including when the list is empty.
        for (prop in foreignPropertyList) {
            if (!(prop.income?.hasData() == true)) return "At least one income value must be present even if zero"
            if (!(prop.expenses?.hasData() == true)) return "At least one expenses value must be present even if zero"
            // Expenses are non-null at this point, so with one consolidated and one detailed
            // property the flag is true and the detailed one fails here.
            if (prop.expenses?.isConsolidated() ?: false != isConsolidated) {
                return "HMRC Restriction: All expenses must be consolidated or fully detailed"
            }
        }
        return ""
    }

}
