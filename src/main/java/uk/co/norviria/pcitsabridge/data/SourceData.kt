/*
 * Collects labelled cell values from source workbooks into per-business sections and answers
 * lookups on them, including building a VAT return. Values arrive one at a time through
 * addDataValue, which splits the stream into sections at business-type and trading or property
 * name keys. Each finished section is filed in dataMap under "type" or "type_name", and the last
 * section is stored only once finaliseBusinessData is called. getSectionDataForBusiness and
 * getSectionData pick a section by lenient key match and report problems as a failed Result.
 * createVatReturn reads either a VAT returns section or the separately filled rangeNameDataMap,
 * and turns the box figures into a VatReturn.
 */
package uk.co.norviria.pcitsabridge.data

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs
import kotlin.math.floor
import SelbeVan.DataType
import uk.co.norviria.pcitsabridge.model.DateDataValueType
import uk.co.norviria.pcitsabridge.model.DoubleDataValueType
import uk.co.norviria.pcitsabridge.model.IDataValueType
import uk.co.norviria.pcitsabridge.model.SectionType
import uk.co.norviria.pcitsabridge.model.lenientMatches
import uk.co.norviria.util.PeriodUtil

/**
 * The two-argument form of String.lenientMatches used by the source data loaders.
 */
internal fun lenientMatches(text: String, other: String): Boolean = text.lenientMatches(other)

/**
 * Loaded data from a source workbook
 *
 * @property dataMap is a Map initialised with the SectionData on each business and property type
 */
class SourceData {
    // Keys are the business type, or "type_name" when a trading or property name was seen.
    // mutableMapOf keeps insertion order, so "first" lookups below return the earliest stored
    // section.
    private val dataMap: MutableMap<String, SectionData> = mutableMapOf()
    // Values added before any type key are filed under this default type.
    private var candidateBusinessType: String = "self-employment"

    private var candidateBusinessName: String = ""
    // Collects values until the next section boundary; it is replaced with a fresh object each
    // time it is stored.
    private var candidateSection = SectionData()


    // Filled from outside this class and read only by createVatReturn, which looks up keys such as
    // "Q1_VAT_BOX1" or "VAT_PERIOD_START".
    val rangeNameDataMap: MutableMap<String, IDataValueType> = mutableMapOf()

    /**
     * Add a data value and the name of its source reference box to the current candidate section.
     * A business type or name key first finalises the current candidate section and starts a new one.
     */
    fun addDataValue(key: String, cellValue: IDataValueType) {
        // A type-like key closes the current section, so the key and its value become the first
        // entry of the new one.
        if ((lenientMatches(key, "typeofbusiness")
                    || lenientMatches(key, "vatreturns")
                    || lenientMatches(key, "taxliabilityadjustments")
                    )
        ) {
            finaliseBusinessData()
            // Clears the name so the next key is the type alone until a trading or property name
            // row appears.
            candidateBusinessName = ""
            candidateBusinessType = cellValue.toString()
        }

        // A further trading or property name starts a new business section
        if (lenientMatches("tradingname", key) || lenientMatches("propertyName", key)) {
            // The first name after a type row stays in the section that the type row opened; only
            // a second name closes the section and starts another.
            if (candidateBusinessName.isNotBlank())
                finaliseBusinessData()
            candidateBusinessName = cellValue.toString()
        }

        // Runs after any finalise above, so a boundary key is stored in the new candidate section,
        // not the old one.
        candidateSection.addDataValue(key, cellValue)
    }

    /**
     * Add the completed section and initialise for the next business or property type
     */
    fun finaliseBusinessData() {

        // Skips an empty candidate, so back-to-back boundary keys add no empty entries.
        if (candidateSection.isNotEmpty()) {
            val key = buildString {
                append(candidateBusinessType)
                if (candidateBusinessName.isNotBlank()) {
                    append("_")
                    append(candidateBusinessName)
                }
            }
            candidateSection.finaliseSectionData()
            // A repeated type and name pair overwrites the earlier section under the same key.
            dataMap[key] = candidateSection
            // The stored object is kept by reference, so a fresh SectionData is needed to stop
            // later values changing it.
            candidateSection = SectionData()
        }
    }

    // Returns null when nothing matches.
    private fun getDataForBusiness(typeOfBusiness: String, businessName: String): SectionData? {
        // if there is only one business with an empty key, then return it irrespective of input
        if ((dataMap.size == 1) && (dataMap.keys.first().isEmpty())) {
            return dataMap.values.first()
        } else {
            // If exactly one key leniently matches the type alone, that section is returned
            // whatever businessName is. Zero or several matches fall through to the name-based
            // search.
            val matchData = dataMap.filterKeys { lenientMatches(it, typeOfBusiness) }
            return if (matchData.size == 1) {
                matchData.values.first()
            } else {
                val matchName = "${typeOfBusiness}_$businessName"
                // A key that matches matchName whole is taken first; otherwise only the first
                // matchName.length characters of each key are compared. With a blank name this is
                // "type_", which returns the first named business of that type.
                val found = dataMap.filterKeys { lenientMatches(it.take(matchName.length), matchName) }
                found.entries.firstOrNull { lenientMatches(it.key, matchName) }?.value ?: found.values.firstOrNull()
            }
        }
    }

    /**
     * Get all data for the requested SectionType.
     * If the requested SectionType is not BusinessDetail, the BusinessDetail section is also loaded,
     * and simply appended into a new List<Pair<String,IDataValueType> >.
     */

    fun getSectionDataForBusiness(
        typeOfBusiness: String,
        sectionType: SectionType,
        businessName: String = ""
    ): Result<List<Pair<String, IDataValueType>>> {
        // Checked before lookup so an empty load gets its own message rather than a "no data
        // found" one.
        if (dataMap.isEmpty()) return Result.failure(Exception("No source data has been loaded\n" +
                "\nCheck your data source file selection on the Home tab."))

        // A null here leads to a failure whose message names the trading or property name when one
        // was given.
        val data = getDataForBusiness(typeOfBusiness, businessName)
        if (data == null) {
            val description = when {
                businessName.isNotBlank() -> {
                    when (typeOfBusiness) {
                        "self-employment" -> "No data found for self-employment with trading name $businessName"
                        "foreign-property" -> "No data found for foreign property with name $businessName"
                        else -> "No data found for $typeOfBusiness with name $businessName"

                    }
                }
                else -> "No data found for business $typeOfBusiness"
            }

            return Result.failure(NoSuchElementException("\n\n$description\n\nCheck your source data files"))
        }

        // BusinessDetail is always read first, and a failure there fails the whole request even
        // when another section was asked for.
        val commonResult = data.getDataForSection(SectionType.BUSINESS_DETAIL).getOrElse { return Result.failure(it) }
        if (sectionType == SectionType.BUSINESS_DETAIL)
            return Result.success(commonResult)

        val dataResult = data.getDataForSection(sectionType)
        if (dataResult.isSuccess)
            // The BusinessDetail pairs come first, followed by the requested section's pairs.
            return Result.success(commonResult + dataResult.getOrThrow())
        else
            return dataResult
    }

    /**
     * Obtain a List<Pair<String,IDataValueType>> of sectionType
     * When more than one set of data have been loaded from the source file, the first sectionData
     * whose key matches the sectionType key is returned.
     */
    fun getSectionData(sectionType: SectionType): Result<List<Pair<String, IDataValueType>>> {
        if (dataMap.isEmpty()) return Result.failure(Exception("No source data has been loaded\n" +
                "\nCheck your data source file selection on the Home tab."))

        // Matches on the section type's key rather than on a business, returning the earliest
        // inserted match.
        val sectionData = dataMap.filterKeys { lenientMatches(it, sectionType.key) }.values.firstOrNull()
            ?: return Result.failure(Exception("No matching $sectionType data has been loaded\n\nCheck your data source files."))

        return sectionData.getDataForSection(sectionType)
    }

    /**
     * The loaded VAT returns section as key value pairs, in source order.
     */
    val vatData: Result<List<Pair<String, IDataValueType>>>
        get() = getSectionData(SectionType.VAT_RETURNS)

    /**
     * Build a VatReturn for the obligation period from the loaded source data
     */
    fun createVatReturn(ob: VatObligations.VatObligation): Result<VatReturn> {

        return runCatching {

            // Either source is enough: a VAT returns section in dataMap or range names in
            // rangeNameDataMap.
            if ((dataMap.isEmpty()) && rangeNameDataMap.isEmpty()) throw Exception(
                "No source data has been loaded\n" +
                        "\nCheck your data source file selection."
            )

            var vatPeriodStart: DateDataValueType? = null
            var vatPeriodEnd: DateDataValueType? = null
            var vatDueSales: IDataValueType? = null
            var vatDueAcquisitions: IDataValueType? = null
            var vatReclaimedCurrPeriod: IDataValueType? = null
            var totalValueSales: IDataValueType? = null
            var totalValuePurchases: IDataValueType? = null
            var totalValueGoodsSuppliedExVAT: IDataValueType? = null
            var totalAcquisitionsExVAT: IDataValueType? = null

            // A dataMap section takes precedence, and rangeNameDataMap is used only when no key
            // leniently matches "vatreturns".
            val matchData = dataMap.filterKeys { lenientMatches(it, "vatreturns") }.values.firstOrNull()
            if (matchData == null) {
                // look for range names, optionally with a quarter prefix, matching the obligation period
                val vatPrefixes = listOf("Q1_", "Q2_", "Q3_", "Q4_", "")
                // Prefixes are tried in order, and the first whose start and end text both equal
                // the obligation's start and end wins. The empty prefix covers unquartered names.
                val matchPrefix = vatPrefixes.find { prefix ->
                    (rangeNameDataMap["${prefix}VAT_PERIOD_START"]?.toString() == ob.start &&
                            rangeNameDataMap["${prefix}VAT_PERIOD_END"]?.toString() == ob.end)
                }
                // When no VAT_ keys exist at all, nothing is thrown here, and the missing Box 1
                // check below reports the error.
                if (matchPrefix == null) {
                    // when new range names are present but no VAT matches period, then report as no match
                    if (rangeNameDataMap.keys.any { it.contains("VAT_") }) {
                        // Both period range names present but no prefix matched means the data
                        // covers other periods.
                        if (rangeNameDataMap.keys.any { it.contains("VAT_PERIOD_START") })
                            if (rangeNameDataMap.keys.any { it.contains("VAT_PERIOD_END") })
                                throw Exception("\n\nNo matching VAT data found for period ${PeriodUtil.period(ob.start, ob.end)}")
                        // otherwise advise which period range names must be added

                        val qMode = when {
                            // A key such as "Q1_VAT_BOX1" contains "_VAT", which signals
                            // quarter-prefixed names, so the advice shows the "Qn_" form.
                            rangeNameDataMap.keys.any { it.contains("_VAT") } -> "Qn_"
                            else -> ""
                        }
                        throw Exception(
                            ("""
                        No range names are present for the VAT data period.
                        
                        If you are migrating from 100PcVatFreeBridge range names, then you must add
                        ${qMode}VAT_PERIOD_START and $qMode""" + """VAT_PERIOD_END range names to your data source file
                        or use the 100PcMTD MTD_VAT template
                        """).trimIndent()
                        )
                    }

                }
                if (matchPrefix != null) {
                    vatDueSales = rangeNameDataMap["${matchPrefix}VAT_BOX1"]
                    vatDueAcquisitions = rangeNameDataMap["${matchPrefix}VAT_BOX2"]
                    vatReclaimedCurrPeriod = rangeNameDataMap["${matchPrefix}VAT_BOX4"]
                    totalValueSales = rangeNameDataMap["${matchPrefix}VAT_BOX6"]
                    totalValuePurchases = rangeNameDataMap["${matchPrefix}VAT_BOX7"]
                    totalValueGoodsSuppliedExVAT = rangeNameDataMap["${matchPrefix}VAT_BOX8"]
                    totalAcquisitionsExVAT = rangeNameDataMap["${matchPrefix}VAT_BOX9"]
                }
            } else {
                // If the section gives no list, the period check is skipped and the missing Box 1
                // check reports the error.
                val list = matchData.getDataForSection(SectionType.VAT_RETURNS).getOrNull()
                if (list != null) {
                    for ((name, value) in list) {
                        // The nested if-else pairs with the inner if. A start row seen after a
                        // matched end ends the scan, because the next period block has begun;
                        // otherwise the start is kept only if it equals ob.start.
                        if (lenientMatches(name, "periodStartDate"))
                            if (vatPeriodEnd != null) break
                            else {
                                vatPeriodStart = DateDataValueType(value)
                                if (vatPeriodStart.toString() != ob.start) vatPeriodStart = null
                            }
                        // Box rows count only after both a matching start and a matching end row.
                        // For rows start A, end B, box1, start C with an obligation of A to B,
                        // box1 is read and the scan stops at C.
                        if (vatPeriodStart != null)
                            if (vatPeriodEnd == null) {
                                if (lenientMatches(name, "periodEndDate")) {
                                    vatPeriodEnd = DateDataValueType(value)
                                    // A start that matched but an end that did not resets both, so
                                    // the scan keeps looking for a later block with the right
                                    // period.
                                    if (vatPeriodEnd.toString() != ob.end) {
                                        vatPeriodStart = null
                                        vatPeriodEnd = null
                                    }
                                }
                            } else {
                                // Text cells, as a CSV gives, keep only digits, dots and minus
                                // signs before parsing. "£1,234.50" becomes 1234.5, and text that
                                // still will not parse is left as it was.
                                val value = value.cleanedNumber()
                                if (lenientMatches(name, "box1VatDueOnSales"))
                                    vatDueSales = value
                                else if (lenientMatches(name, "box2VatDueOnAcquisitionsNI"))
                                    vatDueAcquisitions = value
                                else if (lenientMatches(name, "box4VatReclaimedOnPurchases"))
                                    vatReclaimedCurrPeriod = value
                                else if (lenientMatches(name, "box6TotalValueOfSales"))
                                    totalValueSales = value
                                else if (lenientMatches(name, "box7TotalValueOfPurchases"))
                                    totalValuePurchases = value
                                else if (lenientMatches(name, "box8EUSalesNIOnly"))
                                    totalValueGoodsSuppliedExVAT = value
                                else if (lenientMatches(name, "box9EUAcquisitionsNIOnly"))
                                    totalAcquisitionsExVAT = value
                            }
                    }

                    // Only a period with both start and end matched counts as found; box values
                    // alone are not enough.
                    if (vatPeriodEnd == null) throw Exception(
                        "\n\nNo matching VAT data found for period ${
                            PeriodUtil.period(
                                ob.start,
                                ob.end
                            )
                        }"
                    )
                }
            }

            // Boxes 1, 4, 6 and 7 are required, while boxes 2, 8 and 9 default to 0.0 when absent.
            if (vatDueSales == null) throw Exception("Box 1 VAT due on sales not found")
            if (vatReclaimedCurrPeriod == null) throw Exception("Box 4 VAT reclaimed on purchases not found")
            if (totalValueSales == null) throw Exception("Box 6 Total value sales not found")
            if (totalValuePurchases == null) throw Exception("Box 7 Total value purchases not found")

            // Totals are rounded half up to two places through the Double's decimal text. With box
            // 1 120.40, no box 2 and box 4 150.25, net VAT is abs(-29.85) = 29.85. Boxes 6 to 9
            // are floored, so 1234.99 becomes 1234.0.
            val nvr = VatReturn(
                ob.periodKey,
                vatDueSales.toDouble(),
                vatDueAcquisitions?.toDouble() ?: 0.0,
                BigDecimal(((vatDueSales.toDouble()) + (vatDueAcquisitions?.toDouble() ?: 0.0)).toString()).setScale(
                    2,
                    RoundingMode.HALF_UP
                ).toDouble(),
                vatReclaimedCurrPeriod.toDouble(),
                BigDecimal(abs((vatDueSales.toDouble()) + (vatDueAcquisitions?.toDouble() ?: 0.0) - (vatReclaimedCurrPeriod.toDouble())).toString()).setScale(
                    2,
                    RoundingMode.HALF_UP
                ).toDouble(),
                floor(totalValueSales.toDouble()),
                floor(totalValuePurchases.toDouble()),
                floor(totalValueGoodsSuppliedExVAT?.toDouble() ?: 0.0),
                floor(totalAcquisitionsExVAT?.toDouble() ?: 0.0),
                true
            )

            // Each source map entry records a path and cell reference. Values from HMRC or
            // calculated here get an empty path and a label instead.
            nvr.addSourceMap("periodKey", Pair("", "HMRC"))
            nvr.addSourceMap("vatDueSales", Pair(vatDueSales.path, vatDueSales.cellReference))
            // Optional boxes get a source entry only when a value was found.
            vatDueAcquisitions?.let { nvr.addSourceMap("vatDueAcquisitions", Pair(it.path, it.cellReference)) }
            nvr.addSourceMap("totalVatDue", Pair("", "Calculated"))
            nvr.addSourceMap(
                "vatReclaimedCurrPeriod",
                Pair(vatReclaimedCurrPeriod.path, vatReclaimedCurrPeriod.cellReference)
            )
            nvr.addSourceMap("netVatDue", Pair("", "Calculated"))
            nvr.addSourceMap("totalValueSales", Pair(totalValueSales.path, totalValueSales.cellReference))
            nvr.addSourceMap("totalValuePurchases", Pair(totalValuePurchases.path, totalValuePurchases.cellReference))
            totalValueGoodsSuppliedExVAT?.let {
                nvr.addSourceMap(
                    "totalValueGoodsSuppliedExVAT",
                    Pair(it.path, it.cellReference)
                )
            }
            totalAcquisitionsExVAT?.let {
                nvr.addSourceMap(
                    "totalAcquisitionsExVAT",
                    Pair(it.path, it.cellReference)
                )
            }

            // Any exception thrown above becomes the failed Result returned by runCatching.
            nvr
        }
    }

    /**
     * Succeeds when any source data has been loaded into the DataMap
     */
    fun hasAnyData(): Result<Unit> {
        return when {
            // Only dataMap is checked, so data loaded solely into rangeNameDataMap still reports a
            // failure here.
            dataMap.isNotEmpty() -> Result.success((Unit))
            else -> Result.failure(NoSuchElementException("No source data loaded!"))
        }
    }

}

// A text cell (as a CSV gives) is cleaned to a number the way DataStruct.tryAddDataValue turns STRING into DOUBLE.
private fun IDataValueType.cleanedNumber(): IDataValueType = if (dataType() != DataType.STRING) this
    else toString().replace(Regex("[^0-9.-]"), "").toDoubleOrNull()?.let { DoubleDataValueType(it, cellReference, path) } ?: this
