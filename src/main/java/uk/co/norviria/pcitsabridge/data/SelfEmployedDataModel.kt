package uk.co.norviria.pcitsabridge.data

import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.model.AddDataResult
import uk.co.norviria.pcitsabridge.model.BooleanDataValueType
import uk.co.norviria.pcitsabridge.model.DateDataValueType
import uk.co.norviria.pcitsabridge.model.IDataValueType
import uk.co.norviria.pcitsabridge.model.SectionType
import uk.co.norviria.pcitsabridge.model.lenientMatches
import uk.co.norviria.util.PeriodUtil

/**
 * Class to define the non-standard Self-Employed DataModel processing.
 */
class SelfEmployedDataModel {
    companion object {

        /**
         * Create a Self-Employed Period Submission declaration
         */
        fun createSePeriodSubmission(
            sourceData: SourceData,
            pd: IEReturnProcessData
        ): Result<SEPeriodSubmission> {

            val businessType = pd.businessSummary.typeOfBusiness
            val businessName = pd.businessSummary.tradingName
            val result = sourceData.getSectionDataForBusiness(
                businessType,
                SectionType.QUARTERLY_UPDATES,
                businessName
            )
            return result.mapCatching { dataStream ->
                val seps = SEPeriodSubmission()
                var processItems = false
                dataStream.forEach { dataItem ->
                    val identifier = dataItem.first
                    val dataValue = dataItem.second
                    if (identifier.lenientMatches("cumulativePeriodEnding")) {
                        // Keeps only the digits of the marker value, so "Q3" gives 3. A value with
                        // no digits, or too many for an Int, throws, and mapCatching turns that
                        // into a failure.
                        val cpeValue = dataValue.toString().filter { c -> c.isDigit() }.toInt()
                        // Each cumulativePeriodEnding marker switches collection on or off, so
                        // only items after a marker for this return's quarter are added. Items
                        // before the first marker are skipped.
                        processItems = pd.ieReturn.quarter == cpeValue
                        if (processItems) {
                            seps.tryAddDataValue(
                                "periodstartdate",
                                DateDataValueType(
                                    pd.ieReturn.periodStartIso,
                                    dataValue.cellReference,
                                    dataValue.path
                                )
                            )

                            // Unless the period end is less than ten days away (or in test mode),
                            // the period end date is set to today.
                            val periodEndDate = PeriodUtil.instantFromIsoDate(pd.ieReturn.periodEndIso)
                            val now = Clock.System.now()
                            val threshold = periodEndDate.minus(10.toDuration(DurationUnit.DAYS))
                            // With a period end on the 31st, the threshold is the 21st. From then
                            // on, including after the period has ended, the period end itself is
                            // used.
                            val isNearPeriodEnd = now > threshold

                            // In test mode the real period end is always sent, whatever today's
                            // date is.
                            val newEffectiveDate = if(!isNearPeriodEnd && !pd.ieReturn.isTestMode) {
                                PeriodUtil.isoDateNow()
                            } else {
                                pd.ieReturn.periodEndIso
                            }

                            seps.tryAddDataValue("periodenddate", DateDataValueType(
                                value = newEffectiveDate,
                                cellReference = dataValue.cellReference,
                                path = dataValue.path
                            ))
                        }
                    }
                    // When the marker matches, the marker item itself is also offered to the
                    // submission, after the two date fields.
                    if (processItems) {
                        val addResult = seps.tryAddDataValue(identifier, dataValue)
                        if (addResult is AddDataResult.Failure) {
                            // Thrown rather than returned, so mapCatching wraps the error as this
                            // function's failure.
                            throw addResult.error
                        }
                    }
                }
                // Run validity check...
                val vcResult = seps.validityCheck()
                // A non-empty message from the validity check means the submission is rejected as
                // a whole.
                when (vcResult.isNotEmpty()) {
                    true -> {
                        throw IllegalArgumentException(vcResult)
                    }
                    else -> {}
                }
                // check if there are multiple consolidated expenses fields present.
                if (seps.isConsolidated() &&
                    (seps.periodDisallowableExpenses != null ||
                            ((seps.periodExpenses?.dataStruct?.msgData?.dataFields?.size ?: 0) > 1))
                ) {
                    // we need to replace the default "periodExpenses" with just the
                    // consolidated variant...
                    Log.i {"Consolidating SE Submission data"}
                    // A new, empty structure, so only consolidatedExpenses survives. If
                    // consolidatedExpenses is absent, periodExpenses ends up empty.
                    val expenses = SEPeriodSubmission.PeriodExpenses()

                    seps.getDataValue("consolidatedExpenses")?.let {
                        expenses.tryAddDataValue(
                            "consolidatedExpenses",
                            it
                        )
                    }
                    // Replace the datastructure field with the one just built above.
                    seps.dataStruct.replaceDataStruct(
                        "periodExpenses",
                        expenses.dataStruct
                    )
                    // Just incase the "periodDisallowableExpenses" exists, remove it.
                    seps.removeDataValue("periodDisallowableExpenses")

                }
                seps
            }
        }

        /**
         * Create an annual allow and adjust data model.
         */
        fun createSEAnnualAllowAndAdjust(
            sourceData: SourceData,
            seAAAProcessData: AAAProcessData
        ): Result<SEAnnualAllowAndAdjust> {

            // The business type is fixed here, not taken from the business summary as in the
            // period submission.
            val businessType = "self-employment"
            val businessName = seAAAProcessData.businessSummary.tradingName
            val result = sourceData.getSectionDataForBusiness(
                businessType,
                SectionType.ANNUAL_SUMMARY,
                businessName
            )

            return result.mapCatching { dataStream ->
                val seAAA = SEAnnualAllowAndAdjust()
                dataStream.forEach { dataItem ->
                    val identifier = dataItem.first
                    val dataValue = dataItem.second
                    val result = seAAA.tryAddDataValue(identifier, dataValue)
                    if (result is AddDataResult.Failure) {
                        // mapCatching and forEach are inline, so this returns straight from
                        // createSEAnnualAllowAndAdjust. The validity check is skipped, and later
                        // items are never added.
                        return Result.failure(result.error)
                    }
                }
                // Run validity check...
                seAAA.validityCheck()?.let {
                    throw IllegalArgumentException(it)
                }

                // Now based on the sub-structures we need to decide what fields
                // to keep. If for instance trading allowance is present, then all
                // inputs should be rolled up to it.
                if(seAAA.isTradingAllowance) { // only if trading allowance do this.
                    // check if there are multiple consolidated trading allowance fields present.
                    if ((seAAA.allowances?.dataStruct?.msgData?.dataFields?.size ?: 0) > 1) {

                        // we need to replace the default "allowances" with just the
                        // consolidated variant...
                        Log.i {"Consolidating SE AAA data"}
                        // Rebuilt with tradingIncomeAllowance only. Every other allowance field is
                        // dropped.
                        val allowances = SEAnnualAllowAndAdjust.Allowances()

                        seAAA.getDataValue("tradingIncomeAllowance")?.let {
                            allowances.tryAddDataValue(
                                "tradingIncomeAllowance",
                                it
                            )
                        }
                        // Replace the datastructure field with the one just built above.
                        seAAA.dataStruct.replaceDataStruct(
                            "allowances",
                            allowances.dataStruct
                        )
                    }
                }

                seAAA
            }
        }

        /**
         * Build the self-employed BSAS adjustments.
         */
        fun createSEBSAdjustments(
            sourceData: SourceData,
            bsProcessData: SEBSASProcessData,
            declareZeroAdjustments: Boolean
        ): Result<SEBSAdjustments> {

            val businessType = "self-employment"
            val businessName = bsProcessData.businessName

            // Source data is not read at all. The result carries nothing but the zeroAdjustments
            // flag.
            if (declareZeroAdjustments) {
                val seBSAS = SEBSAdjustments()
                seBSAS.tryAddDataValue(
                    "zeroAdjustments",
                    BooleanDataValueType(
                        true,
                        "direct",
                        ""
                    )
                )
                return Result.success(seBSAS)
            } else {
                val result = sourceData.getSectionDataForBusiness(
                    businessType,
                    SectionType.BSAS_DATA,
                    businessName
                )
                // This uses map rather than mapCatching, so an exception thrown inside this block
                // is not turned into a failure.
                return result.map { dataStream ->
                    val seBSAS = SEBSAdjustments()
                    dataStream.forEach { dataItem ->
                        val identifier = dataItem.first
                        val dataValue = dataItem.second
                        val result = seBSAS.tryAddDataValue(identifier, dataValue)
                        if (result is AddDataResult.Failure) {
                            // Returns from createSEBSAdjustments itself and skips the
                            // consolidation step below.
                            return Result.failure(result.error)
                        }
                    }
                    // check if there are multiple consolidated expenses fields present.
                    if (seBSAS.isConsolidated &&
                        (seBSAS.additions != null ||
                                ((seBSAS.expenses?.dataStruct?.msgData?.dataFields?.size ?: 0) > 1))
                    ) {
                        // we need to replace the default "expenses" with just the
                        // consolidated variant...
                        Log.i {"Consolidating SE BSAS Submission data"}
                        val expenses = SEBSAdjustments.Expenses()

                        seBSAS.getDataValue("consolidatedExpenses")?.let {
                            expenses.tryAddDataValue(
                                "consolidatedExpenses",
                                it
                            )
                        }
                        // Replace the datastructure field with the one just built above.
                        seBSAS.dataStruct.replaceDataStruct(
                            "expenses",
                            expenses.dataStruct
                        )

                        // Just incase the "additions" exists, remove it.
                        seBSAS.removeDataValue("additions")
                    }
                    seBSAS
                }
            }
        }
    }
}
