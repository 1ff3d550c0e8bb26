package uk.co.norviria.pcitsabridge.data

import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.model.AddDataResult
import uk.co.norviria.pcitsabridge.model.BooleanDataValueType
import uk.co.norviria.pcitsabridge.model.DataStructValueType
import uk.co.norviria.pcitsabridge.model.DateDataValueType
import uk.co.norviria.pcitsabridge.model.SectionType
import uk.co.norviria.pcitsabridge.model.lenientMatches
import uk.co.norviria.util.PeriodUtil

/**
 * Methods for creating sub-models of [SourceData]  for a specified business (with business id), and for
 * allowed [SectionType]s for uk-property (ukp).
 *
 */
class UkPropertyDataModel {

    companion object {
        /**
         * Create a [UKPPeriodSubmission] from [SourceData] section [SectionType.QUARTERLY_UPDATES] entries for a
         * specified businessId and quarter.
         * Ensure the quarter in [pd] is correct and the submission can be validated.
         * If production submission, additionally ensure the period end date in [pd] is not more than 10 days
         * in the future, and if so replace it with today's date.
         * @param sourceData a copy or the original source data.
         * @param pd the data specifying the quarter to process
         * @param isTestMode set true if a test submission, else a production submission
         */
        fun createUkPropertyPeriodSubmission(
            sourceData: SourceData,
            pd: IEReturnProcessData,
            isTestMode: Boolean
        ): Result<UKPPeriodSubmission>  =
            sourceData.getSectionDataForBusiness(pd.businessSummary, SectionType.QUARTERLY_UPDATES ).runCatching {
                val ukpps = UKPPeriodSubmission()
                // Iterate through each name and value in the Source Data and match names against UKPPeriodSubmission schema
                // Note that some names/data are used to infer properties of the submission
                var quarterMatched = false
                getOrThrow().forEach { ( name, value) ->
                    if (name lenientMatches "cumulativePeriodEnding" && value.toString().take(7) lenientMatches "quarter"){
                        val q = value.toString().filter { it.isDigit() }.toIntOrNull()
                        // This flag is re-evaluated at each marker row. Rows after a marker for
                        // the requested quarter are collected until a marker for another quarter
                        // switches collection off. Rows before the first marker are always
                        // ignored.
                        quarterMatched = q != null && pd.ieReturn.quarter == q
                        // add the fromDate and toDate values
                        if (quarterMatched){
                            ukpps.tryAddDataValue("fromdate",
                                DateDataValueType(pd.ieReturn.periodStartIso, value.cellReference, value.path ))
                            // make special check for production period end date regarding future dates
                            //TODO REVISIT HARDCODED 10 DAYS FOR CHECKS
                            val periodEndInstant = PeriodUtil.instantFromIsoDate(pd.ieReturn.periodEndIso)
                            // The period end counts as in range once now is later than ten days
                            // before it. A period end 15 days ahead fails this check, and today's
                            // date is sent as the todate instead.
                            val isPeriodEndDateWithinExpectedRange = Clock.System.now() > periodEndInstant - 10.toDuration(DurationUnit.DAYS)
                            // Test submissions always keep the quarter's own period end, even when
                            // it is far in the future.
                            val dateToUse = if (isPeriodEndDateWithinExpectedRange || isTestMode) pd.ieReturn.periodEndIso
                            else PeriodUtil.isoDateNow()
                            ukpps.tryAddDataValue("todate",
                                DateDataValueType(dateToUse, value.cellReference, value.path ))
                        }
                    }
                    // The marker row itself is also offered to the submission here, after fromdate
                    // and todate.
                    if (quarterMatched){
                        val result = ukpps.tryAddDataValue(name, value)
                        // Throwing inside runCatching turns the first rejected field into a failed
                        // Result for the whole submission.
                        if (result is AddDataResult.Failure) throw result.error
                    }
                }
                // An empty string from validityCheck means the submission is valid. Validation
                // runs before consolidation, so it sees every collected field.
                val err = ukpps.validityCheck()
                if (err.isNotEmpty()) throw IllegalArgumentException(err)

                // if the submission is consolidated (i.e expenses data is entered in Expenses level), and there is
                // more data in the submission than consolidated values, replace the original data struct
                // in the Expenses object.
                val fCount = UKPPeriodSubmission.allowedUKPConsolidatedFields.count {name: String ->
                    ukpps.expenses?.dataStruct?.getDataValue(name) != null
                }
                // fCount is the number of consolidated fields present in expenses. Any fields
                // beyond that are non-consolidated. For example, 3 fields with 1 consolidated
                // means the struct is rebuilt with just that one.
                if (ukpps.isConsolidated() && (ukpps.expenses?.dataStruct?.msgData?.dataFields?.size ?: 0) > fCount){
                    // Create a new consolidated expenses object with the same original field values,
                    // but exclude non-consolidated fields/values
                    Log.i { "Consolidating UKP Submission data"  }
                    val cgs = UKPPeriodSubmission.Expenses()
                    // retrieve consolidated values into new Expenses
                    UKPPeriodSubmission.allowedUKPConsolidatedFields.forEach {name: String ->
                        ukpps.expenses?.dataStruct?.getDataValue(name)?.let {
                            cgs.tryAddDataValue(name, it)
                        }
                    }
                    // now replace the original Expenses DataStruct with the consolidated DataStruct
                    ukpps.ukProperty?.replaceDataStruct("expenses", cgs.dataStruct)
                }

                ukpps
            }

        /**
         * Create a [UKPAnnualAllowAndAdjust] from [SourceData] for a specified businessId.
         * @param ukpAAAProcessData the data specifying the input data to process.
         */
        fun createUKPAnnualAllowAndAdjust(
            sourceData: SourceData,
            ukpAAAProcessData: AAAProcessData
        ): Result<UKPAnnualAllowAndAdjust>  =
            sourceData.getSectionDataForBusiness(ukpAAAProcessData.businessSummary, SectionType.ANNUAL_SUMMARY).runCatching {
                val ukpAAA = UKPAnnualAllowAndAdjust()
                // Iterate through each name and value in the Source Data and match names against UKPAnnualAllowAndAdjust schema
                getOrThrow().forEach { ( name, value) ->
                    val result = ukpAAA.tryAddDataValue(name, value)
                    if (result is AddDataResult.Failure) throw result.error
                }
                val err = ukpAAA.validityCheck()
                if (err.isNotEmpty()) throw IllegalArgumentException(err)

                // if the submission is consolidated (i.e is 'propertyIncomeAllowance' only), and there is
                // more data in the submission than consolidated values, replace the original data struct
                // in the Allowances object.
                if (ukpAAA.isPropertyAllowance() && (ukpAAA.allowances?.dataStruct?.msgData?.dataFields?.size ?: 0) > 1){
                    // Create a new allowances object with the same original field values,
                    // but exclude non-consolidated fields/values
                    Log.i { "Consolidating UKP AAA data"  }
                    val cgs = UKPAnnualAllowAndAdjust.Allowances()
                    // retrieve consolidated values into new Allowance
                    ukpAAA.getDataValue("propertyIncomeAllowance")?.let {
                        cgs.tryAddDataValue("propertyIncomeAllowance", it)
                    }
                    // now replace the original DataStruct with the consolidated DataStruct
                    ukpAAA.dataStruct.replaceDataStruct("allowances", cgs.dataStruct)
                }

                ukpAAA
        }

        /**
         * Create a [UKPBSAdjustments] from [SourceData] for a specified businessId.
         * @param declareZeroAdjustments if true, simply declare zero adjustments for the annual submission
         * else get adjustments from Source Data.
         */
        fun createUKPBSAdjustments(
            sourceData: SourceData,
            bsProcessData: UKPBSASProcessData,
            declareZeroAdjustments: Boolean
        ): Result<UKPBSAdjustments>  {
            // If the summary has no inputs, the business id falls back to an empty string. The
            // business summary is built from the BSAS summary rather than taken from the process
            // data.
            val businessId = bsProcessData.ukpBSAdjustableSummary.inputs?.businessId ?: ""
            val bs = BusinessSummary("uk-property",businessId)
            val ukpBSAS = UKPBSAdjustments()
            // With zero adjustments, source data is never read. The result holds only
            // zeroAdjustments = true.
            if (declareZeroAdjustments){ //simply declare zeroAdjustments true
                ukpBSAS.tryAddDataValue("zeroAdjustments", BooleanDataValueType(true, "direct", ""))
                return Result.success(ukpBSAS)
            }
            return sourceData.getSectionDataForBusiness(bs, SectionType.BSAS_DATA).runCatching {
                getOrThrow().forEach { ( name, value) ->
                    // Iterate through each name and value in the Source Data and match names against
                    // UKPBSAdjustments schema
                    val result = ukpBSAS.tryAddDataValue(name, value)
                    if (result is AddDataResult.Failure) throw result.error
                }
                // if the submission is consolidated, and there is
                // more data in the submission than consolidated values, replace the original data struct
                // in the Expenses object.
                if (ukpBSAS.isConsolidated() && (ukpBSAS.expenses?.dataStruct?.msgData?.dataFields?.size ?: 0) > 1){
                    // Create a new consolidated expenses object with the same original field values,
                    // but exclude non-consolidated fields/values
                    Log.i { "Consolidating UKP BSAS Submission data"  }
                    val cgs = UKPBSAdjustments.Expenses()
                    // retrieve consolidated values into new Expenses
                    ukpBSAS.getDataValue("consolidatedExpenses")?.let {
                        cgs.tryAddDataValue("consolidatedExpenses", it)
                    }
                    // now replace the original Expenses DataStruct with the consolidated DataStruct
                    (ukpBSAS.getDataValue("ukProperty") as? DataStructValueType)?.value?.replaceDataStruct("expenses", cgs.dataStruct)
                }
                ukpBSAS
            }
        }
    }
}
