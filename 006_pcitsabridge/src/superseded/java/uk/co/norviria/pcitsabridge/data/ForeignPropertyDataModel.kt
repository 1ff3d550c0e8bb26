/*
 * Builds three foreign-property submissions from sectioned source data: a quarterly period
 * submission, an annual allowances and adjustments submission, and a BSAS adjustments submission.
 * For each property detail, each method fetches that property's section as name/value pairs and
 * copies every pair into the target through tryAddDataValue. The pair named "propertyname" instead
 * becomes a "propertyid" value carrying the detail's id and the pair's cell reference. When the
 * target reports itself consolidated, expense or allowance structures that hold extra fields are
 * rebuilt down to the allowed fields. Everything runs inside runCatching, so a thrown add error,
 * cast error or validity message becomes a failed Result.
 */
package uk.co.norviria.pcitsabridge.data

import kotlin.ranges.LongRange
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
import uk.co.norviria.pcitsabridge.model.IDataValueType
import uk.co.norviria.pcitsabridge.model.ListDataValueType
import uk.co.norviria.pcitsabridge.model.SectionType
import uk.co.norviria.pcitsabridge.model.StringDataValueType
import uk.co.norviria.pcitsabridge.model.lenientMatches
import uk.co.norviria.util.PeriodUtil

/**
 * Holds no state beyond the source data and property details, so each create call builds a fresh
 * submission object and calls do not affect one another.
 */
class ForeignPropertyDataModel(private val sourceData: SourceData, private val foreignPropertyDetails : List<ForeignPropertyDetail>) {

    /**
     * Unlike the annual and BSAS builders, a property whose quarterly section is missing fails the
     * whole Result, because its lookup uses getOrThrow rather than a warning.
     */
    fun createForeignPropertyPeriodSubmission(pd: IEReturnProcessData, isTestMode: Boolean): Result<FPPeriodSubmission> {
        val fpps = FPPeriodSubmission()
        return runCatching {
            // Keep the foreignPropertyDetails that have no end date or whose end date falls within the submission period
            val psMillis = PeriodUtil.millisFromIsoDate(pd.ieReturn.getPeriodStartIso())
            val peMillis = PeriodUtil.millisFromIsoDate(pd.ieReturn.getPeriodEndIso())
            // The range starts one millisecond after the period start, so an end date equal to the
            // start is dropped while one equal to the end is kept; with psMillis 1000 and peMillis
            // 5000, an end date at 1000 is excluded and one at 5000 is included.
            val filteredFPProps = foreignPropertyDetails.filter { it.endDate.isEmpty() || LongRange(psMillis + 1, peMillis).contains(PeriodUtil.millisFromIsoDate(it.endDate)) }
            // From the source data in each filtered property, add the data to the FPPeriodSubmission
            filteredFPProps.forEach { fpd ->
                sourceData.getSectionDataForBusiness(pd.businessSummary, SectionType.QUARTERLY_UPDATES, fpd.propertyName).getOrThrow().also { dataPairs ->
                    var quarterMatched = false
                    // quarterMatched is set per property and stays set across the following pairs.
                    // Pairs before the matching quarter row are skipped, the matching row and all
                    // later ones are added, and a later quarter row for another quarter switches
                    // adding off again.
                    dataPairs.forEach { dataPair ->
                        val name = dataPair.first
                        val value = dataPair.second
                        // The property id is added whether or not the quarter matched, so a
                        // property whose quarter never matches can still contribute an id.
                        if (name.lenientMatches("propertyname")) {
                            fpps.tryAddDataValue(
                                "propertyid",
                                StringDataValueType(fpd.propertyId, value.cellReference, value.path)
                            )
                        }
                        // Only values whose first seven characters leniently match "quarter" are
                        // treated as quarter labels; other cumulativePeriodEnding values leave
                        // quarterMatched as it was.
                        if (name.lenientMatches("cumulativePeriodEnding") && value.toString().take(7).lenientMatches("quarter")) {
                            // All digits in the value are joined, so "Quarter 2" gives 2 but
                            // "Quarter 12" gives 12. A value with no digits gives null, which
                            // never matches.
                            val q = value.toString().filter { char -> char.isDigit() }.toIntOrNull()
                            quarterMatched = if (q == null) {
                                false
                            } else pd.ieReturn.quarter == q
                            if(quarterMatched) {
                                fpps.tryAddDataValue(
                                    "fromdate",
                                    DateDataValueType(pd.ieReturn.getPeriodStartIso(), value.cellReference, value.path)
                                )
                                val periodEndInstant = PeriodUtil.instantFromIsoDate(pd.ieReturn.getPeriodEndIso())
                                // This is true from ten days before the period end onward,
                                // including any time after the period has ended.
                                val isWithin10Days = Clock.System.now() > periodEndInstant.minus(10.toDuration(DurationUnit.DAYS))
                                // Inside that window, or in test mode, the to-date is the period
                                // end; earlier than that it is today's date.
                                val toDateIso = if(isWithin10Days || isTestMode) pd.ieReturn.getPeriodEndIso() else PeriodUtil.isoDateNow()
                                fpps.tryAddDataValue(
                                    "todate",
                                    DateDataValueType(toDateIso, value.cellReference, value.path)
                                )
                            }
                        }
                        if (quarterMatched) {
                            // A failed add aborts the whole submission rather than skipping the
                            // pair.
                            val addValueResult = fpps.tryAddDataValue(name, value)
                            if (addValueResult is AddDataResult.Failure) {
                                throw addValueResult.error
                            }
                        }
                    }
                }
            }
            // Run the validity check to ensure a valid FPPeriodSubmission can be generated
            val validityCheckMsg = fpps.validityCheck()
            // An empty string means the submission passed; any other text becomes the failure
            // message.
            if(validityCheckMsg.isNotEmpty()) throw IllegalArgumentException(validityCheckMsg)
            // Perform any required consolidation of FP submission data
            fpps.foreignPropertyList.forEach { fp ->
                val fCount = FPPeriodSubmission.allowedFPConsolidatedFields.count { allowedField -> fp.expenses?.dataStruct?.getDataValue(allowedField) != null }
                if(fpps.isConsolidated()) {
                    val count = fp.expenses?.dataStruct?.msgData?.dataFields?.size ?: 0
                    // Perform consolidation ONLY if FP submission contains non-consolidated properties
                    if (count > fCount) {
                        Log.i { "Consolidating FP Submission data" }
                        // Replace the expenses held in the ForeignPropertyElement
                        val newExpenses = ForeignPropertyElement.Expenses()
                        // Add the correct expense items to ForeignPropertyElement
                        FPPeriodSubmission.allowedFPConsolidatedFields.forEach {
                            fp.expenses?.getDataValue(it)?.let { v ->
                                newExpenses.tryAddDataValue(it, v)
                            }
                        }
                        // Only allowed fields that had values are copied, so the replaced expenses
                        // struct can end up empty.
                        fp.dataStruct.replaceDataStruct("expenses", newExpenses.dataStruct)
                    }
                }
            }
            fpps
        }
    }

    /**
     * A missing annual section for a property adds a warning rather than failing, and the warnings
     * are returned alongside the result.
     */
    fun createFPAnnualAllowAndAdjust(aaaPD: AAAProcessData): Result<Pair<FPAnnualAllowAndAdjust, String>> {
        val fpAAA = FPAnnualAllowAndAdjust()
        return runCatching {
            var warningMsg = ""
            foreignPropertyDetails.forEach { fpd ->
                val dataPairs = sourceData.getSectionDataForBusiness(aaaPD.businessSummary, SectionType.ANNUAL_SUMMARY, fpd.propertyName).getOrNull()
                // If nothing found and the property has no end date or one within the tax year, warn of missing data
                if(dataPairs == null) {
                    // A property with no end date is always treated as active. Otherwise its end
                    // date must fall after the start-of-day instant of the tax year's first date
                    // and no later than that of its last date, both in UTC.
                    val withinTaxYear = if(fpd.endDate.isEmpty()) true else {
                        val (taxYearStart, taxYearEnd) = PeriodUtil.datesFromTaxYear(aaaPD.taxYear)
                        val ts = taxYearStart.atStartOfDayIn(TimeZone.UTC).toEpochMilliseconds()
                        val te  = taxYearEnd.atStartOfDayIn(TimeZone.UTC).toEpochMilliseconds()
                        val endDateMillis = PeriodUtil.millisFromIsoDate(fpd.endDate)
                        LongRange(ts + 1, te).contains(endDateMillis)
                    }
                   if(withinTaxYear) {
                        // Warnings accumulate as one newline-terminated line per property.
                        warningMsg += "Warning: No Foreign Property Annual Allowances or Adjustments found for property '${fpd.propertyName}'\n"
                    }
                } else {
                    dataPairs.forEach { dataPair ->
                        val name = dataPair.first
                        val value = dataPair.second
                        // The name is compared exactly here, unlike the lenient match used in the
                        // quarterly builder.
                        if (name == "propertyname") {
                            fpAAA.tryAddDataValue(
                                "propertyid",
                                StringDataValueType(fpd.propertyId, value.cellReference, value.path)
                            )
                        } else {
                            val addValueResult = fpAAA.tryAddDataValue(name, value)
                            if (addValueResult is AddDataResult.Failure) {
                                throw addValueResult.error
                            }
                        }
                    }
                }
            }
            // Run the validity check to ensure a valid FPAnnualAllowAndAdjust can be generated
            val validityCheckMsg = fpAAA.validityCheck()
            // Here validityCheck signals success with null rather than an empty string.
            if(validityCheckMsg != null) throw IllegalArgumentException(validityCheckMsg)
            // Perform any required consolidation of FP submission data
            val fpList = fpAAA.dataStruct.getDataValue("foreignProperty") as? ListDataValueType
            fpList?.value?.forEach {
                // Every list item must be a DataStructValueType; any other item throws a cast
                // error, which becomes a failed Result.
                val fp = FPAnnualAllowAndAdjust.ForeignPropertyAAAElement((it as DataStructValueType).dataStruct)
                if(fp.isPropertyAllowance()) {
                    val allowancesCount = fp.allowances?.dataStruct?.msgData?.dataFields?.size ?: 0
                    // When the property allowance is in use and more than one allowance field is
                    // present, the allowances are rebuilt with only propertyIncomeAllowance, or
                    // left empty if that field is absent.
                    if(allowancesCount > 1) {
                        val newAllowances = FPAnnualAllowAndAdjust.ForeignPropertyAAAElement.Allowances()
                        fp.allowances?.getDataValue("propertyIncomeAllowance")?.let { v -> newAllowances.tryAddDataValue("propertyIncomeAllowance", v) }
                        fp.dataStruct.replaceDataStruct("foreignProperty.allowances", newAllowances.dataStruct)
                    }
                }
            }
            // Return both the FPAnnualAllowAndAdjust and any warnings not preventing this data from being valid
            Pair(fpAAA, warningMsg)
        }
    }

    /**
     * When declareZeroAdjustments is set, the source data is not read at all and no warnings are
     * produced.
     */
    fun createFPBSAdjustments(bsProcessData: FPBSASProcessData, declareZeroAdjustments: Boolean): Result<Pair<FPBSAdjustments, String>> {
        return runCatching {
            val inputs = bsProcessData.fpBSAdjustableSummary.inputs
            // The business summary is built from the adjustable summary's inputs; missing inputs
            // give an empty business id.
            val businessSummary = BusinessSummary("foreign-property", inputs?.businessId ?: "")
            var warningMsg = ""
            val fpBSAS = FPBSAdjustments()
            // The zero-adjustments flag is marked as a direct value with an empty path, since it
            // comes from no source cell.
            if(declareZeroAdjustments) {
                // Declare that there are zero adjustments
                fpBSAS.tryAddDataValue("zeroAdjustments", BooleanDataValueType(true, "direct", ""))
            } else {
                foreignPropertyDetails.forEach { fpd ->
                    val dataPairs = sourceData.getSectionDataForBusiness(businessSummary, SectionType.BSAS_DATA, fpd.propertyName).getOrNull()
                    // A missing BSAS section is handled the same way as in the annual builder: a
                    // warning only for properties with no end date or one inside the tax year.
                    if (dataPairs == null) {
                        val withinTaxYear = if (fpd.endDate.isEmpty()) true else {
                            val (taxYearStart, taxYearEnd) = PeriodUtil.datesFromTaxYear(bsProcessData.taxYear)
                            val ts = taxYearStart.atStartOfDayIn(TimeZone.UTC).toEpochMilliseconds()
                            val te = taxYearEnd.atStartOfDayIn(TimeZone.UTC).toEpochMilliseconds()
                            val endDateMillis = PeriodUtil.millisFromIsoDate(fpd.endDate)
                            (ts + 1..te).contains(endDateMillis)
                        }
                        if (withinTaxYear) {
                            warningMsg += "Warning: No Foreign Property BSAS Adjustments found for property '${fpd.propertyName}'\n"
                        }
                    } else {
                        dataPairs.forEach { dataPair ->
                            val name = dataPair.first
                            val value = dataPair.second
                            if (name == "propertyname") {
                                fpBSAS.tryAddDataValue(
                                    "propertyid",
                                    StringDataValueType(fpd.propertyId, value.cellReference, value.path)
                                )
                            } else {
                                // A failed add aborts the whole BSAS result.
                                val addValueResult = fpBSAS.tryAddDataValue(name, value)
                                if (addValueResult is AddDataResult.Failure) {
                                    throw addValueResult.error
                                }
                            }
                        }
                    }
                }
            }
            // Perform any required consolidation of FP submission data
            if(fpBSAS.isConsolidated()) {
                // Each element holding more than one expense field is rebuilt with only
                // consolidatedExpenses. An element with a single field, or none, is left
                // unchanged.
                fpBSAS.propertyLevelDetailList.forEach {
                    val fpsCount = it.expenses?.dataStruct?.msgData?.dataFields?.size ?: 0
                    if (fpsCount > 1) {
                        // Perform consolidation ONLY if FP submission contains non-consolidated properties
                        Log.i { "Consolidating FP BSAS Submission data" }
                        // Replace the expenses held in the ForeignPropertyElement
                        val newExpenses = ForeignPropertyElement.Expenses()
                        // Add the correct expense item to ForeignPropertyElement
                        val consolidatedVal = it.expenses?.getDataValue("consolidatedExpenses")
                        if (consolidatedVal != null) {
                            newExpenses.tryAddDataValue("consolidatedExpenses", consolidatedVal)
                        }
                        // If consolidatedExpenses was absent, the element's expenses become an
                        // empty struct.
                        it.dataStruct.replaceDataStruct("expenses", newExpenses.dataStruct)
                    }
                }
            }
            // The warnings are empty when zero adjustments were declared or every property had
            // data.
            Pair(fpBSAS, warningMsg)
        }
    }
}
