/*
 * Builds three UK property submission objects from section data supplied by SourceData: a
 * quarterly period submission, an annual allowances-and-adjustments record and a BSAS adjustments
 * record. Each builder asks SourceData.getSectionDataForBusiness for the section's name/value
 * pairs and passes a lookup failure straight back. It then copies the pairs into the target object
 * inside runCatching, so an add failure, a validity error or any other exception becomes a failed
 * Result. Where a consolidated form applies, the builder then makes a fresh nested struct holding
 * only the permitted fields and swaps it in by name.
 */
package uk.co.norviria.pcitsabridge.data

import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.model.AddDataResult
import uk.co.norviria.pcitsabridge.model.BooleanDataValueType
import uk.co.norviria.pcitsabridge.model.DataStructValueType
import uk.co.norviria.pcitsabridge.model.DateDataValueType
import uk.co.norviria.pcitsabridge.model.IDataValueType
import uk.co.norviria.pcitsabridge.model.SectionType
import uk.co.norviria.pcitsabridge.model.lenientMatches
import uk.co.norviria.util.PeriodUtil

class UkPropertyDataModel {
    companion object {
        /**
         * Pairs are read in order, and each cumulativePeriodEnding pair turns on or off the
         * copying of every pair after it, itself included.
         */
        fun createUkPropertyPeriodSubmission(
            sourceData: SourceData,
            pd: IEReturnProcessData
        ): Result<UKPPeriodSubmission> {
            val businessType = pd.businessSummary.typeOfBusiness
            val o= sourceData.getSectionDataForBusiness(businessType, SectionType.QUARTERLY_UPDATES)
            // The !! cannot fail here, because isFailure guarantees an exception is present.
            if (o.isFailure) return Result.failure(o.exceptionOrNull()!!)
            return runCatching {
                val dataPairs: List<Pair<String, IDataValueType>> = o.getOrThrow()
                val ukpps = UKPPeriodSubmission()
                var isMatchingQuarter = false

                for (kv in dataPairs) {
                    val propertyName = kv.first
                    val dataValue = kv.second

                    if (propertyName.lenientMatches("cumulativePeriodEnding")) {
                        // Only the digits are kept, so "Q3" gives 3. A value with no digits makes
                        // toInt throw, which runCatching turns into a failed Result.
                        val q = dataValue.toString().filter { it.isDigit() }.toInt()
                        // The flag stays as set until the next cumulativePeriodEnding pair. Pairs
                        // before the first such pair are never copied.
                        isMatchingQuarter = (pd.ieReturn.quarter == q)
                        if (isMatchingQuarter) {
                            // fromdate and todate reuse the cell reference and path of the
                            // cumulativePeriodEnding cell, so they point back to that cell.
                            ukpps.tryAddDataValue(
                                "fromdate",
                                DateDataValueType(
                                    pd.ieReturn.periodStartIso,
                                    dataValue.cellReference,
                                    dataValue.path
                                )
                            )

                            val periodEndInstant = PeriodUtil.instantFromIsoDate(pd.ieReturn.periodEndIso)
                            // This is true once the current time is later than ten days before the
                            // period end instant, so it is already true in the last ten days of
                            // the period.
                            val tenDaysAfterPeriodIsValid =
                                Clock.System.now() > (periodEndInstant - 10.toDuration(DurationUnit.DAYS))

                            ukpps.tryAddDataValue(
                                "todate",
                                DateDataValueType(
                                    if (tenDaysAfterPeriodIsValid || pd.ieReturn.isTestMode) {
                                        pd.ieReturn.periodEndIso
                                    } else {
                                        // Before that point, and outside test mode, the submission
                                        // ends at today's date instead of the period end.
                                        PeriodUtil.isoDateNow()
                                    },
                                    dataValue.cellReference,
                                    dataValue.path
                                )
                            )
                        }
                    }
                    // Copying happens after the date injection, so the cumulativePeriodEnding pair
                    // itself is also added.
                    if (isMatchingQuarter) {
                        ukpps.tryAddDataValue(propertyName, dataValue).let {
                            if (it is AddDataResult.Failure) {
                                throw it.error
                            }
                        }
                    }
                }

                val errorMessage = ukpps.validityCheck()
                if (errorMessage.isNotEmpty()) {
                    // require(false) throws IllegalArgumentException carrying the validity
                    // message, and runCatching turns it into the failure.
                    require(false) { errorMessage }
                }

                // Counts how many of the allowed consolidated fields are actually present in
                // expenses.
                var fCount = 0
                for (n in UKPPeriodSubmission.allowedUKPConsolidatedFields) {
                    if (ukpps.expenses?.dataStruct?.getDataValue(n) != null) {
                        fCount++
                    }
                }

                //consolidate if needed
                if (ukpps.isConsolidated) {
                    // The expenses are rebuilt only if they hold a field outside the allowed list.
                    // For example, three fields of which two are allowed gives 3 > 2, so only
                    // those two are kept.
                    if ((ukpps.expenses?.dataStruct?.msgData?.dataFields?.size ?: 0) > fCount) {
                        Log.i("Consolidating UKP Submission data")
                        val consolidatedExpenses = UKPPeriodSubmission.Expenses()
                        for (n in UKPPeriodSubmission.allowedUKPConsolidatedFields) {
                            ukpps.expenses?.dataStruct?.getDataValue(n)?.let {
                                consolidatedExpenses.tryAddDataValue(n, it)
                            }
                        }

                        // now replace
                        ukpps.ukProperty?.replaceDataStruct("expenses", consolidatedExpenses.dataStruct)
                    }
                }
                ukpps
            }
        }

        fun createUKPAnnualAllowAndAdjust(
            sourceData: SourceData,
            ukpAAAProcessData:AAAProcessData
        ): Result<UKPAnnualAllowAndAdjust> {
            // The business type is fixed, so ukpAAAProcessData does not affect which section is
            // read.
            val businessType = "uk-property"
            val o= sourceData.getSectionDataForBusiness(businessType, SectionType.ANNUAL_SUMMARY)
            if (o.isFailure) return Result.failure(o.exceptionOrNull()!!)
            return runCatching {
                val dataPairs: List<Pair<String, IDataValueType>> = o.getOrThrow()
                val ukpAAA = UKPAnnualAllowAndAdjust()
                for (kv in dataPairs) {
                    val propertyName = kv.first
                    val dataValue = kv.second
                    ukpAAA.tryAddDataValue(propertyName, dataValue).let {
                        if (it is AddDataResult.Failure) {
                            throw it.error
                        }
                    }
                }

                val errorMessage = ukpAAA.validityCheck()
                if (errorMessage.isNotEmpty()) {
                    require(false) { errorMessage }
                }

                //consolidate if needed
                if (ukpAAA.isPropertyAllowance()) {
                    // With the property allowance in use and more than one allowance field, only
                    // propertyIncomeAllowance is kept. Its value is read through
                    // ukpAAA.getDataValue rather than from the allowances struct.
                    if ((ukpAAA.allowances?.dataStruct?.msgData?.dataFields?.size ?: 0) > 1) {
                        Log.i("Consolidating UKP AAA data")
                        val consolidatedAllowances = UKPAnnualAllowAndAdjust.Allowances()
                        ukpAAA.getDataValue("propertyIncomeAllowance")?.let {
                            consolidatedAllowances.tryAddDataValue("propertyIncomeAllowance", it)
                        }
                        // now replace
                        ukpAAA.dataStruct.replaceDataStruct("allowances", consolidatedAllowances.dataStruct)
                    }
                }
                ukpAAA
            }
        }

        fun createUKPBSAdjustments(
            sourceData: SourceData,
            bsProcessData: UKPBSASProcessData,
            declareZeroAdjustments: Boolean
        ): Result<UKPBSAdjustments> {
            val businessType = "uk-property"
            val ukpBSAS = UKPBSAdjustments()

            // Declaring zero adjustments skips the source data completely and returns one true
            // flag, with "direct" as its cell reference and an empty path.
            if (declareZeroAdjustments) {
                ukpBSAS.tryAddDataValue("zeroAdjustments", BooleanDataValueType(true,"direct",""))
                return Result.success(ukpBSAS)
            }

            val o= sourceData.getSectionDataForBusiness(businessType, SectionType.BSAS_DATA)
            if (o.isFailure) return Result.failure(o.exceptionOrNull()!!)
            return runCatching {
                val dataPairs: List<Pair<String, IDataValueType>> = o.getOrThrow()

                for (kv in dataPairs) {
                    val propertyName = kv.first
                    val dataValue = kv.second
                    ukpBSAS.tryAddDataValue(propertyName, dataValue).let {
                        if (it is AddDataResult.Failure) {
                            throw it.error
                        }
                    }
                }

                // check if consolidation is needed
                if (ukpBSAS.isConsolidated) {
                    // Consolidated BSAS expenses with more than one field shrink to
                    // consolidatedExpenses alone, which is then placed into the ukProperty struct.
                    // If ukProperty is not a DataStructValueType, the original expenses stay.
                    if ((ukpBSAS.expenses?.dataStruct?.msgData?.dataFields?.size ?: 0) > 1) {
                        Log.i("Consolidating UKP BSAS Submission data")
                        val consolidatedExpenses = UKPBSAdjustments.Expenses()
                        ukpBSAS.expenses?.dataStruct?.getDataValue("consolidatedExpenses")
                            ?.let { consolidatedExpenses.tryAddDataValue("consolidatedExpenses", it) }

                        // now replace
                        (ukpBSAS.getDataValue("ukProperty") as? DataStructValueType)?.value?.replaceDataStruct("expenses", consolidatedExpenses.dataStruct)
                    }
                }
                ukpBSAS
            }
        }
    }
}
