package uk.co.norviria.pcitsabridge.model

import SelbeVan.DataType
import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
class SourceDataMapping {

    /**
     * Builds the schema for the foreign property adjustable summary response. Each MapEntry pairs
     * a field name with a DataType, and only STRUCT and LIST entries carry children. The nested
     * lists are declared innermost first, property, then country, then summary, so each one exists
     * before the list that embeds it.
     */
    private fun createForeignPropertyBSAdjustableSummaryResponseMap(): MessageMapping {
        // Property-level detail is the innermost layer, one item of each country's
        // propertyLevelDetail LIST, and is keyed by propertyId rather than countryCode. It has to
        // be declared first, because Kotlin locals cannot be referenced before their declaration
        // and the country list uses this one.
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
        // Country-level detail is one item of the countryLevelDetail LIST and is keyed by
        // countryCode. Its last entry nests fpPropertyLevelDetailChildren as a further LIST, which
        // gives the depth summary, then country, then property.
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
        // Dates inside accounting and submission periods are typed DATE, but every "...DateTime"
        // field stays STRING, so timestamps pass through as text. The adjustable and adjusted
        // summaries point at the same fpSummaryCalculationChildren list, so their shapes cannot
        // differ unless one is given its own list. The adjustments block is the only section that
        // takes its children from createForeignPropertyBSAdjustmentsChildren.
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
        // Every call rebuilds all of these lists, so no MapEntry instance is shared between two
        // returned mappings. Within a single mapping the summary children are still shared by both
        // summary sections.
        return createMessageMapping(fields)
    }
}
