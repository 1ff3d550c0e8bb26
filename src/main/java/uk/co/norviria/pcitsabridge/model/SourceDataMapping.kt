/*
 * Builds a registry of field layouts for named source data messages and answers lookups against
 * it. Each layout is written as a tree of MapEntry values, or for BusinessDetail read from a YAML
 * resource, and is flattened into a MessageMapping whose keys are dot-joined paths such as
 * periodDates.periodStartDate. The registry is filled in a fixed order while the object
 * initialises, and only then are the key sets used by isKnownKey and isSectionHeading derived from
 * it. Callers pick a layout by field overlap, by a leading message name or by a struct name
 * suffix, and get back a DataStruct whose fields all start out null.
 */
package uk.co.norviria.pcitsabridge.model

import SelbeVan.DataType
import SelbeVan.MapType
import SelbeVan.ValueLimit
import SelbeVan.ValueMap
import androidx.compose.runtime.internal.StabilityInferred
import com.charleskorn.kaml.Yaml
import com.charleskorn.kaml.YamlMap
import com.charleskorn.kaml.YamlNode
import com.charleskorn.kaml.parseToYamlNode
import com.charleskorn.kaml.yamlList
import com.charleskorn.kaml.yamlMap
import com.charleskorn.kaml.yamlScalar

/**
 * Holds the field layouts for the source data messages. Each layout is a tree of MapEntry values,
 * and STRUCT and LIST entries carry their fields in children.
 */
/**
 * The builders hold no state. Each function builds a new field list of MapEntry values from SelbeVan DataType
 * on every call.
 */
@StabilityInferred(parameters = 0)
object SourceDataMapping {

    /**
     * Maps each message name to its flattened layout. It must be declared before the properties
     * and the init block below, because Kotlin runs object property initialisers and init blocks
     * in source order and each of those reads or writes this map. mutableMapOf keeps insertion
     * order, and that order is the one findBestDataStructMatch and createDataStruct scan the
     * layouts in. Entries put here after initialisation are seen by those lookups but not by
     * knownKeys or sectionHeadingKeys, which are computed once.
     */
    val valueMapping: MutableMap<String, MessageMapping> = mutableMapOf()

    /**
     * Built before the init block so that this same instance can be registered under
     * listOfBusinesses there.
     */
    private val listOfBusinessesMap: MessageMapping = createListOfBusinessesMap()

    /**
     * Read from the BusinessDetails.yaml classpath resource when the object first initialises,
     * starting at the properties of response_1 under the schema components. A missing resource or
     * path segment throws inside getMap. The whole object then fails to initialise, and every
     * later use of SourceDataMapping fails with it.
     */
    private val businessDetailsMap: MessageMapping =
        getMap("BusinessDetails.yaml", "components.schemas.response_1.properties")

    /**
     * Registers every hand-written layout under its message name. This block must stay above
     * knownKeys and sectionHeadingKeys, because both read the finished map, and moving them above
     * it would leave them empty.
     */
    init {
        // InternalData is the only layout with SECTION_HEADING entries. sectionHeadingKeys looks
        // it up by this exact name, so renaming the key here empties that set.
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
        // Reuses the prebuilt property. Its layout holds one LIST key that is also called
        // listOfBusinesses, so the message name and its top-level key coincide.
        valueMapping["listOfBusinesses"] = listOfBusinessesMap
        valueMapping["BusinessDetail"] = businessDetailsMap
        valueMapping["VatReturnDS"] = createVatReturnMap()
        // Registered last, so when findBestDataStructMatch scores a tie, every layout put in
        // earlier wins over this one.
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
     * This is an exact, case-sensitive set lookup against lower-cased last segments, so callers
     * must lower-case the cell text first: "turnover" and "periodstartdate" are known,
     * "periodStartDate" is not. Aliases written after a comma in a MapEntry name are not in the
     * set, because keys hold only the segment before the comma. Keys read from the BusinessDetail
     * YAML count as well.
     */
    fun isKnownKey(cellKeyValue: String): Boolean =
        knownKeys.contains(cellKeyValue)

    /**
     * Matches only the single name NINumber, using whatever comparison lenientMatches applies with
     * NINumber as its receiver. No registry layout is consulted.
     */
    fun isNinoFilterField(cellKeyValue: String): Boolean =
        "NINumber".lenientMatches(cellKeyValue)

    /**
     * Has the same precondition as isKnownKey: the argument must already be lower-case, so
     * "vatreturns" matches while "vatReturns" does not. The set holds just the six SECTION_HEADING
     * names of InternalData.
     */
    fun isSectionHeading(cellKeyValue: String): Boolean =
        sectionHeadingKeys.contains(cellKeyValue)

    /**
     * Describes one node of a hand-written layout. The name may carry aliases after commas, as in
     * "fromDate,periodStartDate": the first part becomes the key segment and the rest become
     * ValueMap aliases. minLimit and maxLimit pair a bound with a flag, and the flag is passed as
     * the second ValueLimit argument. addEntries walks the children, and for a LIST they also
     * supply the comma-joined element names. A leaf keeps the empty default.
     */
    data class MapEntry(
        val name: String,
        val dataType: DataType,
        val pattern: String = "",
        val isMandatory: Boolean = false,
        val minLimit: Pair<Double, Boolean>? = null,
        val maxLimit: Pair<Double, Boolean>? = null,
        val display_name: String? = null,
        val children: List<MapEntry> = emptyList()
    )

    /**
     * A flat layout: all nine keys sit at the top level with no containers. When the whole layout
     * is requested as a DataStruct, each of them therefore becomes a field.
     */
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

    /**
     * These keys mark headings rather than values. The six SECTION_HEADING names feed
     * sectionHeadingKeys, and cumulativePeriodEnding is the one STRING field. lossesandclaims is
     * written in lower case, so it differs in case from the LossesAndClaims message name, although
     * both lower-case to the same text.
     */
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
     * Has one LIST at the top. The flattened layout holds itsaStatusDetails, with element names
     * "submittedOn,status,statusReason,businessIncome2YearsPrior", plus the four keys beneath it,
     * such as itsaStatusDetails.status.
     */
    private fun createITSATestStatusMap(): MessageMapping {
        val entries = listOf(
            MapEntry(
                name = "itsaStatusDetails",
                dataType = DataType.LIST,
                children = listOf(
                    MapEntry(name = "submittedOn", dataType = DataType.STRING),
                    MapEntry(name = "status", dataType = DataType.STRING),
                    MapEntry(name = "statusReason", dataType = DataType.STRING),
                    MapEntry(name = "businessIncome2YearsPrior", dataType = DataType.DOUBLE)
                )
            )
        )
        return createMessageMapping(entries)
    }

    /**
     * Four STRUCT groups, each flattened as a parent key plus dotted children, for example
     * periodExpenses.adminCosts. The entry "other,otherIncome" yields the key periodIncome.other
     * with the alias otherIncome. Only the two period dates are mandatory, and no field has
     * bounds.
     */
    private fun createSelfEmploymentPeriodMap(): MessageMapping {
        return createMessageMapping(
            listOf(
                MapEntry("periodDates", DataType.STRUCT, children = listOf(
                    MapEntry("periodStartDate", DataType.DATE, isMandatory = true),
                    MapEntry("periodEndDate", DataType.DATE, isMandatory = true)
                )),
                MapEntry("periodIncome", DataType.STRUCT, children = listOf(
                    MapEntry("turnover", DataType.DOUBLE),
                    MapEntry("other,otherIncome", DataType.DOUBLE),
                    MapEntry("taxTakenOffTradingIncome", DataType.DOUBLE),
                )),
                MapEntry("periodExpenses", DataType.STRUCT, children = listOf(
                    MapEntry("consolidatedExpenses", DataType.DOUBLE),
                    MapEntry("costOfGoods", DataType.DOUBLE),
                    MapEntry("paymentsToSubcontractors", DataType.DOUBLE),
                    MapEntry("wagesAndStaffCosts", DataType.DOUBLE),
                    MapEntry("carVanTravelExpenses", DataType.DOUBLE),
                    MapEntry("premisesRunningCosts", DataType.DOUBLE),
                    MapEntry("maintenanceCosts", DataType.DOUBLE),
                    MapEntry("adminCosts", DataType.DOUBLE),
                    MapEntry("businessEntertainmentCosts", DataType.DOUBLE),
                    MapEntry("advertisingCosts", DataType.DOUBLE),
                    MapEntry("interestOnBankOtherLoans", DataType.DOUBLE),
                    MapEntry("financeCharges", DataType.DOUBLE),
                    MapEntry("irrecoverableDebts", DataType.DOUBLE),
                    MapEntry("professionalFees", DataType.DOUBLE),
                    MapEntry("depreciation", DataType.DOUBLE),
                    MapEntry("otherExpenses", DataType.DOUBLE),
                )),
                MapEntry("periodDisallowableExpenses", DataType.STRUCT, children = listOf(
                    MapEntry("costOfGoodsDisallowable", DataType.DOUBLE),
                    MapEntry("paymentsToSubcontractorsDisallowable", DataType.DOUBLE),
                    MapEntry("wagesAndStaffCostsDisallowable", DataType.DOUBLE),
                    MapEntry("carVanTravelExpensesDisallowable", DataType.DOUBLE),
                    MapEntry("premisesRunningCostsDisallowable", DataType.DOUBLE),
                    MapEntry("maintenanceCostsDisallowable", DataType.DOUBLE),
                    MapEntry("adminCostsDisallowable", DataType.DOUBLE),
                    MapEntry("businessEntertainmentCostsDisallowable", DataType.DOUBLE),
                    MapEntry("advertisingCostsDisallowable", DataType.DOUBLE),
                    MapEntry("interestOnBankOtherLoansDisallowable", DataType.DOUBLE),
                    MapEntry("financeChargesDisallowable", DataType.DOUBLE),
                    MapEntry("irrecoverableDebtsDisallowable", DataType.DOUBLE),
                    MapEntry("professionalFeesDisallowable", DataType.DOUBLE),
                    MapEntry("depreciationDisallowable", DataType.DOUBLE),
                    MapEntry("otherExpensesDisallowable", DataType.DOUBLE),
                ))
            )
        )
    }

    /**
     * Adds three structs. The two building allowance lists repeat the same child layout, so each
     * gets the element names "amount,firstYear,building" and keys three levels deep, such as
     * allowances.structuredBuildingAllowance.building.postcode. tradingIncomeAllowance carries the
     * bounds 0.0 and 1000.0, both flagged true. The class4NicsExemptionReason pattern is anchored
     * with ^ and $, so it spans the whole value and lists six alternatives.
     */
    private fun createSelfEmploymentAllowAndAdjustMap(): MessageMapping {
        return createMessageMapping(
            listOf(
                MapEntry("adjustments", DataType.STRUCT, children = listOf(
                    MapEntry("includedNonTaxableProfits", DataType.DOUBLE),
                    MapEntry("basisAdjustment", DataType.DOUBLE),
                    MapEntry("accountingAdjustment", DataType.DOUBLE),
                    MapEntry("averagingAdjustment", DataType.DOUBLE),
                    MapEntry("outstandingBusinessIncome", DataType.DOUBLE),
                    MapEntry("balancingChargeBpra", DataType.DOUBLE),
                    MapEntry("balancingChargeOther", DataType.DOUBLE),
                    MapEntry("goodsAndServicesOwnUse", DataType.DOUBLE),
                    MapEntry("transitionProfitAmount", DataType.DOUBLE),
                    MapEntry("transitionProfitAccelerationAmount", DataType.DOUBLE)
                )),
                MapEntry("allowances", DataType.STRUCT, children = listOf(

                    MapEntry("annualInvestmentAllowance", DataType.DOUBLE),
                    MapEntry("capitalAllowanceMainPool", DataType.DOUBLE),
                    MapEntry("capitalAllowanceSpecialRatePool", DataType.DOUBLE),
                    MapEntry("businessPremisesRenovationAllowance", DataType.DOUBLE),
                    MapEntry("enhancedCapitalAllowance", DataType.DOUBLE),
                    MapEntry("allowanceOnSales", DataType.DOUBLE),
                    MapEntry("capitalAllowanceSingleAssetPool", DataType.DOUBLE),
                    MapEntry("zeroEmissionsCarAllowance", DataType.DOUBLE),
                    MapEntry("tradingIncomeAllowance", DataType.DOUBLE, minLimit = Pair(0.0, true),
                    maxLimit = Pair(1000.0, true)),
                    MapEntry("structuredBuildingAllowance", dataType = DataType.LIST, children =
                    listOf(
                        MapEntry("amount", DataType.DOUBLE),
                        MapEntry("firstYear", DataType.STRUCT, children = listOf(
                            MapEntry("qualifyingDate", DataType.DATE),
                            MapEntry("qualifyingAmountExpenditure", DataType.DOUBLE),
                        )),
                        MapEntry("building", DataType.STRUCT, children = listOf(
                            MapEntry("name", DataType.STRING),
                            MapEntry("number", DataType.STRING),
                            MapEntry("postcode", DataType.STRING),
                        ))
                    )
                    ),
                    MapEntry(
                        name = "enhancedStructuredBuildingAllowance",
                        dataType = DataType.LIST,
                        children = listOf(
                            MapEntry("amount", DataType.DOUBLE),
                            MapEntry("firstYear", DataType.STRUCT, children = listOf(
                                MapEntry("qualifyingDate", DataType.DATE),
                                MapEntry("qualifyingAmountExpenditure", DataType.DOUBLE)
                            )),
                            MapEntry("building", DataType.STRUCT, children = listOf(
                                MapEntry("name", DataType.STRING),
                                MapEntry("number", DataType.STRING),
                                MapEntry("postcode", DataType.STRING)
                            ))
                        )
                    )
                )),
                MapEntry(
                    "nonFinancials", DataType.STRUCT, children = listOf(
                        MapEntry("businessDetailsChangedRecently", DataType.BOOLEAN),
                        MapEntry(
                            "class4NicsExemptionReason", DataType.STRING,
                            pattern = "^(non-resident|trustee|diver|ITTOIA-2005|over-state-pension-age|under-16)\$"
                        ),
                    ))

            )
        )
    }

    /**
     * Nests structs two levels deep under claims, for example claims.carryBack.terminalLosses.
     * preferenceOrder.applyFirst is a plain STRING with no pattern, so this layout does not
     * constrain its values. submittedOn is a top-level STRING.
     */
    private fun createLossesAndClaimsMap(): MessageMapping {
        return createMessageMapping(
            listOf(
                MapEntry("submittedOn", DataType.STRING),
                MapEntry("claims", DataType.STRUCT, children = listOf(
                    MapEntry("carryBack", DataType.STRUCT, children = listOf(
                        MapEntry("previousYearGeneralIncome", DataType.DOUBLE),
                        MapEntry("earlyYearLosses", DataType.DOUBLE),
                        MapEntry("terminalLosses", DataType.DOUBLE),
                    )),
                    MapEntry("carrySideways", DataType.STRUCT, children = listOf(
                        MapEntry("currentYearGeneralIncome", DataType.DOUBLE)
                    )),
                    MapEntry("preferenceOrder", DataType.STRUCT, children = listOf(
                        MapEntry("applyFirst", DataType.STRING)
                    )),
                    MapEntry("carryForward", DataType.STRUCT, children = listOf(
                        MapEntry("currentYearLosses", DataType.DOUBLE),
                        MapEntry("previousYearsLosses", DataType.DOUBLE)
                    )),
                )
                ),
                MapEntry("losses", DataType.STRUCT, children = listOf(
                    MapEntry("broughtForwardLosses", DataType.DOUBLE)
                ))
            )
        )
    }

    /**
     * The smallest struct layout: submittedOn plus three DOUBLE keys under
     * carryBackLossesDecrease.
     */
    private fun createTaxLiabilityAdjustmentsMap(): MessageMapping {
        return createMessageMapping(
            listOf(
                MapEntry("submittedOn", DataType.STRING),
                MapEntry("carryBackLossesDecrease", DataType.STRUCT, children = listOf(
                    MapEntry("incomeTax", DataType.DOUBLE),
                    MapEntry("class4", DataType.DOUBLE),
                    MapEntry("capitalGainsTax", DataType.DOUBLE),
                ))
            )
        )
    }

    /**
     * businessSources is a LIST whose children include a STRUCT and another LIST, so keys reach
     * businessSources.summaries.calculationId and businessSources.accountingPeriod.startDate.
     * businessSources gets the element names
     * "businessId,typeOfBusiness,taxYear,accountingPeriod,summaries". summaries gets its own five
     * names.
     */
    private fun createBusinessSourceAdjustableSummariesMap(): MessageMapping {
        // Only "businessSources" itself sets isMandatory = true, and within it only "businessId" and
        // "typeOfBusiness" do; every other entry takes MapEntry's default. Only the
        // "accountingPeriod" bounds are typed DATE. "requestedDateTime" and "adjustedDateTime" are
        // kept as STRING.
        val businessSourceExpectedFields = listOf(
            MapEntry("businessSources", DataType.LIST, isMandatory = true, children =
            listOf(
                MapEntry("businessId", DataType.STRING, isMandatory = true),
                MapEntry(
                    "typeOfBusiness",
                    DataType.STRING,
                    isMandatory = true
                ),
                MapEntry("taxYear", DataType.STRING),
                MapEntry(
                    "accountingPeriod",
                    DataType.STRUCT,
                    children = listOf(
                        MapEntry("startDate", DataType.DATE),
                        MapEntry("endDate", DataType.DATE),
                    )
                ),
                MapEntry(
                    "summaries",
                    DataType.LIST,
                    children = listOf(
                        MapEntry(
                            "calculationId",
                            DataType.STRING
                        ),
                        MapEntry(
                            "requestedDateTime",
                            DataType.STRING
                        ),
                        MapEntry(
                            "summaryStatus",
                            DataType.STRING
                        ),
                        MapEntry(
                            "adjustedSummary",
                            DataType.BOOLEAN
                        ),
                        MapEntry(
                            "adjustedDateTime",
                            DataType.STRING
                        )
                    )
                )
            )
            )
        )
        return createMessageMapping(businessSourceExpectedFields)
    }

    /**
     * Registers the adjustment fields at the top level of this layout, so the keys are
     * income.turnover, expenses.adminCosts and so on. Inside the adjustable summary response the
     * same fields carry the adjustments prefix.
     */
    private fun createSelfEmploymentBSAdjustmentsMap():
            MessageMapping {
        val selfEmploymentBusinessSourceAdjustmentsFields =
            createSelfEmploymentBSAdjustmentsChildren()

        return createMessageMapping(selfEmploymentBusinessSourceAdjustmentsFields)
    }

    /**
     * This child list serves two STRUCT parents in
     * createSelfEmploymentBSAdjustableSummaryResponseMap, so any change here alters both the
     * adjustable and the adjusted calculation layouts. Totals sit beside the groups they sum, for
     * example totalExpenses next to expenses. outstandingBusinessIncome appears both inside
     * additions and at this level. That gives two distinct keys under the same parent:
     * additions.outstandingBusinessIncome and outstandingBusinessIncome.
     */
    private fun createSelfEmploymentBSSummaryCalculationChildren() = listOf(
        MapEntry("totalIncome", DataType.DOUBLE),
        MapEntry(
            "income", DataType.STRUCT, children = listOf(
                MapEntry("turnover", DataType.DOUBLE),
                MapEntry("other", DataType.DOUBLE),
            )
        ),
        MapEntry("totalExpenses", DataType.DOUBLE),
        MapEntry(
            "expenses", DataType.STRUCT, children = listOf(
                MapEntry("consolidatedExpenses", DataType.DOUBLE),
                MapEntry("costOfGoods", DataType.DOUBLE),
                MapEntry("paymentsToSubcontractors", DataType.DOUBLE),
                MapEntry("wagesAndStaffCosts", DataType.DOUBLE),
                MapEntry("carVanTravelExpenses", DataType.DOUBLE),
                MapEntry("premisesRunningCosts", DataType.DOUBLE),
                MapEntry("maintenanceCosts", DataType.DOUBLE),
                MapEntry("adminCosts", DataType.DOUBLE),
                MapEntry("interestOnBankOtherLoans", DataType.DOUBLE),
                MapEntry("financeCharges", DataType.DOUBLE),
                MapEntry("irrecoverableDebts", DataType.DOUBLE),
                MapEntry("professionalFees", DataType.DOUBLE),
                MapEntry("depreciation", DataType.DOUBLE),
                MapEntry("otherExpenses", DataType.DOUBLE),
                MapEntry("advertisingCosts", DataType.DOUBLE),
                MapEntry("businessEntertainmentCosts", DataType.DOUBLE),
            )
        ),
        MapEntry("netProfit", DataType.DOUBLE),
        MapEntry("netLoss", DataType.DOUBLE),
        MapEntry("totalAdditions", DataType.DOUBLE),
        MapEntry(
            "additions", DataType.STRUCT, children = listOf(
                MapEntry("costOfGoodsDisallowable", DataType.DOUBLE),
                MapEntry(
                    "paymentsToSubcontractorsDisallowable",
                    DataType.DOUBLE
                ),
                MapEntry("wagesAndStaffCostsDisallowable", DataType.DOUBLE),
                MapEntry(
                    "carVanTravelExpensesDisallowable",
                    DataType.DOUBLE
                ),
                MapEntry("premisesRunningCostsDisallowable", DataType.DOUBLE),
                MapEntry("maintenanceCostsDisallowable", DataType.DOUBLE),
                MapEntry("adminCostsDisallowable", DataType.DOUBLE),
                MapEntry(
                    "interestOnBankOtherLoansDisallowable",
                    DataType.DOUBLE
                ),
                MapEntry("financeChargesDisallowable", DataType.DOUBLE),
                MapEntry("irrecoverableDebtsDisallowable", DataType.DOUBLE),
                MapEntry(
                    "professionalFeesDisallowable",
                    DataType.DOUBLE
                ),
                MapEntry("depreciationDisallowable", DataType.DOUBLE),
                MapEntry("otherExpensesDisallowable", DataType.DOUBLE),
                MapEntry("advertisingCostsDisallowable", DataType.DOUBLE),
                MapEntry(
                    "businessEntertainmentCostsDisallowable",
                    DataType.DOUBLE
                ),
                MapEntry(
                    "outstandingBusinessIncome",
                    DataType.DOUBLE
                ),
                MapEntry("balancingChargeOther", DataType.DOUBLE),
                MapEntry("balancingChargeBpra", DataType.DOUBLE),
                MapEntry("goodsAndServicesOwnUse", DataType.DOUBLE),
            )
        ),
        MapEntry("totalDeductions", DataType.DOUBLE),
        MapEntry(
            "deductions", DataType.STRUCT, children = listOf(
                MapEntry(
                    "annualInvestmentAllowance",
                    DataType.DOUBLE
                ),
                MapEntry(
                    "capitalAllowanceMainPool",
                    DataType.DOUBLE
                ),
                MapEntry(
                    "capitalAllowanceSpecialRatePool",
                    DataType.DOUBLE
                ),
                MapEntry("zeroEmissionGoods", DataType.DOUBLE),
                MapEntry(
                    "businessPremisesRenovationAllowance",
                    DataType.DOUBLE
                ),
                MapEntry("enhancedCapitalAllowance", DataType.DOUBLE),
                MapEntry("allowanceOnSales", DataType.DOUBLE),
                MapEntry(
                    "capitalAllowanceSingleAssetPool",
                    DataType.DOUBLE
                ),
                MapEntry("includedNonTaxableProfits", DataType.DOUBLE),
                MapEntry("structuredBuildingAllowance", DataType.DOUBLE),
                MapEntry(
                    "enhancedStructuredBuildingAllowance",
                    DataType.DOUBLE
                ),
                MapEntry("zeroEmissionsCarAllowance", DataType.DOUBLE),
            )
        ),
        MapEntry("totalAccountingAdjustments", DataType.DOUBLE),
        MapEntry(
            "accountingAdjustments", DataType.STRUCT, children = listOf(
                MapEntry("basisAdjustment", DataType.DOUBLE),
                MapEntry("accountingAdjustment", DataType.DOUBLE),
                MapEntry("averagingAdjustment", DataType.DOUBLE),
            )
        ),
        MapEntry("taxableProfit", DataType.DOUBLE),
        MapEntry("adjustedProfit", DataType.DOUBLE),
        MapEntry("outstandingBusinessIncome", DataType.DOUBLE),
    )

    /**
     * Shared by the adjustments map and the adjustments struct of the summary response, so editing
     * it changes both layouts. Unlike the summary calculation, it lists consolidatedExpenses last
     * in expenses and has no total fields. Its only top-level scalar is the BOOLEAN
     * zeroAdjustments.
     */
    private fun createSelfEmploymentBSAdjustmentsChildren() = listOf(
        MapEntry(
            "income", DataType.STRUCT, children =
            listOf(
                MapEntry("turnover", DataType.DOUBLE),
                MapEntry("other", DataType.DOUBLE),
            )
        ),
        MapEntry(
            "expenses", DataType.STRUCT, children = listOf(
                MapEntry("costOfGoods", DataType.DOUBLE),
                MapEntry("paymentsToSubcontractors", DataType.DOUBLE),
                MapEntry("wagesAndStaffCosts", DataType.DOUBLE),
                MapEntry("carVanTravelExpenses", DataType.DOUBLE),
                MapEntry("premisesRunningCosts", DataType.DOUBLE),
                MapEntry("maintenanceCosts", DataType.DOUBLE),
                MapEntry("adminCosts", DataType.DOUBLE),
                MapEntry("interestOnBankOtherLoans", DataType.DOUBLE),
                MapEntry("financeCharges", DataType.DOUBLE),
                MapEntry("irrecoverableDebts", DataType.DOUBLE),
                MapEntry("professionalFees", DataType.DOUBLE),
                MapEntry("depreciation", DataType.DOUBLE),
                MapEntry("otherExpenses", DataType.DOUBLE),
                MapEntry("advertisingCosts", DataType.DOUBLE),
                MapEntry("businessEntertainmentCosts", DataType.DOUBLE),
                MapEntry("consolidatedExpenses", DataType.DOUBLE),
            )
        ),
        MapEntry(
            "additions", DataType.STRUCT, children = listOf(
                MapEntry("costOfGoodsDisallowable", DataType.DOUBLE),
                MapEntry(
                    "paymentsToSubcontractorsDisallowable",
                    DataType.DOUBLE
                ),
                MapEntry("wagesAndStaffCostsDisallowable", DataType.DOUBLE),
                MapEntry("carVanTravelExpensesDisallowable", DataType.DOUBLE),
                MapEntry("premisesRunningCostsDisallowable", DataType.DOUBLE),
                MapEntry("maintenanceCostsDisallowable", DataType.DOUBLE),
                MapEntry("adminCostsDisallowable", DataType.DOUBLE),
                MapEntry(
                    "interestOnBankOtherLoansDisallowable",
                    DataType.DOUBLE
                ),
                MapEntry("financeChargesDisallowable", DataType.DOUBLE),
                MapEntry("irrecoverableDebtsDisallowable", DataType.DOUBLE),
                MapEntry("professionalFeesDisallowable", DataType.DOUBLE),
                MapEntry("depreciationDisallowable", DataType.DOUBLE),
                MapEntry("otherExpensesDisallowable", DataType.DOUBLE),
                MapEntry("advertisingCostsDisallowable", DataType.DOUBLE),
                MapEntry(
                    "businessEntertainmentCostsDisallowable",
                    DataType.DOUBLE
                ),
            )
        ),
        MapEntry("zeroAdjustments", DataType.BOOLEAN),
    )

    /**
     * Five top-level structs. metadata and inputs are written inline, and inputs.submissionPeriod
     * nests one level deeper. The adjustable and adjusted calculations take separate calls to the
     * same child builder, so their keys differ only by prefix:
     * adjustableSummaryCalculation.netProfit and adjustedSummaryCalculation.netProfit. The
     * adjustments struct takes the adjustment children, which gives keys like
     * adjustments.expenses.costOfGoods.
     */
    private fun createSelfEmploymentBSAdjustableSummaryResponseMap() = createMessageMapping(
        listOf(
            MapEntry(
                name = "metadata",
                dataType = DataType.STRUCT,
                children = listOf(
                    MapEntry(
                        name = "calculationId",
                        dataType = DataType.STRING
                    ),
                    MapEntry(
                        name = "requestedDateTime",
                        dataType = DataType.STRING
                    ),
                    MapEntry(
                        name = "adjustedDateTime",
                        dataType = DataType.STRING
                    ),
                    MapEntry(
                        name = "nino",
                        dataType = DataType.STRING
                    ),
                    MapEntry(
                        name = "taxYear",
                        dataType = DataType.STRING
                    ),
                    MapEntry(
                        name = "summaryStatus",
                        dataType = DataType.STRING
                    )
                )
            ),
            MapEntry(
                name = "inputs",
                dataType = DataType.STRUCT,
                children = listOf(
                    MapEntry(
                        name = "typeOfBusiness",
                        dataType = DataType.STRING
                    ),
                    MapEntry(
                        name = "businessId",
                        dataType = DataType.STRING
                    ),
                    MapEntry(
                        name = "businessName",
                        dataType = DataType.STRING
                    ),
                    MapEntry(
                        name = "accountingPeriodStartDate",
                        dataType = DataType.DATE
                    ),
                    MapEntry(
                        name = "accountingPeriodEndDate",
                        dataType = DataType.DATE
                    ),
                    MapEntry(
                        name = "source",
                        dataType = DataType.STRING
                    ),
                    MapEntry(
                        name = "submissionPeriod",
                        dataType = DataType.STRUCT,
                        children = listOf(
                            MapEntry(
                                name = "submissionId",
                                dataType = DataType.STRING
                            ),
                            MapEntry(
                                name = "startDate",
                                dataType = DataType.DATE
                            ),
                            MapEntry(
                                name = "endDate",
                                dataType = DataType.DATE
                            ),
                            MapEntry(
                                name = "receivedDateTime",
                                dataType = DataType.STRING
                            )
                        )
                    )
                )
            ),
            MapEntry(
                name = "adjustableSummaryCalculation",
                dataType = DataType.STRUCT,
                children = createSelfEmploymentBSSummaryCalculationChildren()
            ),
            MapEntry(
                name = "adjustments",
                dataType = DataType.STRUCT,
                children = createSelfEmploymentBSAdjustmentsChildren()
            ),
            MapEntry(
                name = "adjustedSummaryCalculation",
                dataType = DataType.STRUCT,
                children = createSelfEmploymentBSSummaryCalculationChildren()
            )
        )
    )

    /**
     * Builds the calculation children once and passes them through let, so one list instance
     * serves as the children of both adjustableSummaryCalculation and adjustedSummaryCalculation.
     * addEntries only reads that list, and the two subtrees still get separate keys through their
     * prefixes. The adjustments struct uses the UK adjustment children directly, without the
     * ukProperty level that createUkPropertyBSAdjustmentsMap adds. Here the key is
     * adjustments.income.totalRentsReceived; there it is ukProperty.income.totalRentsReceived.
     */
    private fun createUkPropertyBSAdjustableSummaryResponseMap() = createMessageMapping(
        listOf(
            MapEntry(
                "totalIncome",
                DataType.DOUBLE
            ),
            MapEntry(
                "income",
                DataType.STRUCT,
                children = listOf(
                    MapEntry(
                        "totalRentsReceived",
                        DataType.DOUBLE
                    ),
                    MapEntry(
                        "premiumsOfLeaseGrant",
                        DataType.DOUBLE
                    ),
                    MapEntry(
                        "reversePremiums",
                        DataType.DOUBLE
                    ),
                    MapEntry(
                        "otherPropertyIncome",
                        DataType.DOUBLE
                    ),
                    MapEntry(
                        "rarRentReceived",
                        DataType.DOUBLE
                    )
                )
            ),
            MapEntry(
                "totalExpenses",
                DataType.DOUBLE
            ),
            MapEntry(
                "expenses",
                DataType.STRUCT,
                children = listOf(
                    MapEntry(
                        "consolidatedExpenses",
                        DataType.DOUBLE
                    ),
                    MapEntry(
                        "premisesRunningCosts",
                        DataType.DOUBLE
                    ),
                    MapEntry(
                        "repairsAndMaintenance",
                        DataType.DOUBLE
                    ),
                    MapEntry(
                        "financialCosts",
                        DataType.DOUBLE
                    ),
                    MapEntry(
                        "professionalFees",
                        DataType.DOUBLE
                    ),
                    MapEntry(
                        "costOfServices",
                        DataType.DOUBLE
                    ),
                    MapEntry(
                        "residentialFinancialCost",
                        DataType.DOUBLE
                    ),
                    MapEntry(
                        "broughtFwdResidentialFinancialCost",
                        DataType.DOUBLE
                    ),
                    MapEntry(
                        "other",
                        DataType.DOUBLE
                    ),
                    MapEntry(
                        "travelCosts",
                        DataType.DOUBLE
                    )
                )
            ),
            MapEntry(
                "netProfit",
                DataType.DOUBLE
            ),
            MapEntry(
                "netLoss",
                DataType.DOUBLE
            ),
            MapEntry(
                "totalAdditions",
                DataType.DOUBLE
            ),
            MapEntry(
                "additions",
                DataType.STRUCT,
                children = listOf(
                    MapEntry(
                        "privateUseAdjustment",
                        DataType.DOUBLE
                    ),
                    MapEntry(
                        "balancingCharge",
                        DataType.DOUBLE
                    ),
                    MapEntry(
                        "bpraBalancingCharge",
                        DataType.DOUBLE
                    )
                )
            ),
            MapEntry(
                "totalDeductions",
                DataType.DOUBLE
            ),
            MapEntry(
                "deductions",
                DataType.STRUCT,
                children = listOf(
                    MapEntry(
                        "zeroEmissionGoods",
                        DataType.DOUBLE
                    ),
                    MapEntry(
                        "annualInvestmentAllowance",
                        DataType.DOUBLE
                    ),
                    MapEntry(
                        "costOfReplacingDomesticItems",
                        DataType.DOUBLE
                    ),
                    MapEntry(
                        "businessPremisesRenovationAllowance",
                        DataType.DOUBLE
                    ),
                    MapEntry(
                        "propertyAllowance",
                        DataType.DOUBLE
                    ),
                    MapEntry(
                        "otherCapitalAllowance",
                        DataType.DOUBLE
                    ),
                    MapEntry(
                        "rarReliefClaimed",
                        DataType.DOUBLE
                    ),
                    MapEntry(
                        "electricChargePointAllowance",
                        DataType.DOUBLE
                    ),
                    MapEntry(
                        "structuredBuildingAllowance",
                        DataType.DOUBLE
                    ),
                    MapEntry(
                        "enhancedStructuredBuildingAllowance",
                        DataType.DOUBLE
                    ),
                    MapEntry(
                        "zeroEmissionsCarAllowance",
                        DataType.DOUBLE
                    )
                )
            ),
            MapEntry(
                "taxableProfit",
                DataType.DOUBLE
            ),
            MapEntry(
                "adjustedIncomeTaxLoss",
                DataType.DOUBLE
            )
        ).let { ukPropertySummaryCalculationChildren ->
            listOf(
                MapEntry(
                    name = "metadata",
                    dataType = DataType.STRUCT,
                    children = listOf(
                        MapEntry(
                            name = "calculationId",
                            dataType = DataType.STRING
                        ),
                        MapEntry(
                            name = "requestedDateTime",
                            dataType = DataType.STRING
                        ),
                        MapEntry(
                            name = "adjustedDateTime",
                            dataType = DataType.STRING
                        ),
                        MapEntry(
                            name = "nino",
                            dataType = DataType.STRING
                        ),
                        MapEntry(
                            name = "taxYear",
                            dataType = DataType.STRING
                        ),
                        MapEntry(
                            name = "summaryStatus",
                            dataType = DataType.STRING
                        )
                    )
                ),
                MapEntry(
                    name = "inputs",
                    dataType = DataType.STRUCT,
                    children = listOf(
                        MapEntry(
                            name = "typeOfBusiness",
                            dataType = DataType.STRING
                        ),
                        MapEntry(
                            name = "businessId",
                            dataType = DataType.STRING
                        ),
                        MapEntry(
                            name = "businessName",
                            dataType = DataType.STRING
                        ),
                        MapEntry(
                            name = "accountingPeriodStartDate",
                            dataType = DataType.DATE
                        ),
                        MapEntry(
                            name = "accountingPeriodEndDate",
                            dataType = DataType.DATE
                        ),
                        MapEntry(
                            name = "source",
                            dataType = DataType.STRING
                        ),
                        MapEntry(
                            name = "submissionPeriod",
                            dataType = DataType.STRUCT,
                            children = listOf(
                                MapEntry(
                                    name = "submissionId",
                                    dataType = DataType.STRING
                                ),
                                MapEntry(
                                    name = "startDate",
                                    dataType = DataType.DATE
                                ),
                                MapEntry(
                                    name = "endDate",
                                    dataType = DataType.DATE
                                ),
                                MapEntry(
                                    name = "receivedDateTime",
                                    dataType = DataType.STRING
                                )
                            )
                        )
                    )
                ),
                MapEntry(
                    name = "adjustableSummaryCalculation",
                    dataType = DataType.STRUCT,
                    children = ukPropertySummaryCalculationChildren
                ),
                MapEntry(
                    name = "adjustments",
                    dataType = DataType.STRUCT,
                    children = createUkPropertyBSAdjustmentsChildren()
                ),
                MapEntry(
                    name = "adjustedSummaryCalculation",
                    dataType = DataType.STRUCT,
                    children = ukPropertySummaryCalculationChildren
                )
            )
        }
    )

    /**
     * Wraps the shared children in a ukProperty STRUCT, so every key starts with ukProperty., for
     * example ukProperty.expenses.travelCosts and ukProperty.zeroAdjustments.
     */
    private fun createUkPropertyBSAdjustmentsMap(): MessageMapping {
        return createMessageMapping(
            listOf(
                MapEntry(
                    "ukProperty",
                    DataType.STRUCT,
                    children = createUkPropertyBSAdjustmentsChildren()
                )
            )
        )
    }

    /**
     * Shared by the adjustments map and the adjustable summary response. The income group leaves
     * out rarRentReceived and the expenses group leaves out broughtFwdResidentialFinancialCost.
     * The summary calculation lists both, so the two layouts do not share the same field set.
     */
    private fun createUkPropertyBSAdjustmentsChildren(): List<MapEntry> {
        return listOf(
            MapEntry(
                "income",
                DataType.STRUCT,
                children = listOf(
                    MapEntry(
                        "totalRentsReceived",
                        DataType.DOUBLE
                    ),
                    MapEntry(
                        "premiumsOfLeaseGrant",
                        DataType.DOUBLE
                    ),
                    MapEntry(
                        "reversePremiums",
                        DataType.DOUBLE
                    ),
                    MapEntry(
                        "otherPropertyIncome",
                        DataType.DOUBLE
                    )
                )
            ),
            MapEntry(
                "expenses",
                DataType.STRUCT,
                children = listOf(
                    MapEntry(
                        "consolidatedExpenses",
                        DataType.DOUBLE
                    ),
                    MapEntry(
                        "premisesRunningCosts",
                        DataType.DOUBLE
                    ),
                    MapEntry(
                        "repairsAndMaintenance",
                        DataType.DOUBLE
                    ),
                    MapEntry(
                        "financialCosts",
                        DataType.DOUBLE
                    ),
                    MapEntry(
                        "professionalFees",
                        DataType.DOUBLE
                    ),
                    MapEntry(
                        "costOfServices",
                        DataType.DOUBLE
                    ),
                    MapEntry(
                        "residentialFinancialCost",
                        DataType.DOUBLE
                    ),
                    MapEntry(
                        "other",
                        DataType.DOUBLE
                    ),
                    MapEntry(
                        "travelCosts",
                        DataType.DOUBLE
                    )
                )
            ),
            MapEntry(
                "zeroAdjustments",
                DataType.BOOLEAN
            )
        )
    }

    /**
     * Uses the same wrapping as the UK map but under foreignProperty. The only list is
     * propertyLevelDetail, which gives keys such as
     * foreignProperty.propertyLevelDetail.income.totalRentsReceived.
     */
    private fun createForeignPropertyBSAdjustmentsMap(): MessageMapping {
        return createMessageMapping(
            listOf(
                MapEntry(
                    "foreignProperty",
                    DataType.STRUCT,
                    children = createForeignPropertyBSAdjustmentsChildren()
                )
            )
        )
    }

    /**
     * propertyLevelDetail is a LIST with the element names "propertyId,income,expenses", and its
     * income and expenses STRUCT children are flattened beneath it. zeroAdjustments sits beside
     * the list rather than inside each property.
     */
    private fun createForeignPropertyBSAdjustmentsChildren(): List<MapEntry> {
        return listOf(
            MapEntry(
                "propertyLevelDetail",
                DataType.LIST,
                children = listOf(
                    MapEntry(
                        "propertyId",
                        DataType.STRING
                    ),
                    MapEntry(
                        "income",
                        DataType.STRUCT,
                        children = listOf(
                            MapEntry(
                                "totalRentsReceived",
                                DataType.DOUBLE
                            ),
                            MapEntry(
                                "premiumsOfLeaseGrant",
                                DataType.DOUBLE
                            ),
                            MapEntry(
                                "otherPropertyIncome",
                                DataType.DOUBLE
                            )
                        )
                    ),
                    MapEntry(
                        "expenses",
                        DataType.STRUCT,
                        children = listOf(
                            MapEntry(
                                "premisesRunningCosts",
                                DataType.DOUBLE
                            ),
                            MapEntry(
                                "repairsAndMaintenance",
                                DataType.DOUBLE
                            ),
                            MapEntry(
                                "financialCosts",
                                DataType.DOUBLE
                            ),
                            MapEntry(
                                "professionalFees",
                                DataType.DOUBLE
                            ),
                            MapEntry(
                                "costOfServices",
                                DataType.DOUBLE
                            ),
                            MapEntry(
                                "residentialFinancialCost",
                                DataType.DOUBLE
                            ),
                            MapEntry(
                                "travelCosts",
                                DataType.DOUBLE
                            ),
                            MapEntry(
                                "other",
                                DataType.DOUBLE
                            ),
                            MapEntry(
                                "consolidatedExpenses",
                                DataType.DOUBLE
                            )
                        )
                    )
                )
            ),
            MapEntry(
                "zeroAdjustments",
                DataType.BOOLEAN
            )
        )
    }

    /**
     * Builds three child lists bottom-up, because each level embeds the one below: property
     * details sit inside country details, which sit inside the summary calculation. Keys therefore
     * reach five segments, for example
     * adjustedSummaryCalculation.countryLevelDetail.propertyLevelDetail.income.totalRentsReceived.
     */
    private fun createForeignPropertyBSAdjustableSummaryResponseMap(): MessageMapping {
        // The innermost level. Its deductions leave out electricChargePointAllowance, which both
        // outer levels include, and additions has only two fields.
        val fpPropertyLevelDetailChildren = listOf(
            MapEntry("propertyId", DataType.STRING),
            MapEntry("totalIncome", DataType.DOUBLE),
            MapEntry("income", DataType.STRUCT, children = listOf(
                MapEntry("totalRentsReceived", DataType.DOUBLE),
                MapEntry("premiumsOfLeaseGrant", DataType.DOUBLE),
                MapEntry("otherPropertyIncome", DataType.DOUBLE)
            )),
            MapEntry("totalExpenses", DataType.DOUBLE),
            MapEntry("expenses", DataType.STRUCT, children = listOf(
                MapEntry("consolidatedExpenses", DataType.DOUBLE),
                MapEntry("premisesRunningCosts", DataType.DOUBLE),
                MapEntry("repairsAndMaintenance", DataType.DOUBLE),
                MapEntry("financialCosts", DataType.DOUBLE),
                MapEntry("professionalFees", DataType.DOUBLE),
                MapEntry("costOfServices", DataType.DOUBLE),
                MapEntry("residentialFinancialCost", DataType.DOUBLE),
                MapEntry("broughtFwdResidentialFinancialCost", DataType.DOUBLE),
                MapEntry("other", DataType.DOUBLE),
                MapEntry("travelCosts", DataType.DOUBLE)
            )),
            MapEntry("netProfit", DataType.DOUBLE),
            MapEntry("netLoss", DataType.DOUBLE),
            MapEntry("totalAdditions", DataType.DOUBLE),
            MapEntry("additions", DataType.STRUCT, children = listOf(
                MapEntry("privateUseAdjustment", DataType.DOUBLE),
                MapEntry("balancingCharge", DataType.DOUBLE)
            )),
            MapEntry("totalDeductions", DataType.DOUBLE),
            MapEntry("deductions", DataType.STRUCT, children = listOf(
                MapEntry("annualInvestmentAllowance", DataType.DOUBLE),
                MapEntry("costOfReplacingDomesticItems", DataType.DOUBLE),
                MapEntry("zeroEmissionGoods", DataType.DOUBLE),
                MapEntry("propertyAllowance", DataType.DOUBLE),
                MapEntry("otherCapitalAllowance", DataType.DOUBLE),
                MapEntry("structuredBuildingAllowance", DataType.DOUBLE),
                MapEntry("zeroEmissionsCarAllowance", DataType.DOUBLE)
            )),
            MapEntry("taxableProfit", DataType.DOUBLE),
            MapEntry("adjustedIncomeTaxLoss", DataType.DOUBLE)
        )
        // The country level repeats the summary fields with countryCode first and ends with the
        // property list. That list's element names are the thirteen top-level names of
        // fpPropertyLevelDetailChildren, from propertyId to adjustedIncomeTaxLoss.
        val fpCountryLevelDetailChildren = listOf(
            MapEntry("countryCode", DataType.STRING),
            MapEntry("totalIncome", DataType.DOUBLE),
            MapEntry("income", DataType.STRUCT, children = listOf(
                MapEntry("totalRentsReceived", DataType.DOUBLE),
                MapEntry("premiumsOfLeaseGrant", DataType.DOUBLE),
                MapEntry("otherPropertyIncome", DataType.DOUBLE)
            )),
            MapEntry("totalExpenses", DataType.DOUBLE),
            MapEntry("expenses", DataType.STRUCT, children = listOf(
                MapEntry("consolidatedExpenses", DataType.DOUBLE),
                MapEntry("premisesRunningCosts", DataType.DOUBLE),
                MapEntry("repairsAndMaintenance", DataType.DOUBLE),
                MapEntry("financialCosts", DataType.DOUBLE),
                MapEntry("professionalFees", DataType.DOUBLE),
                MapEntry("costOfServices", DataType.DOUBLE),
                MapEntry("residentialFinancialCost", DataType.DOUBLE),
                MapEntry("broughtFwdResidentialFinancialCost", DataType.DOUBLE),
                MapEntry("other", DataType.DOUBLE),
                MapEntry("travelCosts", DataType.DOUBLE)
            )),
            MapEntry("netProfit", DataType.DOUBLE),
            MapEntry("netLoss", DataType.DOUBLE),
            MapEntry("totalAdditions", DataType.DOUBLE),
            MapEntry("additions", DataType.STRUCT, children = listOf(
                MapEntry("privateUseAdjustment", DataType.DOUBLE),
                MapEntry("balancingCharge", DataType.DOUBLE)
            )),
            MapEntry("totalDeductions", DataType.DOUBLE),
            MapEntry("deductions", DataType.STRUCT, children = listOf(
                MapEntry("annualInvestmentAllowance", DataType.DOUBLE),
                MapEntry("costOfReplacingDomesticItems", DataType.DOUBLE),
                MapEntry("zeroEmissionGoods", DataType.DOUBLE),
                MapEntry("propertyAllowance", DataType.DOUBLE),
                MapEntry("otherCapitalAllowance", DataType.DOUBLE),
                MapEntry("electricChargePointAllowance", DataType.DOUBLE),
                MapEntry("structuredBuildingAllowance", DataType.DOUBLE),
                MapEntry("zeroEmissionsCarAllowance", DataType.DOUBLE)
            )),
            MapEntry("taxableProfit", DataType.DOUBLE),
            MapEntry("adjustedIncomeTaxLoss", DataType.DOUBLE),
            MapEntry("propertyLevelDetail", DataType.LIST, children = fpPropertyLevelDetailChildren)
        )
        // Shared by both the adjustable and the adjusted summary calculation
        val fpSummaryCalculationChildren = listOf(
            MapEntry("totalIncome", DataType.DOUBLE),
            MapEntry("income", DataType.STRUCT, children = listOf(
                MapEntry("totalRentsReceived", DataType.DOUBLE),
                MapEntry("premiumsOfLeaseGrant", DataType.DOUBLE),
                MapEntry("otherPropertyIncome", DataType.DOUBLE)
            )),
            MapEntry("totalExpenses", DataType.DOUBLE),
            MapEntry("expenses", DataType.STRUCT, children = listOf(
                MapEntry("consolidatedExpenses", DataType.DOUBLE),
                MapEntry("premisesRunningCosts", DataType.DOUBLE),
                MapEntry("repairsAndMaintenance", DataType.DOUBLE),
                MapEntry("financialCosts", DataType.DOUBLE),
                MapEntry("professionalFees", DataType.DOUBLE),
                MapEntry("costOfServices", DataType.DOUBLE),
                MapEntry("residentialFinancialCost", DataType.DOUBLE),
                MapEntry("broughtFwdResidentialFinancialCost", DataType.DOUBLE),
                MapEntry("other", DataType.DOUBLE),
                MapEntry("travelCosts", DataType.DOUBLE)
            )),
            MapEntry("netProfit", DataType.DOUBLE),
            MapEntry("netLoss", DataType.DOUBLE),
            MapEntry("totalAdditions", DataType.DOUBLE),
            MapEntry("additions", DataType.STRUCT, children = listOf(
                MapEntry("privateUseAdjustment", DataType.DOUBLE),
                MapEntry("balancingCharge", DataType.DOUBLE)
            )),
            MapEntry("totalDeductions", DataType.DOUBLE),
            MapEntry("deductions", DataType.STRUCT, children = listOf(
                MapEntry("annualInvestmentAllowance", DataType.DOUBLE),
                MapEntry("costOfReplacingDomesticItems", DataType.DOUBLE),
                MapEntry("zeroEmissionGoods", DataType.DOUBLE),
                MapEntry("propertyAllowance", DataType.DOUBLE),
                MapEntry("otherCapitalAllowance", DataType.DOUBLE),
                MapEntry("electricChargePointAllowance", DataType.DOUBLE),
                MapEntry("structuredBuildingAllowance", DataType.DOUBLE),
                MapEntry("zeroEmissionsCarAllowance", DataType.DOUBLE)
            )),
            MapEntry("taxableProfit", DataType.DOUBLE),
            MapEntry("adjustedIncomeTaxLoss", DataType.DOUBLE),
            MapEntry("countryLevelDetail", DataType.LIST, children = fpCountryLevelDetailChildren)
        )
        // adjustments takes the foreign adjustment children directly, without the foreignProperty
        // level of createForeignPropertyBSAdjustmentsMap, so its keys read like
        // adjustments.propertyLevelDetail.propertyId. metadata and inputs match the
        // self-employment and UK response layouts field for field.
        val fields = listOf(
            MapEntry("metadata", DataType.STRUCT, children = listOf(
                MapEntry("calculationId", DataType.STRING),
                MapEntry("requestedDateTime", DataType.STRING),
                MapEntry("adjustedDateTime", DataType.STRING),
                MapEntry("nino", DataType.STRING),
                MapEntry("taxYear", DataType.STRING),
                MapEntry("summaryStatus", DataType.STRING)
            )),
            MapEntry("inputs", DataType.STRUCT, children = listOf(
                MapEntry("typeOfBusiness", DataType.STRING),
                MapEntry("businessId", DataType.STRING),
                MapEntry("businessName", DataType.STRING),
                MapEntry("accountingPeriodStartDate", DataType.DATE),
                MapEntry("accountingPeriodEndDate", DataType.DATE),
                MapEntry("source", DataType.STRING),
                MapEntry("submissionPeriod", DataType.STRUCT, children = listOf(
                    MapEntry("submissionId", DataType.STRING),
                    MapEntry("startDate", DataType.DATE),
                    MapEntry("endDate", DataType.DATE),
                    MapEntry("receivedDateTime", DataType.STRING)
                ))
            )),
            MapEntry("adjustableSummaryCalculation", DataType.STRUCT,
                children = fpSummaryCalculationChildren),
            MapEntry("adjustments", DataType.STRUCT, children = createForeignPropertyBSAdjustmentsChildren()),
            MapEntry("adjustedSummaryCalculation", DataType.STRUCT,
                children = fpSummaryCalculationChildren)
        )
        return createMessageMapping(fields)
    }

    // ============ Period Map ============
    /**
     * UK Property Period Map
     */
    private fun createUkPropertyPeriodMap(): MessageMapping {
        // The two date entries carry aliases: the keys are fromDate and toDate, with the aliases
        // periodStartDate and periodEndDate. rentARoom appears under both income and expenses, and
        // the parent paths keep the two apart: ukProperty.income.rentARoom.rentsReceived and
        // ukProperty.expenses.rentARoom.amountClaimed.
        return createMessageMapping(listOf(
            MapEntry("fromDate,periodStartDate", DataType.DATE),
            MapEntry("toDate,periodEndDate", DataType.DATE),
            MapEntry("ukProperty", DataType.STRUCT, isMandatory = true, children = listOf(
                MapEntry("income", DataType.STRUCT, children = listOf(
                    // Define each child explicitly
                    MapEntry("premiumsOfLeaseGrant", DataType.DOUBLE),
                    MapEntry("reversePremiums", DataType.DOUBLE),
                    MapEntry("periodAmount", DataType.DOUBLE),
                    MapEntry("taxDeducted", DataType.DOUBLE),
                    MapEntry("otherIncome", DataType.DOUBLE),
                    // Nested Struct: rentARoom
                    MapEntry("rentARoom", DataType.STRUCT, children = listOf(
                        MapEntry("rentsReceived", DataType.DOUBLE)
                    ))
                )),
                MapEntry("expenses", DataType.STRUCT, children = listOf(
                    // Define each child explicitly
                    MapEntry("premisesRunningCosts", DataType.DOUBLE),
                    MapEntry("repairsAndMaintenance", DataType.DOUBLE),
                    MapEntry("financialCosts", DataType.DOUBLE),
                    MapEntry("professionalFees", DataType.DOUBLE),
                    MapEntry("costOfServices", DataType.DOUBLE),
                    MapEntry("other", DataType.DOUBLE),
                    MapEntry("residentialFinancialCost", DataType.DOUBLE),
                    MapEntry("travelCosts", DataType.DOUBLE),
                    MapEntry("residentialFinancialCostsCarriedForward", DataType.DOUBLE),
                    // Nested Struct: rentARoom
                    MapEntry("rentARoom", DataType.STRUCT, children = listOf(
                        MapEntry("amountClaimed", DataType.DOUBLE)
                    )),
                    MapEntry("consolidatedExpenses", DataType.DOUBLE)
                ))
            ))
        ))
    }

    /**
     * UK Property Allowances and Adjustments Map
     */
    private fun createUkPropertyAllowAndAdjustMap(): MessageMapping {
        // The propertyIncomeAllowance bounds are inclusive at both ends, so 0.0 and 1000.0 pass
        // while 1000.01 falls outside. The structuredBuildingAllowance and
        // enhancedStructuredBuildingAllowance entries carry identical children, so a change to one
        // usually belongs in both. Only the businessPremisesRenovationAllowanceBalancingCharges
        // entry sets a display_name ("BPRA Balancing Charges"). nonResidentLandlord and jointlyLet
        // are mandatory even though their enclosing adjustments and rentARoom structs are not.
        // submittedOn is typed STRING rather than DATE, unlike the DATE fields in this object.
        return createMessageMapping(listOf(
            MapEntry("submittedOn", DataType.STRING, isMandatory = true),
            MapEntry("ukProperty", DataType.STRUCT, isMandatory = true, children = listOf(
                MapEntry("adjustments", DataType.STRUCT, children = listOf(
                    MapEntry("balancingCharge", DataType.DOUBLE),
                    MapEntry("privateUseAdjustment", DataType.DOUBLE),
                    MapEntry("businessPremisesRenovationAllowanceBalancingCharges", DataType.DOUBLE, display_name = "BPRA Balancing Charges"),
                    MapEntry("nonResidentLandlord", DataType.BOOLEAN, isMandatory = true),
                    MapEntry("rentARoom", DataType.STRUCT, children = listOf(
                        MapEntry("jointlyLet", DataType.BOOLEAN, isMandatory = true)
                    ))
                )),
                MapEntry("allowances", DataType.STRUCT, children = listOf(
                    MapEntry("annualInvestmentAllowance", DataType.DOUBLE),
                    MapEntry("businessPremisesRenovationAllowance", DataType.DOUBLE),
                    MapEntry("otherCapitalAllowance", DataType.DOUBLE),
                    MapEntry("costOfReplacingDomesticItems", DataType.DOUBLE),
                    // Bounds are (value, inclusive) pairs
                    MapEntry("propertyIncomeAllowance", DataType.DOUBLE, minLimit = Pair(0.0, true), maxLimit = Pair(1000.0, true)),
                    MapEntry("zeroEmissionsCarAllowance", DataType.DOUBLE),
                    MapEntry("structuredBuildingAllowance", DataType.LIST, children = listOf(
                        MapEntry("amount", DataType.DOUBLE, isMandatory = true),
                        MapEntry("firstYear", DataType.STRUCT, children = listOf(
                            MapEntry("qualifyingDate", DataType.DATE, isMandatory = true),
                            MapEntry("qualifyingAmountExpenditure", DataType.DOUBLE, isMandatory = true)
                        )),
                        MapEntry("building", DataType.STRUCT, isMandatory = true, children = listOf(
                            MapEntry("name", DataType.STRING),
                            MapEntry("number", DataType.STRING),
                            MapEntry("postcode", DataType.STRING, isMandatory = true)
                        ))
                    )),
                    MapEntry("enhancedStructuredBuildingAllowance", DataType.LIST, children = listOf(
                        MapEntry("amount", DataType.DOUBLE, isMandatory = true),
                        MapEntry("firstYear", DataType.STRUCT, children = listOf(
                            MapEntry("qualifyingDate", DataType.DATE, isMandatory = true),
                            MapEntry("qualifyingAmountExpenditure", DataType.DOUBLE, isMandatory = true)
                        )),
                        MapEntry("building", DataType.STRUCT, isMandatory = true, children = listOf(
                            MapEntry("name", DataType.STRING),
                            MapEntry("number", DataType.STRING),
                            MapEntry("postcode", DataType.STRING, isMandatory = true)
                        ))
                    ))
                ))
            ))
        ))
    }

    // ============ Foreign Property ============
    /**
     * Foreign Property Allowances and Adjustments Map
     */
    private fun createForeignPropertyAllowAndAdjustMap(): MessageMapping {
        // foreignProperty is a mandatory LIST with the element names
        // "propertyId,adjustments,allowances". Inside it, the structuredBuildingAllowance list
        // nests a second LIST, which gives keys such as
        // foreignProperty.allowances.structuredBuildingAllowance.building.postcode.
        // propertyIncomeAllowance carries the bounds 0.0 and 1000.0, each flagged true.
        return createMessageMapping(listOf(
            MapEntry("submittedOn", DataType.STRING, isMandatory = true),
            MapEntry("foreignProperty", DataType.LIST, isMandatory = true, children = listOf(
                MapEntry("propertyId", DataType.STRING),
                MapEntry("adjustments", DataType.STRUCT, children = listOf(
                    MapEntry("privateUseAdjustment", DataType.DOUBLE),
                    MapEntry("balancingCharge", DataType.DOUBLE)
                )),
                MapEntry("allowances", DataType.STRUCT, children = listOf(
                    MapEntry("annualInvestmentAllowance", DataType.DOUBLE),
                    MapEntry("costOfReplacingDomesticItems", DataType.DOUBLE),
                    MapEntry("otherCapitalAllowance", DataType.DOUBLE),
                    MapEntry("zeroEmissionsCarAllowance", DataType.DOUBLE),
                    // Bounds are (value, inclusive) pairs
                    MapEntry("propertyIncomeAllowance", DataType.DOUBLE, minLimit = Pair(0.0, true), maxLimit = Pair(1000.0, true)),
                    MapEntry("structuredBuildingAllowance", DataType.LIST, children = listOf(
                        MapEntry("amount", DataType.DOUBLE, isMandatory = true),
                        MapEntry("firstYear", DataType.STRUCT, children = listOf(
                            MapEntry("qualifyingDate", DataType.DATE, isMandatory = true),
                            MapEntry("qualifyingAmountExpenditure", DataType.DOUBLE, isMandatory = true)
                        )),
                        MapEntry("building", DataType.STRUCT, isMandatory = true, children = listOf(
                            MapEntry("name", DataType.STRING),
                            MapEntry("number", DataType.STRING),
                            MapEntry("postcode", DataType.STRING, isMandatory = true)
                        ))
                    ))
                ))
            ))
        ))
    }

    /**
     * List of Businesses Map
     */
    private fun createListOfBusinessesMap(): MessageMapping {
        // The LIST gets the element names "typeOfBusiness,businessId,tradingName". Its first two
        // children are mandatory, and tradingName takes the default.
        return createMessageMapping(listOf(
            MapEntry("listOfBusinesses", DataType.LIST, isMandatory = true, children = listOf(
                MapEntry("typeOfBusiness", DataType.STRING, isMandatory = true),
                MapEntry("businessId", DataType.STRING, isMandatory = true),
                MapEntry("tradingName", DataType.STRING)
            ))
        ))
    }

    /**
     * Foreign Property Details Map
     */
    private fun createForeignPropertyDetailsMap(): MessageMapping {
        // A single mandatory LIST. endDate is its only DATE, and submittedOn is a STRING here, as
        // in the other layouts.
        return createMessageMapping(listOf(
            MapEntry("foreignPropertyDetails", DataType.LIST, isMandatory = true, children = listOf(
                MapEntry("submittedOn", DataType.STRING),
                MapEntry("propertyId", DataType.STRING),
                MapEntry("propertyName", DataType.STRING),
                MapEntry("countryCode", DataType.STRING),
                MapEntry("endDate", DataType.DATE),
                MapEntry("endReason", DataType.STRING)
            ))
        ))
    }

    /**
     * Combines aliased top-level dates with a mandatory foreignProperty LIST whose element names
     * are "propertyId,income,expenses". income.rentIncome is a STRUCT with one field, so
     * rentAmount lives at foreignProperty.income.rentIncome.rentAmount. foreignTaxCreditRelief is
     * the only BOOLEAN in the layout.
     */
    private fun createForeignPropertyPeriodMap(): MessageMapping {
        val entries = listOf(
            // Top-level fields with aliases where applicable
            MapEntry("submittedOn", DataType.STRING),
            MapEntry("fromDate,periodStartDate", DataType.DATE),
            MapEntry("toDate,periodEndDate", DataType.DATE),

            MapEntry(
                "foreignProperty", DataType.LIST, isMandatory = true, children = listOf(
                    MapEntry("propertyId", DataType.STRING),

                    // Income group
                    MapEntry("income", DataType.STRUCT, children = listOf(
                        MapEntry("rentIncome", DataType.STRUCT, children = listOf(
                            MapEntry("rentAmount", DataType.DOUBLE)
                        )),
                        MapEntry("foreignTaxCreditRelief", DataType.BOOLEAN),
                        MapEntry("premiumsOfLeaseGrant", DataType.DOUBLE),
                        MapEntry("otherPropertyIncome", DataType.DOUBLE),
                        MapEntry("foreignTaxPaidOrDeducted", DataType.DOUBLE),
                        MapEntry("specialWithholdingTaxOrUkTaxPaid", DataType.DOUBLE)
                    )),

                    // Expenses group
                    MapEntry("expenses", DataType.STRUCT, children = listOf(
                        MapEntry("premisesRunningCosts", DataType.DOUBLE),
                        MapEntry("repairsAndMaintenance", DataType.DOUBLE),
                        MapEntry("financialCosts", DataType.DOUBLE),
                        MapEntry("professionalFees", DataType.DOUBLE),
                        MapEntry("travelCosts", DataType.DOUBLE),
                        MapEntry("costOfServices", DataType.DOUBLE),
                        MapEntry("other", DataType.DOUBLE),
                        MapEntry("residentialFinancialCost", DataType.DOUBLE),
                        MapEntry("broughtFwdResidentialFinancialCost", DataType.DOUBLE),
                        MapEntry("consolidatedExpenses", DataType.DOUBLE)
                    ))
                )
            )
        )
        return createMessageMapping(entries)
    }
    
    // Helper to create mapping from entries
    private fun createMessageMapping(entries: List<MapEntry>): MessageMapping {
        // Starts from an empty mapping each time. Entries are written depth-first, each parent
        // before its children.
        val msgMap = MessageMapping()
        // The empty prefix makes top-level names their own keys, and addEntries inserts the dot
        // each time it descends.
        addEntries(entries, "", msgMap)
        return msgMap
    }

    /**
     * Walks the MapEntry tree and writes one ValueMap per node, keyed by its dot-joined path. For
     * example, the entry ukProperty with child income and grandchild premiumsOfLeaseGrant produces
     * the keys ukProperty, ukProperty.income and ukProperty.income.premiumsOfLeaseGrant. Recursion
     * depth follows the nesting of the literals, which goes deepest, five levels, in the foreign
     * property summary.
     */
    private fun addEntries(entries: List<MapEntry>, prefix: String, msgMap: MessageMapping) {
        for (e in entries) {
            // Extract alternative names (everything before the first comma is the primary key)
            val altName = e.name.substringBefore(',')
            // Everything after the first comma, split on each comma and trimmed: "a,b, c" gives
            // ["b","c"], and a name with no comma gives an empty list. The part before the first
            // comma is not trimmed, so a space there would end up in the key.
            val primaryName = e.name.split(",").drop(1).map { it.trim() }

            // Only the segment before the comma goes into the path, so aliases never appear in
            // keys. Children are always filed under the parent's first segment, for example
            // fromDate rather than periodStartDate.
            val key = if (prefix.isEmpty()) {
                altName
            } else {
                "$prefix.$altName"
            }
            // Lists get their own branch because their ValueMap also records the child names. This
            // branch passes no min_val or max_val, so bounds written on a LIST entry do not reach
            // its ValueMap.
            if (e.dataType == DataType.LIST) {
                // Build tagList by stripping aliases from children
                val tagChildren = e.children.map { it.name.substringBefore(',') }.joinToString(",")
                // element_names holds only the direct children, joined with commas and stripped of
                // aliases. For businessSources that is
                // "businessId,typeOfBusiness,taxYear,accountingPeriod,summaries", without the
                // grandchildren under summaries.
                val vm = ValueMap(
                    name = altName,
                    display_name = e.display_name ?: "",
                    map_type = MapType.LABEL,
                    data_type = e.dataType,
                    element_names = tagChildren,
                    mandatory = e.isMandatory,
                    valid_pattern = e.pattern,
                    aliases = primaryName
                )
                msgMap.setField(key, vm)
                // Children are still flattened as keys of their own under the list's path, so an
                // element's fields are reachable both through element_names and by full key.
                addEntries(e.children, key, msgMap)
                // continue stops the general branch below from writing a second ValueMap for the
                // same key.
                continue
            }
            // Handles STRUCT, SECTION_HEADING and scalar entries. A missing display_name becomes
            // an empty string. Each bound pair becomes a ValueLimit, with the value as the first
            // argument and the flag as the second.
            val vm = ValueMap(
                name = altName,
                display_name = e.display_name ?: "",
                map_type = MapType.LABEL,
                data_type = e.dataType,
                mandatory = e.isMandatory,
                valid_pattern = e.pattern,
                min_val = e.minLimit?.let { ValueLimit(it.first.toDouble(), it.second) },
                max_val = e.maxLimit?.let { ValueLimit(it.first.toDouble(), it.second) },
                aliases = primaryName
            )
            msgMap.setField(key, vm)
            // Leaves stop here, and so does a STRUCT with no children, after writing its own key.
            if (e.children.isNotEmpty()) {
                addEntries(e.children, key, msgMap)
            }
        }
    }

    /**
     * Loads a layout from a classpath YAML schema instead of MapEntry literals. yamlPath is split
     * on dots, and each segment must name a nested map. A missing segment stops with
     * error("<segment> not found"), and a missing resource with IllegalStateException. The entries
     * of the map reached become the top-level keys.
     */
    private fun getMap(resourceFile: String, yamlPath: String): MessageMapping {
        val msgMap = MessageMapping()

        // use closes the stream after parsing, whether or not the navigation throws. The lambda
        // ends with the Unit result of addMap, which is not null, so the elvis branch runs only
        // when getResourceAsStream returns null.
        javaClass.classLoader.getResourceAsStream(resourceFile)?.use { inputStream ->
            val pathList = yamlPath.split(".")

            // Navigate to the start node
            var yamlNode: YamlNode = Yaml.default.parseToYamlNode(inputStream)
            // The document root and each node reached must be YAML maps, because of the cast. The
            // typed get returns null for a missing key, and that null ends the walk through error.
            for (pathEl in pathList) {
                yamlNode = (yamlNode as YamlMap).get<YamlMap>(pathEl) ?: error("${pathEl} not found")
            }

            // recursively add maps...
            addMap("", yamlNode as YamlMap, listOf(), msgMap)

        } ?: throw IllegalStateException("Resource file '$resourceFile' not found")

        // Returned empty only if the chosen map has no entries other than links.
        return msgMap
    }

    /**
     * Adds YAML map data to a message mapping recursively. For as many map entries that have keys
     * that are not "links" do:
     *
     * 1. Create a key variable that holds the prefix and the entry key name.
     * 2. Create a value class (vc) variable that holds the entry value "type" data.
     * 3. Create a pattern variable that holds the entry "pattern" data or an empty string.
     * 4. Create a required list variable that holds the entry "required" names or an empty list.
     * 5. Create a required variable that is true if requiredItems contains the entry key name.
     * 6. Create a datatype variable and populate based on vc being "number", "object",
     * "string" or "array"; any other type throws an exception.
     * 7. If datatype is a list and the entry has an "items" map do:
     * 8. Get the items "type" and assign it to atom; if atom is not "object" throw an exception.
     * 9. Create a name list variable.
     * 10. If the items have a "properties" map do:
     * 11. For the property entries with keys that are not "links" add the key name to the name list.
     * 12. Call addMap passing the prefix including the key, the properties map, the "required"
     * names under "items" (or an empty list) and the msgMapping.
     * 13. end
     * 14. Create a ValueMap passing in the key name as the name, the field datatype, the joined
     * name list, whether the item is required and the pattern, and set it as field key.
     * 15. Otherwise, if datatype is not a list, create the ValueMap without list values and set it
     * as field key.
     * 16. If datatype is a struct then call addMap with the prefix including the key, the
     * "properties" map and the required list.
     * 17. end
     *
     * @param prefix          Prefix to the field keys
     * @param yamlMap         Map of YAML items
     * @param requiredItems   Which items are required
     * @param msgMapping      Message mapping to update
     */
    fun addMap(prefix: String, yamlMap: YamlMap, requiredItems: List<String>, msgMapping: MessageMapping) {
        // Prefixes here already end with a dot, unlike addEntries, which adds the dot per level.
        // The top call therefore passes "" and nested calls pass "parent.". A key named links is
        // skipped at every level, including inside item properties.
        yamlMap.entries.filterKeys { it.content != "links" }.forEach { (k, y) ->
            val key = "$prefix${k.content}"
            // Each lookup scans the entry's own map for one key and takes the first match. A
            // missing type gives null, which the when below rejects with an exception naming the
            // field.
            val vc = y.yamlMap.entries.filter { it.key.content == "type" }.values.firstOrNull()?.yamlScalar?.content
            // A missing pattern becomes an empty string, the same as the MapEntry default.
            val pattern = y.yamlMap.entries.filter { it.key.content == "pattern" }.values.firstOrNull()?.yamlScalar?.content ?: ""
            // This entry's own required names apply to its STRUCT properties, not to the entry
            // itself. Whether the entry is required comes from requiredItems, which the caller
            // passes down.
            val requiredList = y.yamlMap.entries.filter { it.key.content == "required" }.values.firstOrNull()
                ?.yamlList?.items?.map { it.yamlScalar.content } ?: emptyList()
            // Top-level fields are never required, because getMap starts the recursion with an
            // empty list.
            val required = requiredItems.contains(k.content)
            // The DATE test is a case-sensitive suffix check. A string property named startDate or
            // endDate becomes DATE, while one named date or receivedDateTime stays STRING.
            val dt = when (vc) {
                "number" -> DataType.DOUBLE
                "object" -> DataType.STRUCT
                "string" -> if (k.content.endsWith("Date")) DataType.DATE else DataType.STRING
                "array" -> DataType.LIST
                else -> throw Exception("Unknown type for ${k.content}: $vc")
            }
            if (dt == DataType.LIST) {
                // An array without items writes no field at all, not even its own key, because
                // both list setField calls sit inside this check.
                val lc = y.yamlMap.entries.filter { it.key.content == "items" }.values.firstOrNull()
                if (lc != null) {
                    val atom = lc.yamlMap.entries.filter { it.key.content == "type" }.values.firstOrNull()?.yamlScalar?.content
                    if (atom != "object") {
                        throw Exception("Unsupported list type for ${k.content}: $atom")
                    }
                    // Collects the item property names for the element names. If items has no
                    // properties, the list stays empty and the list field is still written, with
                    // an empty name string.
                    val name = mutableListOf<String>()
                    val map1 = lc.yamlMap.entries.filter { it.key.content == "properties" }.values.firstOrNull()
                    if (map1 != null) {
                        map1.yamlMap.entries.filterKeys { it.content != "links" }.forEach { (l, _) ->
                            name.add(l.content)
                        }
                        // Children sit one level down under "prefix.key.", so prefix "a." and key
                        // "b" give "a.b.c" for child "c". They use the "required" list under
                        // "items". Child fields are set before the list's own field.
                        val itemsRequired = lc.yamlMap.entries.filter { it.key.content == "required" }.values.firstOrNull()
                            ?.yamlList?.items?.map { it.yamlScalar.content } ?: emptyList()
                        addMap("${prefix}${k.content}.", map1.yamlMap, itemsRequired, msgMapping)
                    }
                    val valueMap = ValueMap(k.content, "", MapType.LABEL, dt, name.joinToString(","), "", "", required, pattern)
                    msgMapping.setField(key, valueMap)
                }
            } else {
                // Scalars and structs both land here, with an empty element-name string and no
                // bounds.
                val valueMap = ValueMap(k.content, "", MapType.LABEL, dt, "", "", "", required, pattern)
                msgMapping.setField(key, valueMap)
            }
            // Runs for structs after their own key is set, which is the reverse of the list order.
            // A STRUCT without properties keeps only its own key. For example, prefix "" and key
            // address with property line1 write address first, then address.line1.
            if (dt == DataType.STRUCT) {
                val map = y.yamlMap.entries.filter { it.key.content == "properties" }.values.firstOrNull()
                if (map != null) {
                    addMap(prefix + "${k.content}.", map.yamlMap, requiredList, msgMapping)
                }
            }
        }
    }

    /**
     * Returns the layout name whose getMatchCount against the given field names is highest. The
     * strict greater-than keeps the first layout in insertion order on a tie: if InternalData and
     * SelfEmploymentPeriod both score 2, the result is InternalData. If no layout scores above
     * zero the result is the empty string, so callers must check for it rather than expect a name.
     */
    fun findBestDataStructMatch(fields: Set<String>): String {
        var result: String = ""
        var maxMatchCount = 0

        for ((name, vm) in valueMapping) {
            val mc = vm.getMatchCount(fields)
            if ( mc > maxMatchCount ) {
                result = name
                maxMatchCount = mc
            }
        }
        return result
    }

    /**
     * Resolves a dotted key whose first segment names a message.
     * "UkPropertyPeriod.ukProperty.income" splits into "UkPropertyPeriod" and "ukProperty.income",
     * while a key with no dot keeps the whole string as the name. Returns null when no registered
     * name lenient-matches.
     */
    fun createTopLevelDataStruct(key: String): DataStruct? {
        val pathList = key.split(".", limit = 2)
        val k = pathList[0]
        // Takes the first registered name that lenientMatches accepts, in insertion order, so if
        // two names match, the earlier registration wins. The whole original key, dots included,
        // goes on to createDataStructFromKey.
        val mapping = valueMapping.entries.firstOrNull { (name, _) -> k.lenientMatches(name) }?.value
        if (mapping != null) {
            return createDataStructFromKey(key, mapping)
        }
        return null
    }

    /**
     * Builds a DataStruct whose MessageData starts with each chosen field mapped to null. With a
     * path after the message name it narrows to that subtree; without one it keeps the whole
     * layout.
     */
    private fun createDataStructFromKey(mapKey: String, msgMapping: MessageMapping) : DataStruct {
        // This is a flat map
        val dataFields = mutableMapOf<ValueMap, IDataValueType?>()
        // Everything after the first dot, or empty when the key has none, so "VatReturnDS" alone
        // selects the whole layout.
        val pathName = mapKey.substringAfter('.', "")

        if ( pathName.isNotEmpty() ) {
            // Keeps only the keys under the path and strips the path from them: with pathName
            // "ukProperty.income", "ukProperty.income.rentARoom.rentsReceived" becomes
            // "rentARoom.rentsReceived". The match is case-sensitive. The path's own key,
            // "ukProperty.income", is dropped because it lacks the trailing dot.
            val childMM =
                msgMapping.mMap.filterKeys { it.startsWith("$pathName.") }.mapKeys { (n, _) -> n.removePrefix("$pathName.") }.toMutableMap()
            // Only direct children become fields. In the example above, premiumsOfLeaseGrant and
            // rentARoom are fields, while rentARoom.rentsReceived stays only in the child mapping.
            childMM.forEach { (name, vm) ->
                if (!name.contains('.')) {
                    dataFields[vm] = null
                }
            }

            // The struct is named after the last segment, income in the example. Its child mapping
            // uses the stripped keys, so those paths are relative to the struct.
            val structName = mapKey.substringAfterLast('.')
            return DataStruct(structName, MessageMapping(childMM), MessageData(dataFields))

        } else {
            // This is the whole-layout case: a key becomes a field unless its parent path is
            // recorded as a STRUCT or LIST. Top-level keys get the parent path "", and no MapEntry
            // layout here has an empty name, so no container sits under that key and they are
            // kept.
            msgMapping.mMap.forEach { (n, vm) ->
                if ( pathName.isEmpty() || n.startsWith(pathName) ) {
                    val parentPath = n.substringBeforeLast('.', "")
                    // The parent path is first compared with pathName, which is empty on this
                    // branch. In UkPropertyPeriod, fromDate, toDate and ukProperty are kept.
                    // ukProperty.income is kept only if lenientMatches accepts "ukProperty"
                    // against the empty string; otherwise it is dropped because ukProperty is a
                    // STRUCT. In VatReturnDS all nine keys are top-level, so all become fields.
                    val hasParentContainer = if ( parentPath.lenientMatches(pathName) ) {
                        false
                    } else {
                        val parentType = msgMapping.mMap[parentPath]?.data_type
                        parentType == DataType.STRUCT || parentType == DataType.LIST
                    }
                    if ( !hasParentContainer ) {
                        dataFields[vm] = null
                    }
                }
            }
            // Unlike the path case, the struct keeps the full layout and takes the original key as
            // its name.
            return DataStruct(mapKey, msgMapping, MessageData(dataFields))
        }
    }

    /**
     * Accepts either a message name or dotted key, or a bare struct name. Unlike
     * createTopLevelDataStruct, it throws a plain Exception instead of returning null when nothing
     * is found.
     */
    fun createDataStruct(typeName: String): DataStruct {
        // try a top level value mapping first
        val struct = createTopLevelDataStruct(typeName)
        if (struct != null)
            return struct

        // not a top level value mapping so must be a struct, assume last part
        for (mm in valueMapping.values) {
            // Only STRUCT keys are searched here, so LIST keys such as businessSources or
            // propertyLevelDetail are never chosen by this fallback.
            val destination = mm.mMap.filter { it.value.data_type == DataType.STRUCT }
            for (key in destination.keys) {
                // A lower-cased suffix test on the full key, not a whole-segment match: "income"
                // matches ukProperty.income but also periodIncome, and "Expenses" matches
                // periodDisallowableExpenses as well as periodExpenses. The first hit is returned,
                // taken in valueMapping insertion order and then in the layout's own key order.
                if (key.lowercase().endsWith(typeName.lowercase())) {
                    val dataFields = mutableMapOf<ValueMap, IDataValueType?>()
                    val structPrefix = key
                    // Keeps the full keys under the struct instead of stripping them as
                    // createDataStructFromKey does, so the mapping holds paths like
                    // periodIncome.turnover. The trailing dot leaves out the struct's own key.
                    val fullMM = mm.mMap.filterKeys { k -> k.startsWith("$structPrefix.")  }.toMutableMap()

                    // Depth is judged on the stripped path, so periodIncome.turnover counts as a
                    // direct child, while deeper keys stay only in the mapping.
                    fullMM.forEach { (k, v) ->
                        val childPath = k.removePrefix("$structPrefix.")
                        if (!childPath.contains('.')) { // direct child only
                            dataFields[v] = null
                        }
                    }

                    // The struct is named by typeName exactly as passed in, with the caller's
                    // casing, not by the matched key.
                    return DataStruct(typeName, MessageMapping(fullMM), MessageData(dataFields))
                }
            }
        }
        // Reached only when no registered name lenient-matches and no STRUCT key in any layout
        // ends with typeName, ignoring case.
        throw Exception("No value mapping found for $typeName")
    }

}
