/*
 * Builds foreign-property submissions from per-property source data sections: a periodic update,
 * annual allowances and adjustments, and BSAS adjustments. Each builder walks the property
 * details, fetches one section per property from SourceData and copies every data value into a
 * fresh submission object through tryAddDataValue. The property's name row is replaced by a
 * propertyid value taken from its detail record. A validity check then runs. Where a consolidated
 * or allowance form applies, an over-full expenses or allowances struct is rebuilt with only the
 * permitted fields. Outcomes come back as Result, and the annual and BSAS builders also return
 * accumulated warning text.
 */
package uk.co.norviria.pcitsabridge.data

import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.model.AddDataResult
import uk.co.norviria.pcitsabridge.model.BooleanDataValueType
import uk.co.norviria.pcitsabridge.model.DataStructValueType
import uk.co.norviria.pcitsabridge.model.DateDataValueType
import uk.co.norviria.pcitsabridge.model.ListDataValueType
import uk.co.norviria.pcitsabridge.model.SectionType
import uk.co.norviria.pcitsabridge.model.StringDataValueType
import uk.co.norviria.pcitsabridge.model.lenientMatches
import uk.co.norviria.util.PeriodUtil

/**
 * Keeps only the source data and property list passed to the constructor; every builder call
 * creates its own submission object, so calls share no mutable state.
 */
class ForeignPropertyDataModel(
    private val sourceData: SourceData,
    private val foreignPropertyDetails: List<ForeignPropertyDetail>
) {
    fun createForeignPropertyPeriodSubmission(pd: IEReturnProcessData): Result<FPPeriodSubmission> {
        val fpps = FPPeriodSubmission()
        val businessType = pd.businessSummary.typeOfBusiness
        val psMillis = PeriodUtil.millisFromIsoDate(pd.ieReturn.periodStartIso)
        val peMillis = PeriodUtil.millisFromIsoDate(pd.ieReturn.periodEndIso)
        // A property is kept if it has no end date or its end date lies in psMillis+1..peMillis.
        // With a start of 1000 and an end of 5000, end dates 1001 to 5000 qualify, and an end date
        // equal to the period start is dropped.
        foreignPropertyDetails.filter { it.endDate == "" || LongRange(psMillis + 1, peMillis).contains(PeriodUtil.millisFromIsoDate(it.endDate)) }.forEach { fpd ->
            // for each FP, get the data items and add to the FPPS
            val sectionData = sourceData.getSectionDataForBusiness(businessType, SectionType.QUARTERLY_UPDATES, fpd.propertyName).getOrNull() ?: run {
                // One qualifying property with no quarterly section fails the whole submission
                // rather than being skipped.
                return Result.failure(Exception("No Foreign Property Period data found for property '${fpd.propertyName}'"))
            }
            // Reset for each property. Values are copied only after a cumulativePeriodEnding row
            // matching the return's quarter has been seen, so rows before it are skipped and row
            // order in the section matters.
            var thisQuarter = false
            sectionData.forEach { (id, dv) ->
                if (id.lenientMatches("propertyname")) {
                    // The propertyid is added whenever the name row appears, even before the
                    // quarter has been matched.
                    fpps.tryAddDataValue(
                        "propertyid",
                        StringDataValueType(
                            fpd.propertyId,
                            dv.cellReference,
                            dv.path
                        )
                    )
                }
                if (id.lenientMatches("cumulativePeriodEnding")) {
                    // Only the digits of the value are compared, so a value of "Q3" matches
                    // quarter 3.
                    thisQuarter =
                        pd.ieReturn.quarter == dv.toString().filter { c -> c.isDigit() }.toInt()
                    if (thisQuarter) {
                        fpps.tryAddDataValue(
                            "fromdate",
                            DateDataValueType(
                                pd.ieReturn.periodStartIso,
                                dv.cellReference,
                                dv.path
                            )
                        )
                        val periodEnd = PeriodUtil.instantFromIsoDate(pd.ieReturn.periodEndIso)
                        val now = Clock.System.now()
                        // True once now is later than ten days before the period end.
                        val testDate = now > periodEnd.minus(10.toDuration(DurationUnit.DAYS))
                        // The period end is used from ten days before it onward, or in test mode;
                        // otherwise today's date is used. For a period ending 5 April, a run on 30
                        // March gives 5 April and a run on 20 March gives 20 March.
                        val date = if (testDate || pd.ieReturn.isTestMode)
                            pd.ieReturn.periodEndIso
                        else
                            PeriodUtil.isoDateNow()
                        fpps.tryAddDataValue(
                            "todate",
                            DateDataValueType(date, dv.cellReference, dv.path)
                        )
                    }
                }
                if (thisQuarter) {
                    // Once the quarter matches, every row is added, including the
                    // cumulativePeriodEnding row itself, and the first rejected value aborts the
                    // build.
                    when (val addResult = fpps.tryAddDataValue(id, dv)) {
                        is AddDataResult.Failure -> {
                            return Result.failure(addResult.error)
                        }
                        else -> {}
                    }
                }
            }
        }
        fpps.validityCheck().apply {
            // A non-empty string from the check becomes the failure message.
            if (isNotEmpty()) {
                return Result.failure(IllegalArgumentException(this))
            }
        }
        // fCount counts the permitted consolidated fields present in expenses. If expenses is
        // consolidated and holds 3 fields of which 1 is permitted, it is rebuilt with that 1 field
        // and swapped into the property struct.
        fpps.foreignPropertyList.forEach { fp ->
            val fCount = FPPeriodSubmission.allowedFPConsolidatedFields.count { fieldName ->
                fp.expenses?.dataStruct?.getDataValue(fieldName) != null
            }
            if (fpps.isConsolidated) {
                val fieldCount = fp.expenses?.dataStruct?.msgData?.dataFields?.size ?: 0
                if (fieldCount > fCount) {   // submission contains additional data fields
                    Log.i { "Consolidating FP Submission data" }
                    val newExpenses = ForeignPropertyElement.Expenses()
                    FPPeriodSubmission.allowedFPConsolidatedFields.forEach { fieldName ->
                        fp.expenses?.getDataValue(fieldName)?.also {
                            newExpenses.tryAddDataValue(fieldName, it)
                        }
                    }
                    val dataStruct = fp.dataStruct
                    dataStruct.replaceDataStruct("expenses", newExpenses.dataStruct)
                }
            }
        }
        return Result.success(fpps)
    }

    /**
     * Uses a fixed business type and an exact "propertyname" match, unlike the lenient matching in
     * the periodic builder.
     */
    fun createFPAnnualAllowAndAdjust(taxYear: String): Result<Pair<FPAnnualAllowAndAdjust, String>> {
        var warningMsg = ""
        val businessType = "foreign-property"
        val fpAAA = FPAnnualAllowAndAdjust()
        foreignPropertyDetails.forEach { fpd ->
            val sectionData = sourceData.getSectionDataForBusiness(businessType, SectionType.ANNUAL_SUMMARY, fpd.propertyName).getOrNull()
            if (sectionData != null) {
                sectionData.forEach { (id, dv) ->
                    if (id == "propertyname") {
                        fpAAA.tryAddDataValue(
                            "propertyid",
                            StringDataValueType(fpd.propertyId, dv.cellReference, dv.path)
                        )
                    } else {
                        when (val addResult = fpAAA.tryAddDataValue(id, dv)) {
                            is AddDataResult.Failure -> return Result.failure(addResult.error)
                            else -> {}
                        }
                    }
                }
            } else {
                // A warning is raised only for properties still open or ending after tax-year
                // start and no later than tax-year end, both at UTC midnight. A property that
                // ended in an earlier year is silently skipped.
                val dateInRange = if (fpd.endDate == "")
                    true
                else {
                    val (taxYearStart, taxYearEnd) = PeriodUtil.datesFromTaxYear(taxYear)
                    val tysMillis = taxYearStart.atStartOfDayIn(TimeZone.UTC).toEpochMilliseconds()
                    val tyeMillis = taxYearEnd.atStartOfDayIn(TimeZone.UTC).toEpochMilliseconds()
                    val endMillis = PeriodUtil.millisFromIsoDate(fpd.endDate)
                    LongRange(tysMillis+1, tyeMillis).contains(endMillis)
                }
                if (dateInRange) warningMsg += "Warning: No Foreign Property Annual Allowances or Adjustments found for property '${fpd.propertyName}'\n"
            }
        }
        // Here the check yields a nullable message, and any non-null message fails the call.
        fpAAA.validityCheck()?.also {
            return Result.failure(IllegalArgumentException(it))
        }
        fpAAA.dataStruct.getDataValue("foreignProperty")?.let { dv ->
            (dv as? ListDataValueType)?.value?.forEach { dvt ->
                val propertyAAAElement = FPAnnualAllowAndAdjust.ForeignPropertyAAAElement((dvt as DataStructValueType).dataStruct)
                // When the property income allowance is claimed and the allowances hold more than
                // one field, they are rebuilt with propertyIncomeAllowance alone and replaced at
                // foreignProperty.allowances.
                if (propertyAAAElement.isPropertyAllowance) {
                    val aaFieldCount = propertyAAAElement.allowances?.dataStruct?.msgData?.dataFields?.size ?: 0
                    if (aaFieldCount > 1) {   // submission contains additional data fields
                        val newAA = FPAnnualAllowAndAdjust.ForeignPropertyAAAElement.Allowances()
                        propertyAAAElement.allowances?.getDataValue("propertyIncomeAllowance")?.also {
                            newAA.tryAddDataValue("propertyIncomeAllowance", it)
                        }
                        val dataStruct = propertyAAAElement.dataStruct
                        dataStruct.replaceDataStruct("foreignProperty.allowances", newAA.dataStruct)
                    }
                }
            }
        }
        return Result.success(Pair(fpAAA, warningMsg))
    }

    // With declareZeroAdjustments set, only the zero-adjustments flag is submitted.
    fun createFPBSAdjustments(bsProcessData: FPBSASProcessData, declareZeroAdjustments: Boolean): Result<Pair<FPBSAdjustments, String>> {
        // Mirrors the annual builder but reads BSAS sections and the tax year from bsProcessData.
        var warningMsg = ""
        val businessType = "foreign-property"
        val fpBSAS = FPBSAdjustments()
        if (declareZeroAdjustments) {
            // The flag carries "direct" as its cell reference and an empty path. No sections are
            // read on this branch, so the warning text stays empty.
            fpBSAS.tryAddDataValue("zeroAdjustments", BooleanDataValueType(true, "direct", ""))
        } else {
            foreignPropertyDetails.forEach { fpd ->
                val sectionData = sourceData.getSectionDataForBusiness(businessType, SectionType.BSAS_DATA, fpd.propertyName).getOrNull()
                if (sectionData != null) {
                    sectionData.forEach { (id, dv) ->
                        if (id == "propertyname") {
                            fpBSAS.tryAddDataValue(
                                "propertyid",
                                StringDataValueType(fpd.propertyId, dv.cellReference, dv.path)
                            )
                        } else {
                            when (val addResult = fpBSAS.tryAddDataValue(id, dv)) {
                                is AddDataResult.Failure -> return Result.failure(addResult.error)
                                else -> {}
                            }
                        }
                    }
                } else {
                    // Same window as the annual builder: still open, or ending in (tax-year start,
                    // tax-year end] at UTC midnight.
                    val dateInRange = if (fpd.endDate == "")
                        true
                    else {
                        val (taxYearStart, taxYearEnd) = PeriodUtil.datesFromTaxYear(bsProcessData.taxYear)
                        val tysMillis =
                            taxYearStart.atStartOfDayIn(TimeZone.UTC).toEpochMilliseconds()
                        val tyeMillis =
                            taxYearEnd.atStartOfDayIn(TimeZone.UTC).toEpochMilliseconds()
                        val endMillis = PeriodUtil.millisFromIsoDate(fpd.endDate)
                        LongRange(tysMillis + 1, tyeMillis).contains(endMillis)
                    }
                    if (dateInRange) warningMsg += "Warning: No Foreign Property BSAS Adjustments found for property '${fpd.propertyName}'\n"
                }
            }
            // For consolidated submissions, any property whose expenses hold more than one field
            // keeps only consolidatedExpenses. The rebuilt struct is a
            // ForeignPropertyElement.Expenses, the same type the periodic builder uses.
            if (fpBSAS.isConsolidated) {
                fpBSAS.propertyLevelDetailList.forEach { fp ->
                    val fieldCount = fp.expenses?.dataStruct?.msgData?.dataFields?.size ?: 0
                    if (fieldCount > 1) {   // submission contains additional data fields
                        Log.i { "Consolidating FP BSAS Submission data" }
                        val newExpenses = ForeignPropertyElement.Expenses()
                        fp.expenses?.getDataValue("consolidatedExpenses")?.also {
                            newExpenses.tryAddDataValue("consolidatedExpenses", it)
                        }
                        val dataStruct = fp.dataStruct
                        dataStruct.replaceDataStruct("expenses", newExpenses.dataStruct)
                    }
                }
            }
        }
        // Success here means only that no value was rejected; missing sections show up only in the
        // warning text.
        return Result.success(Pair(fpBSAS, warningMsg))
    }
}
