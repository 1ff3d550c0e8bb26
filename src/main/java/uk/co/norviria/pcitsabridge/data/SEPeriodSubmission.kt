/*
 * Wraps a DataStruct built from the "SelfEmploymentPeriod" mapping and delegates IDataStruct to
 * it, exposing its nested structs as typed views for dates, income, expenses and disallowable
 * expenses. Every getter reads the underlying struct again on each access and builds a new
 * wrapper, so nothing is cached and changes to the struct show up at once. The start and end dates
 * feed PeriodUtil to derive the period and tax year. validityCheck layers presence checks for
 * income and expenses on top of the struct's own check.
 */
package uk.co.norviria.pcitsabridge.data

import SelbeVan.ValueMap
import uk.co.norviria.pcitsabridge.model.AddDataResult
import uk.co.norviria.pcitsabridge.model.DataStruct
import uk.co.norviria.pcitsabridge.model.DataStructValueType
import uk.co.norviria.pcitsabridge.model.IDataStruct
import uk.co.norviria.pcitsabridge.model.IDataValueType
import uk.co.norviria.pcitsabridge.model.SourceDataMapping
import uk.co.norviria.util.PeriodUtil

class SEPeriodSubmission(val dataStruct: DataStruct = SourceDataMapping.createDataStruct("SelfEmploymentPeriod"))
    : IDataStruct by dataStruct {

    class PeriodIncome(val dataStruct: DataStruct = SourceDataMapping.createDataStruct("SelfEmploymentPeriod.periodIncome"))
        : IDataStruct by dataStruct

    class PeriodExpenses(val dataStruct: DataStruct = SourceDataMapping.createDataStruct("SelfEmploymentPeriod.periodExpenses"))
        : IDataStruct by dataStruct {
        fun getConsolidatedExpenses() = getDoubleOrNull("consolidatedExpenses")
    }

    /**
     * Also false when there is no periodExpenses struct at all.
     */
    fun isConsolidated() = periodExpenses?.getConsolidatedExpenses() != null

    class PeriodDisallowableExpenses(val dataStruct: DataStruct = SourceDataMapping.createDataStruct("SelfEmploymentPeriod.periodDisallowableExpenses"))
        : IDataStruct by dataStruct

    /**
     * When the value is missing or not a DataStructValueType, an empty PeriodDates is returned
     * instead of null.
     */
    fun getPeriodDates() = (dataStruct.getDataValue("periodDates") as? DataStructValueType)?.value
        ?.let { PeriodDates(it) } ?: PeriodDates()
    val fromDate get() = getPeriodDates().getStringValue("periodStartDate")
    val toDate get() = getPeriodDates().getStringValue("periodEndDate")
    /**
     * Each access re-reads the dates twice, once for fromDate and once for toDate.
     */
    val period get() = PeriodUtil.period(fromDate, toDate)
    val taxYear get() = PeriodUtil.taxYear(toDate)

    /**
     * Null when the key is absent or holds something other than a nested struct.
     */
    val periodIncome get() = (dataStruct.getDataValue("periodIncome") as? DataStructValueType)
        ?.value?.let { PeriodIncome(it) }

    val periodExpenses get() = (dataStruct.getDataValue("periodExpenses") as? DataStructValueType)
        ?.value?.let { PeriodExpenses(it) }

    val periodDisallowableExpenses get() = (dataStruct.getDataValue("periodDisallowableExpenses") as? DataStructValueType)
        ?.value?.let { PeriodDisallowableExpenses(it) }

    /**
     * Returns an empty string when valid, otherwise the first failing message, checking in order
     * the struct's own check, then income, then expenses, where missing and empty both give the
     * same message.
     */
    fun validityCheck(): String {
        dataStruct.validityCheck()?.let { return it }
        periodIncome?.let {
            if (!it.hasData())
                return "At least one income value must be present even if zero"
            periodExpenses?.let {
                if (!it.hasData())
                    return "At least one expenses value must be present even if zero"
            } ?: return "At least one expenses value must be present even if zero"
        } ?: return "At least one income value must be present even if zero"
        return ""
    }
}
