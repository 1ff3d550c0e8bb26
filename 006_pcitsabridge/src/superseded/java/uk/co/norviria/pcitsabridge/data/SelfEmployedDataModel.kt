/*
 * Builds self-employment submission models from spreadsheet section data: quarterly period
 * submissions, annual allowances and adjustments, and BSAS adjustments. Each factory fetches one
 * business's section rows from SourceData and feeds every name/value pair into a fresh model
 * through tryAddDataValue. It then checks the model and, where the data is consolidated or a
 * trading allowance is claimed, collapses conflicting expense or allowance structures. Errors
 * travel in a Result: exceptions thrown inside mapCatching become failures, and a failed section
 * lookup passes through unchanged.
 */
package uk.co.norviria.pcitsabridge.data

import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.model.AddDataResult
import uk.co.norviria.pcitsabridge.model.BooleanDataValueType
import uk.co.norviria.pcitsabridge.model.DateDataValueType
import uk.co.norviria.pcitsabridge.model.SectionType
import uk.co.norviria.pcitsabridge.model.lenientMatches
import uk.co.norviria.util.PeriodUtil

class SelfEmployedDataModel {

    companion object {

        /**
         * Creates a SEPeriodSubmission instance from spreadsheet period data
         * for the quarter of the return being processed
         */
        fun createSePeriodSubmission(
            sourceData: SourceData,
            pd: IEReturnProcessData,
            isTestMode: Boolean
        ) = sourceData
            .getSectionDataForBusiness(pd.businessSummary, SectionType.QUARTERLY_UPDATES)
            .mapCatching { dataPairs ->
                val seps = SEPeriodSubmission()
                // Acts as a switch across rows: it is reset at each quarter header and held until
                // the next one, so only rows under the matching quarter reach the model.
                var quarterMatched = false
                for ((name, value) in dataPairs) {
                    // Is it a quarter header
                    if (name.lenientMatches("cumulativePeriodEnding")) {
                        // if yes check it is the correct one
                        if (value.toString().take(7).lenientMatches("quarter")) {
                            // All digits in the value are joined, so "Quarter 3" gives 3; a value
                            // with no digits gives null, which switches matching off.
                            val q = value.toString().filter { it.isDigit() }.toIntOrNull()
                            // If the quarter numbers match then we process following entries
                            quarterMatched = (if (q != null && pd.ieReturn.quarter == q) true else false)
                            if (quarterMatched) {
                                // The start date comes from the return, not the sheet, but carries
                                // the header cell's reference and path.
                                seps.tryAddDataValue(
                                    "periodstartdate",
                                    DateDataValueType(
                                        pd.ieReturn.periodStartIso,
                                        value.cellReference,
                                        value.path
                                    )
                                )
                                val pedInst = PeriodUtil.instantFromIsoDate(pd.ieReturn.periodEndIso)
                                val now = Clock.System.now()
                                // With period end E, a run after E minus 10 days submits E as the
                                // end date; an earlier run outside test mode submits today's date
                                // instead.
                                val pedminus10 = pedInst - 10.toDuration(DurationUnit.DAYS)
                                // Use the period end date only within 10 days of it (or in test mode), otherwise today
                                val isoDate = if (pedminus10 < now || isTestMode) pd.ieReturn.periodEndIso else PeriodUtil.isoDateNow()
                                seps.tryAddDataValue(
                                    "periodenddate",
                                    DateDataValueType(
                                        isoDate,
                                        value.cellReference,
                                        value.path
                                    )
                                )
                            }
                        }
                    }
                    // This check follows the header handling, so the matching header row itself is
                    // also offered to the model; any Failure is rethrown and mapCatching turns it
                    // into a failed Result.
                    if (quarterMatched) {
                        val result = seps.tryAddDataValue(name, value)
                        if (result is AddDataResult.Failure) throw result.error
                    }
                }
                // Validate and manage consolidated period expenses
                val tmpError = seps.validityCheck()
                // A non-empty message from validityCheck marks the model as invalid and fails the
                // whole Result.
                if (tmpError.isNotEmpty()) throw IllegalArgumentException(tmpError)
                with(seps) {
                    // If explicitly consolidated and disallowable expenses declared, or more than one expense field submitted ...
                    if (isConsolidated && (this.periodDisallowableExpenses != null || (this.periodExpenses?.dataStruct?.msgData?.dataFields?.size ?: 0) > 1)) {
                        Log.i { "Consolidating SE Submission data" }
                        val newExpenses = SEPeriodSubmission.PeriodExpenses()
                        // If consolidatedExpenses is absent, the new PeriodExpenses stays empty
                        // but still replaces the old structure.
                        getDataValue("consolidatedExpenses")
                            ?.let { newExpenses.tryAddDataValue("consolidatedExpenses", it) }
                        // Replace and remove
                        dataStruct.replaceDataStruct("periodExpenses", newExpenses.dataStruct)
                        removeDataValue("periodDisallowableExpenses")
                    }
                }
                // The finished model becomes the success value of the Result.
                seps
            }

        /**
         * Creates a SEAnnualAllowAndAdjust instance from spreadsheet period data
         */
        fun createSEAnnualAllowAndAdjust(
            sourceData: SourceData,
            seAAAProcessData: AAAProcessData
        ): Result<SEAnnualAllowAndAdjust> =
            sourceData
                .getSectionDataForBusiness(
                    seAAAProcessData.businessSummary,
                    SectionType.ANNUAL_SUMMARY
                )
                .mapCatching { dataPairs ->
                    val seAAA = SEAnnualAllowAndAdjust()
                    for ((name, value) in dataPairs) {
                        val result = seAAA.tryAddDataValue(name, value)
                        // Because mapCatching is inline, this return leaves
                        // createSEAnnualAllowAndAdjust directly with the failure, skipping
                        // validation and consolidation.
                        if (result is AddDataResult.Failure) return Result.failure(result.error)
                    }
                    // Validate and manage the trading income allowance
                     seAAA.validityCheck()?.let { throw IllegalArgumentException(it) }
                    // Here validityCheck yields a nullable message, and any non-null message fails
                    // the Result before consolidation runs.
                    with(seAAA){
                        // If the trading allowance is claimed and more than one allowance submitted, keep only the trading allowance
                        if (isTradingAllowance && (allowances?.dataStruct?.msgData?.dataFields?.size ?: 0) > 1) {
                            Log.i { "Consolidating SE AAA data"  }
                            // The rebuilt allowances hold at most tradingIncomeAllowance; every
                            // other allowance field is dropped when the structure is replaced.
                            val newAllowances = SEAnnualAllowAndAdjust.Allowances()
                            getDataValue("tradingIncomeAllowance")
                                ?.let {  newAllowances.tryAddDataValue("tradingIncomeAllowance", it) }
                            // Replace
                            dataStruct.replaceDataStruct("allowances", newAllowances.dataStruct)
                        }
                    }
                    seAAA

                }


        /**
         * Creates a SEBSAdjustments instance from spreadsheet period data
         */
        fun createSEBSAdjustments(
            sourceData: SourceData,
            bsProcessData: SEBSASProcessData,
            declareZeroAdjustments: Boolean
        ): Result<SEBSAdjustments> {
            // The section lookup key is built from the BSAS summary; a missing businessId falls
            // back to an empty id rather than failing here.
            val businessSummary =
                BusinessSummary("self-employment", bsProcessData.seBSAdjustableSummary.inputs?.businessId ?: "")
            val businessName = bsProcessData.businessName

            // Check if zeroAdjustments are declared
            // If so return with empty adjustments
            if (declareZeroAdjustments) {
                // Declaring zero adjustments skips the spreadsheet entirely, and the model carries
                // only the zeroAdjustments flag.
                val seBSAS = SEBSAdjustments().apply {
                    tryAddDataValue(
                        "zeroAdjustments",
                        BooleanDataValueType(true, "direct", "")
                    )
                }
                // The result of tryAddDataValue above is not checked, so this path always returns
                // success.
                return Result.success(seBSAS)
            }
            return sourceData
                .getSectionDataForBusiness(businessSummary, SectionType.BSAS_DATA)
                .mapCatching { dataPairs ->
                    val seBSAS = SEBSAdjustments()
                    for ((name, value) in dataPairs) {
                        val result = seBSAS.tryAddDataValue(name, value)
                        // Throwing inside mapCatching turns the first rejected row into a failed
                        // Result.
                        if (result is AddDataResult.Failure) throw result.error
                    }
                    // Manage consolidated expenses
                    with(seBSAS) {
                        // If explicitly consolidated and additions declared, or more than one expense field submitted ...
                        if (isConsolidated && (this.additions != null || (this.expenses?.dataStruct?.msgData?.dataFields?.size ?: 0) > 1)) {
                            Log.i { "Consolidating SE BSAS Submission data" }
                            // As with period expenses, a missing consolidatedExpenses leaves the
                            // new Expenses empty before it replaces the old one.
                            val newExpenses = SEBSAdjustments.Expenses()
                            getDataValue("consolidatedExpenses")
                                ?.let {  newExpenses.tryAddDataValue("consolidatedExpenses", it) }
                            // Replace and remove
                            dataStruct.replaceDataStruct("expenses", newExpenses.dataStruct)
                            // Additions are removed together with the itemised expenses, so
                            // consolidated data keeps only consolidatedExpenses.
                            removeDataValue("additions")
                        }
                        // The model is the value of both the with block and the mapCatching
                        // lambda.
                        seBSAS
                    }
                }

        }
    }


}
