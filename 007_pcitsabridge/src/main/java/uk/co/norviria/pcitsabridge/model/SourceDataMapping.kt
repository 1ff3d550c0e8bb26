package uk.co.norviria.pcitsabridge.model

import SelbeVan.DataType

object SourceDataMapping {

    /**
     * Entries added after the object is initialised are not reflected in knownKeys or
     * sectionHeadingKeys. Reusing a key replaces the earlier mapping.
     */
    val valueMapping: MutableMap<String, MessageMapping> = mutableMapOf()

    private val listOfBusinessesMap: MessageMapping = createListOfBusinessesMap()

    private val businessDetailsMap: MessageMapping =
        getMap("BusinessDetails.yaml", "components.schemas.response_1.properties")

    /**
     * Object initialisers run in source order, so this block must stay below listOfBusinessesMap
     * and businessDetailsMap (or they are still unset here) and above knownKeys and
     * sectionHeadingKeys, which read valueMapping once when built and would otherwise see an empty
     * map.
     */
    init {
        valueMapping["InternalData"] = createInternalDataMap()
        valueMapping["SelfEmploymentPeriod"] = createSelfEmploymentPeriodMap()
        valueMapping["SEAnnualAllowAndAdjust"] = createSelfEmploymentAllowAndAdjustMap()
        valueMapping["LossesAndClaims"] = createLossesAndClaimsMap()
        valueMapping["TaxLiabilityAdjustments"] = createTaxLiabilityAdjustmentsMap()
        valueMapping["BSAdjustableSummaries"] = createBusinessSourceAdjustableSummariesMap()
        valueMapping["SEBSAdjustments"] = createSelfEmploymentBSAdjustmentsMap()
        valueMapping["SEBSAdjustableSummary"] = createSelfEmploymentBSAdjustableSummaryResponseMap()
        valueMapping["UkPropertyPeriod"] = createUkPropertyPeriodMap()
        valueMapping["UkPropertyAllowAndAdjust"] = createUkPropertyAllowAndAdjustMap()
        valueMapping["UKPBSAdjustments"] = createUkPropertyBSAdjustmentsMap()
        valueMapping["UKPBSAdjustableSummary"] = createUkPropertyBSAdjustableSummaryResponseMap()
        valueMapping["ForeignPropertyPeriod"] = createForeignPropertyPeriodMap()
        valueMapping["ForeignPropertyDetails"] = createForeignPropertyDetailsMap()
        valueMapping["FPropertyAllowAndAdjust"] = createForeignPropertyAllowAndAdjustMap()
        valueMapping["FPBSAdjustments"] = createForeignPropertyBSAdjustmentsMap()
        valueMapping["FPBSAdjustableSummary"] = createForeignPropertyBSAdjustableSummaryResponseMap()
        valueMapping["listOfBusinesses"] = listOfBusinessesMap
        valueMapping["BusinessDetail"] = businessDetailsMap
        valueMapping["VatReturnDS"] = createVatReturnMap()
        valueMapping["ItsaTestStatusList"] = createITSATestStatusMap()
    }

    // Last path segment of every mapped key, lower-cased.
    private val knownKeys: Set<String> = valueMapping.values
        .flatMap { mapping -> mapping.mMap.keys.map { it.substringAfterLast(".").lowercase() } }
        .toSet()

    // Lower-cased last path segments of the InternalData keys typed as section headings.
    private val sectionHeadingKeys: Set<String> = valueMapping["InternalData"]?.mMap
        ?.filter { it.value.data_type == DataType.SECTION_HEADING }
        ?.keys
        ?.map { it.substringAfterLast(".").lowercase() }
        ?.toSet()
        ?: emptySet()

    /**
     * Exact match against lower-cased last path segments, so callers must pass one segment already
     * lower-cased. Keys that share a last segment in different messages count as one.
     */
    fun isKnownKey(cellKeyValue: String): Boolean =
        knownKeys.contains(cellKeyValue)

    fun isNinoFilterField(cellKeyValue: String): Boolean =
        lenientMatches("NINumber", cellKeyValue)

    /**
     * Only InternalData entries typed SECTION_HEADING count, so "quarterlyUpdates" matches only as
     * "quarterlyupdates".
     */
    fun isSectionHeading(cellKeyValue: String): Boolean =
        sectionHeadingKeys.contains(cellKeyValue)

    /**
     * By default an entry is optional with no limits. Children are used by LIST entries such as
     * itsaStatusDetails.
     */
    data class MapEntry(
        val key: String,
        val dataType: DataType,
        val pattern: String = "",
        val mandatory: Boolean = false,
        val minLimit: Pair<Double, Boolean>? = null,
        val maxLimit: Pair<Double, Boolean>? = null,
        val display_name: String? = null,
        val children: List<MapEntry> = emptyList()
    )

    private fun createVatReturnMap(): MessageMapping {
        val entries = listOf(
            MapEntry("periodStartDate", DataType.DATE),
            MapEntry("periodEndDate", DataType.DATE),
            MapEntry("box1VatDueOnSales", DataType.DOUBLE),
            MapEntry("box2VatDueOnAcquisitionsNI", DataType.DOUBLE),
            MapEntry("box4VatReclaimedOnPurchases", DataType.DOUBLE),
            MapEntry("box6TotalValueOfSales", DataType.DOUBLE),
            MapEntry("box7TotalValueOfPurchases", DataType.DOUBLE),
            MapEntry("box8EUSalesNIOnly", DataType.DOUBLE),
            MapEntry("box9EUAcquisitionsNIOnly", DataType.DOUBLE)
        )
        return createMessageMapping(entries)
    }

    private fun createInternalDataMap(): MessageMapping {
        val entries = listOf(
            MapEntry("cumulativePeriodEnding", DataType.STRING),
            MapEntry("quarterlyUpdates", DataType.SECTION_HEADING),
            MapEntry("annualSummary", DataType.SECTION_HEADING),
            MapEntry("lossesandclaims", DataType.SECTION_HEADING),
            MapEntry("businessSourceAdjustableSummary", DataType.SECTION_HEADING),
            MapEntry("vatReturns", DataType.SECTION_HEADING),
            MapEntry("taxLiabilityAdjustments", DataType.SECTION_HEADING)
        )
        return createMessageMapping(entries)
    }

    /**
     * Each itsaStatusDetails item carries the four child fields, and only
     * businessIncome2YearsPrior is numeric.
     */
    private fun createITSATestStatusMap(): MessageMapping {
        val entries = listOf(
            MapEntry(
                key = "itsaStatusDetails",
                dataType = DataType.LIST,
                children = listOf(
                    MapEntry(key = "submittedOn", dataType = DataType.STRING),
                    MapEntry(key = "status", dataType = DataType.STRING),
                    MapEntry(key = "statusReason", dataType = DataType.STRING),
                    MapEntry(key = "businessIncome2YearsPrior", dataType = DataType.DOUBLE)
                )
            )
        )
        return createMessageMapping(entries)
    }

}
