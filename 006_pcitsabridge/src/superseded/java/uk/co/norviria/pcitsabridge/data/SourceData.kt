/*
 * Groups labelled source cell values into one section per business and answers lookups for
 * building submissions. addDataPairs walks the pairs in order and cuts a new candidate section
 * whenever a section label or a second trading or property name appears. finaliseBusinessData then
 * stores that candidate in dataMap under "type" or "type_name". getSectionDataForBusiness and
 * getSectionData match those keys leniently against a business's type, trading name, business id
 * or property name, and return key and value pairs wrapped in Result. createVatReturn builds a
 * VatReturn for one obligation period, taking it either from a VAT returns section or from
 * period-prefixed range names. The last section stays in the candidate until finaliseBusinessData
 * is called, so callers must make that call after the final addDataPairs for that section to be
 * found.
 */
package uk.co.norviria.pcitsabridge.data

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs
import kotlin.math.floor
import uk.co.norviria.pcitsabridge.model.DateDataValueType
import uk.co.norviria.pcitsabridge.model.IDataValueType
import uk.co.norviria.pcitsabridge.model.SectionType
import uk.co.norviria.pcitsabridge.model.lenientMatches
import uk.co.norviria.util.PeriodUtil

class SourceData() {

    /**
     * Key = Range name
     * Value = Data Value
     */
    private val rangeNameDataMap = mutableMapOf<String, IDataValueType>()
    /**
     * Hands back the backing map itself, typed as a read-only Map, so later changes to it are
     * visible through the returned reference.
     */
    fun getRangeNameDataMap(): Map<String, IDataValueType> {
        return rangeNameDataMap
    }

    fun addDataPairs(pairs: List<Pair<String, IDataValueType>>) {
        // Any key that leniently matches one of these labels starts a new section, and the label's
        // cell value becomes the business type for it.
        val newSectionLabels = listOf("selfEmployment","ukProperty","foreignProperty","vatReturns","taxLiabilityAdjustments")
        //add each value to the current candidate section, starting a new section where a section label appears
        for (pair in pairs) {
            val key = pair.first
            val cellValue = pair.second
            // The candidate is finalised before the type changes, so the earlier section is stored
            // under the old type and name. The label pair itself is then added, at the end of the
            // loop, to the fresh section.
            if (newSectionLabels.any { it.lenientMatches(key) }) { // new section found
                finaliseBusinessData() //handle existing data,
                candidateBusinessName = ""
                candidateBusinessType=cellValue.toString()//self employment or property type
            }
            // For example, the keys selfEmployment, tradingName A, income, tradingName B store a
            // section under "type_A" when B is reached. B's data stays in the candidate with the
            // same type.
            if ("tradingname".lenientMatches(key) || "propertyName".lenientMatches(key)) {
                //first tradingName or propertyName found in section but from a different business (have data already)
                if (candidateBusinessName.isNotBlank()) {
                    // The first name in a section only sets the name, because the section opened
                    // by the label already holds the data that belongs to it.
                    finaliseBusinessData()
                }
                candidateBusinessName = cellValue.toString()
            }
            // Every pair, including labels and names, goes into whichever section is the candidate
            // at that moment.
            candidateSection.addDataValue(key,cellValue)
        }
    }

    /* Sections Data found */
    private val dataMap = mutableMapOf<String, SectionData>()
    /**
     * Pairs that come before any section label are stored under this default type.
     */
    private var candidateBusinessType = "self-employment"
    private var candidateBusinessName = ""
    private var candidateSection = SectionData()
    /**
     * Does nothing when the candidate is empty, so repeated calls are harmless. A key that is
     * already in dataMap is overwritten, which drops the earlier section with the same type and
     * name.
     */
    fun finaliseBusinessData() {
        if (candidateSection.isNotEmpty()) {
            val key = StringBuilder().apply {
                append(candidateBusinessType)
                if (candidateBusinessName.isNotBlank()) {
                    append("_")
                    append(candidateBusinessName)
                }
            }.toString()
            // The section is finalised before it is stored and then replaced, so a stored
            // SectionData is never added to again by addDataPairs.
            candidateSection.finaliseSectionData()
            dataMap[key] = candidateSection
            candidateSection = SectionData()
        }
    }

    /**
     * business names of the given type found in the source data, used for error messages
     */
    private fun getBusinessNames(typeOfBusiness: String) = dataMap.keys.map{
        // Keeps the text after "typeOfBusiness_", so "ukProperty_Flat" with type "ukProperty"
        // gives "Flat". Keys without that prefix give an empty string and are filtered out.
        it.substringAfter("${typeOfBusiness}_","")}.filterNot{it.isEmpty()
    }

    /**
     * - property name may be blank
     * - the trading name, business id or property name can be used to match against this business's info
     */
    private fun getDataForBusiness(businessSummary: BusinessSummary,propertyName: String): SectionData? {
        // A lone section with an empty key, meaning one with no type and no name, serves every
        // business whatever its type.
        val destination = if (dataMap.size == 1 && dataMap.entries.first().key.isEmpty()) {
            dataMap.entries.first().value
        } else {
            /* first try simple match on section */
            val matchData = dataMap.filter { (key, _) ->
                key.lenientMatches(businessSummary.typeOfBusiness)
            }
            // A type match is used only when exactly one key matches. With none or several, the
            // name, id or property matching below decides.
            if (matchData.size == 1) {
                matchData.entries.first().value
            } else {
                /*try more complex match on section for 'secondary' match - tradingName or PropertyName */
                val match1 = "${businessSummary.typeOfBusiness}_${businessSummary.tradingName}"
                val match2 = "${businessSummary.typeOfBusiness}_${businessSummary.businessId}"
                val match3 = if (propertyName.isNotEmpty()) "${businessSummary.typeOfBusiness}_$propertyName" else null
                // mutableMapOf keeps insertion order, so "first" here means the earliest section
                // stored among the matches.
                val destination = dataMap.filter { (key, _) ->
                    val possiblyTruncatedKey = if (businessSummary.tradingName.isNotEmpty()) {
                        // When a trading name is given, the key is cut to the length of match1, so
                        // extra text after the name still matches. For example,
                        // "self-employment_Acme Ltd" cut to 20 characters gives
                        // "self-employment_Acme". A key that matches match1 whole is taken first.
                        key.take(match1.length)
                    } else {
                        key
                    }
                    // The trading name is checked on the possibly cut key, the business id on the
                    // full key, and the property name with match3 as the receiver of the lenient
                    // match.
                    possiblyTruncatedKey.lenientMatches(match1) ||
                            key.lenientMatches(match2) || //business id
                            (match3 != null && match3.lenientMatches(key))
                }.entries.let { found -> found.firstOrNull { it.key.lenientMatches(match1) } ?: found.firstOrNull() }
                destination?.value
            }
        }
        return destination
    }
    /**
     * @param businessSummary business whose data is looked up
     * @param sectionType type to match in data source
     * @param propertyName property name which may be blank for Self Employment / Foreign Property
     * @return business detail key value pairs, followed by those of the section when it is not business detail
     */
    fun getSectionDataForBusiness(businessSummary: BusinessSummary,sectionType: SectionType,propertyName: String = ""): Result<List<Pair<String,IDataValueType>>> {
        // Every exception thrown inside, including those from getOrThrow, is returned as
        // Result.failure instead of escaping to the caller.
        return runCatching {
            if (dataMap.isEmpty()) {
                throw Exception("No source data has been loaded\n\nCheck your data source file selection on the Home tab.")
            }
            val destination = getDataForBusiness(businessSummary,propertyName)
            if (destination == null) {//no match on section
                // The detailed message lists the names found for the type only when a trading name
                // or property name was given. Otherwise it falls back to the business's unique
                // description.
                throw NoSuchElementException(
                        /* create a detailed error message */
                        if (businessSummary.tradingName.isBlank() && propertyName.isBlank()) {
                            "No data found for ${businessSummary.uniqueDescription}"
                        } else {
                            when (val typeOfBusiness = businessSummary.typeOfBusiness) {
                                "self-employment" -> {
                                    // Only keys that begin with this exact text followed by "_"
                                    // contribute names to the list. When none do, the "contains no
                                    // self-employment data" line is used.
                                    val businessNames = getBusinessNames("Self Employment")
                                    StringBuilder().apply {
                                        append("No data found for self-employment trading as '${businessSummary.tradingName}'")
                                        appendLine()
                                        if (businessNames.isNotEmpty()) {
                                            appendLine("Data Source contains data for trading names:")
                                            businessNames.forEach{
                                                appendLine(" - $it")
                                            }
                                        } else {
                                            appendLine("Data Source contains no self-employment data")
                                        }
                                    }.toString()
                                }
                                "foreign-property" -> {
                                    // The names are gathered the same way as for self-employment,
                                    // but from keys that begin with this text.
                                    val businessNames = getBusinessNames("Foreign Property")
                                    StringBuilder().apply {
                                        append("No data found for foreign property named '$propertyName'")
                                        appendLine()
                                        if (businessNames.isNotEmpty()) {
                                            appendLine("Data Source contains data for foreign properties named:")
                                            businessNames.forEach{
                                                appendLine(" - $it")
                                            }
                                        } else {
                                            appendLine("Data Source contains no foreign property data")
                                        }
                                    }.toString()
                                }
                                else -> {
                                    "No data found for ${businessSummary.uniqueDescription}"
                                }
                            }
                        } + "\nCheck your source data files")
            }
            // Business detail pairs always come first. A failure from either section lookup is
            // rethrown here and turned back into a Result by runCatching.
            val commonResult = destination.getDataForSection(SectionType.BUSINESS_DETAIL).getOrThrow()
            if (sectionType != SectionType.BUSINESS_DETAIL) {
                commonResult + destination.getDataForSection(sectionType).getOrThrow()
            } else {
                commonResult
            }
        }
    }

    /**
     * Unlike the business lookup, this returns the first section whose key leniently matches the
     * type's key, even when several match.
     */
    fun getSectionData(sectionType: SectionType): Result<List<Pair<String,IDataValueType>>> {
        if (dataMap.isEmpty()) {
            return Result.failure(Exception("No source data has been loaded\n\nCheck your data source file selection on the Home tab."))
        }
        // Because insertion order is kept, the first match is the earliest section that was
        // finalised.
        val matchData = dataMap.filter { (key, _) -> key.lenientMatches(sectionType.key)}.entries.firstOrNull()?.value
        return if (matchData == null) {
            Result.failure(Exception("No matching $sectionType data has been loaded\n\nCheck your data source files."))
        } else {
            matchData.getDataForSection(sectionType)
        }
    }

    /**
     * Find matching VAT data Period and create VatReturn object
     * @param ob VatObligations Period object
     * @return VatReturn object for period
     */
    fun createVatReturn(ob: VatObligations.VatObligation): Result<VatReturn> {
        return runCatching {
            // Range names alone are enough to proceed here, even when no sections were found.
            if (dataMap.isEmpty() && rangeNameDataMap.isEmpty()) {
                throw Exception("No source data has been loaded\n\nCheck your data source file selection.")
            }
            var vatPeriodStart: DateDataValueType? = null
            var vatPeriodEnd: DateDataValueType? = null
            var vatDueSales: IDataValueType? = null//Box 1
            var vatDueAcquisitions: IDataValueType? = null //Box 2
            var vatReclaimedCurrPeriod: IDataValueType? = null //Box 4
            var totalValueSales: IDataValueType? = null//Box 6
            var totalValuePurchases: IDataValueType? = null//Box 7
            var totalValueGoodsSuppliedExVAT: IDataValueType? = null//Box 8
            var totalAcquisitionsExVAT: IDataValueType? = null//Box 9

            //VAT items may be given as range names such as 'VAT_BOX1'
            val matchData = dataMap.filter { (key, _) -> key.lenientMatches("vatreturns") }.values.firstOrNull()
            //range names are used when there is no VAT returns section
            if (matchData == null) {
                // Prefixes are tried in this order, so "Q2_" is chosen when Q2_VAT_PERIOD_START
                // and Q2_VAT_PERIOD_END equal ob.start and ob.end as text. The empty prefix is
                // tried last, for unprefixed names.
                val vatPeriods = listOf("Q1_","Q2_","Q3_","Q4_","")
                val matchPeriod = vatPeriods.find{ period->
                    rangeNameDataMap["${period}VAT_PERIOD_START"]?.toString() == ob.start &&
                            rangeNameDataMap["${period}VAT_PERIOD_END"]?.toString() == ob.end
                }
                // With no match and no VAT_ names at all, the boxes stay null and the mandatory
                // check below reports Box 1 as missing.
                if (matchPeriod == null
                    && rangeNameDataMap.keys.any{it.contains("VAT_")}) {
                    if (rangeNameDataMap.keys.any{it.contains("VAT_PERIOD_START")}
                        && rangeNameDataMap.keys.any{it.contains("VAT_PERIOD_END")}) {//data is present but not required period
                        // Start and end names exist, but none of the prefixes gives the requested
                        // dates.
                        throw Exception("\n\nNo matching VAT data found for period ${PeriodUtil.period(ob.start, ob.end)}")
                    }
                    //missing VAT_PERIOD_START or VAT_PERIOD_END
                    val qPeriod = if (rangeNameDataMap.keys.any{it.contains("_VAT")}) "Qn_" else ""
                    throw Exception("""
                                No range names are present for the VAT data period.
                                
                                If you are migrating from 100PcVatFreeBridge range names, then you must add
                                ${qPeriod}VAT_PERIOD_START and ${qPeriod}VAT_PERIOD_END range names to your data source file
                                or use the 100PcMTD MTD_VAT template
                                """.trimIndent())
                }
                // The boxes are read with the same prefix as the matched dates, so Q2 dates give
                // Q2_VAT_BOX1 and the other Q2 boxes.
                if (matchPeriod != null) {
                    vatDueSales = rangeNameDataMap["${matchPeriod}VAT_BOX1"]
                    vatDueAcquisitions = rangeNameDataMap["${matchPeriod}VAT_BOX2"]
                    vatReclaimedCurrPeriod = rangeNameDataMap["${matchPeriod}VAT_BOX4"]
                    totalValueSales = rangeNameDataMap["${matchPeriod}VAT_BOX6"]
                    totalValuePurchases = rangeNameDataMap["${matchPeriod}VAT_BOX7"]
                    totalValueGoodsSuppliedExVAT = rangeNameDataMap["${matchPeriod}VAT_BOX8"]
                    totalAcquisitionsExVAT = rangeNameDataMap["${matchPeriod}VAT_BOX9"]
                }
            } else {
                // worksheet database is used
                val list = matchData.getDataForSection(SectionType.VAT_RETURNS).getOrNull()
                // A failed section lookup leaves every box null, so the Box 1 error is raised
                // rather than a period error.
                if (list != null) {
                    //we may have several VAT returns
                    for ((key, value) in list) {
                        // This works as a small state machine. Rows are skipped until a
                        // periodStartDate equals ob.start, and then until a periodEndDate follows.
                        // A wrong end date resets both, and only then are box values taken up to
                        // the next periodStartDate.
                        if (key.lenientMatches("periodStartDate")) {
                            // The start and end are stored as DateDataValueType and compared to
                            // the obligation as text through toString.
                            if (vatPeriodEnd != null) break //the matched period is complete and the next one begins
                            vatPeriodStart = DateDataValueType(value)
                            if (vatPeriodStart.toString() != ob.start) {
                                vatPeriodStart = null
                            }
                        }
                        if (vatPeriodStart == null) {
                            continue
                        }
                        if (vatPeriodEnd == null) {
                            if (key.lenientMatches("periodEndDate")) {
                                vatPeriodEnd = DateDataValueType(value)
                                if (vatPeriodEnd.toString() != ob.end) {//not a match
                                    vatPeriodStart = null
                                    vatPeriodEnd = null
                                }
                            }
                            // Rows that come between a matched start and its end date are skipped,
                            // so box values placed there are ignored.
                            continue
                        }
                        when {
                            key.lenientMatches("box1VatDueOnSales") -> vatDueSales = value
                            key.lenientMatches("box2VatDueOnAcquisitionsNI") -> vatDueAcquisitions = value
                            key.lenientMatches("box4VatReclaimedOnPurchases") -> vatReclaimedCurrPeriod = value
                            key.lenientMatches("box6TotalValueOfSales") -> totalValueSales = value
                            key.lenientMatches("box7TotalValueOfPurchases") -> totalValuePurchases = value
                            key.lenientMatches("box8EUSalesNIOnly") -> totalValueGoodsSuppliedExVAT = value
                            key.lenientMatches("box9EUAcquisitionsNIOnly") -> totalAcquisitionsExVAT = value
                        }
                    }
                    // Reached when no start and end pair in the list matched the obligation dates.
                    if (vatPeriodEnd == null) {
                        throw Exception("\n\nNo matching VAT data found for period ${PeriodUtil.period(ob.start, ob.end)}")
                    }
                }
            }

            // MANDATORY fields
            if (vatDueSales == null) {
                // Boxes 1, 4, 6 and 7 are required. Boxes 2, 8 and 9 may be missing and are then
                // treated as 0.0 below. After these checks the compiler treats the four required
                // values as non-null.
                throw Exception("Box 1 VAT due on sales not found")
            } else if (vatReclaimedCurrPeriod == null) {
                throw Exception("Box 4 VAT reclaimed on purchases not found")
            } else if (totalValueSales == null){
                throw Exception("Box 6 Total value sales not found")
            } else if (totalValuePurchases == null) {
                throw Exception("Box 7 Total value purchases not found")
            }
            val periodKey = ob.periodKey
            val vatDueSalesValue = vatDueSales.toDouble()
            val vatDueAcquisitionsValue = vatDueAcquisitions?.toDouble() ?: 0.0
            // Converting through the double's text rounds the printed decimal, not the binary
            // value. So 0.1 plus 0.2, which prints 0.30000000000000004, becomes 0.30, and 10.005
            // becomes 10.01.
            val totalVatDue = BigDecimal((vatDueSalesValue + vatDueAcquisitionsValue).toString()).setScale(2, RoundingMode.HALF_UP).toDouble()
            val vatReclaimedCurrPeriodValue = vatReclaimedCurrPeriod.toDouble()
            // This is the absolute difference of box 3 and box 4, so it is never negative. For
            // example, total VAT due 50.00 with 80.00 reclaimed gives 30.00.
            val netVatDue = BigDecimal((abs(totalVatDue - vatReclaimedCurrPeriodValue)).toString()).setScale(2, RoundingMode.HALF_UP).toDouble()

            // The sales and purchase totals drop their fractions through floor, so 1234.99 becomes
            // 1234.0 and -10.5 becomes -11.0.
            val totalValueSalesValue = floor(totalValueSales.toDouble())
            val totalValuePurchasesValue = floor(totalValuePurchases.toDouble())
            val totalValueGoodsSuppliedExVATValue = floor(totalValueGoodsSuppliedExVAT?.toDouble() ?: 0.0)
            val totalAcquisitionsExVATValue  = floor(totalAcquisitionsExVAT?.toDouble() ?: 0.0)
            val nvr = VatReturn(periodKey,
                    vatDueSalesValue,
                    vatDueAcquisitionsValue,
                    totalVatDue,
                    vatReclaimedCurrPeriodValue,
                    netVatDue,
                    totalValueSalesValue,
                    totalValuePurchasesValue,
                    totalValueGoodsSuppliedExVATValue,
                    totalAcquisitionsExVATValue,
                    true)
            //add Position details
            nvr.addSourceMap("periodKey","" to "HMRC")
            // Each field records the path and cell reference of its source value. Calculated
            // fields are marked "Calculated", and the optional boxes are recorded only when they
            // were found.
            nvr.addSourceMap("vatDueSales",vatDueSales.path to vatDueSales.cellReference)
            if (vatDueAcquisitions != null) {
                nvr.addSourceMap("vatDueAcquisitions",vatDueAcquisitions.path to vatDueAcquisitions.cellReference)
            }
            nvr.addSourceMap("totalVatDue","" to "Calculated")
            nvr.addSourceMap("vatReclaimedCurrPeriod",vatReclaimedCurrPeriod.path to vatReclaimedCurrPeriod.cellReference)
            nvr.addSourceMap("netVatDue","" to "Calculated")
            nvr.addSourceMap("totalValueSales",totalValueSales.path to totalValueSales.cellReference)
            nvr.addSourceMap("totalValuePurchases",totalValuePurchases.path to totalValuePurchases.cellReference)
            if (totalValueGoodsSuppliedExVAT != null) {
                nvr.addSourceMap("totalValueGoodsSuppliedExVAT",totalValueGoodsSuppliedExVAT.path to totalValueGoodsSuppliedExVAT.cellReference)
            }
            if (totalAcquisitionsExVAT != null) {
                nvr.addSourceMap("totalAcquisitionsExVAT",totalAcquisitionsExVAT.path to totalAcquisitionsExVAT.cellReference)
            }
            // This becomes the success value of the Result.
            nvr
        }
    }

    /**
     * Only finalised sections count here, so data given only as range names, or still in the
     * candidate section, reports a failure.
     */
    fun hasAnyData(): Result<Unit> {
        return if (dataMap.isNotEmpty()) {
            Result.success(Unit)
        } else {
            Result.failure(NoSuchElementException("No source data loaded!"))
        }
    }
}
