package uk.co.norviria.pcitsabridge.model

import SelbeVan.DataType

/**
 * Holds no state. Each function builds a new field list of MapEntry values from SelbeVan DataType
 * on every call.
 */
class SourceDataMapping() {

    private fun createBusinessSourceAdjustableSummariesMap(): MessageMapping {
        // Only "businessSources" itself sets required = true, and within it only "businessId" and
        // "typeOfBusiness" do; every other entry takes MapEntry's default. Only the
        // "accountingPeriod" bounds are typed DATE. "requestedDateTime" and "adjustedDateTime" are
        // kept as STRING.
        val businessSourceExpectedFields = listOf(
            MapEntry("businessSources", DataType.LIST, required = true, subType =
            listOf(
                MapEntry("businessId", DataType.STRING, required = true),
                MapEntry(
                    "typeOfBusiness",
                    DataType.STRING,
                    required = true
                ),
                MapEntry("taxYear", DataType.STRING),
                MapEntry(
                    "accountingPeriod",
                    DataType.STRUCT,
                    subType = listOf(
                        MapEntry("startDate", DataType.DATE),
                        MapEntry("endDate", DataType.DATE),
                    )
                ),
                MapEntry(
                    "summaries",
                    DataType.LIST,
                    subType = listOf(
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
        // The whole message is one top-level list field, so every other field here sits at least
        // one level down.
        return createMessageMapping(businessSourceExpectedFields)
    }

    private fun createSelfEmploymentBSAdjustmentsMap():
            MessageMapping {
        // The adjustments message has no wrapping field: its top-level fields are exactly the
        // children list.
        val selfEmploymentBusinessSourceAdjustmentsFields =
            createSelfEmploymentBSAdjustmentsChildren()

        return createMessageMapping(selfEmploymentBusinessSourceAdjustmentsFields)
    }

    /**
     * Children for the self-employment summary calculation, returned as a bare list rather than a
     * MessageMapping. Each "totalX" double sits beside an "x" struct of its parts, and nothing in
     * this mapping ties a total to the sum of its parts. "outstandingBusinessIncome" appears
     * twice, once inside "additions" and once at the top level. These are different paths, so
     * removing either one changes the shape of the message.
     */
    private fun createSelfEmploymentBSSummaryCalculationChildren() = listOf(
        MapEntry("totalIncome", DataType.DOUBLE),
        MapEntry(
            "income", DataType.STRUCT, subType = listOf(
                MapEntry("turnover", DataType.DOUBLE),
                MapEntry("other", DataType.DOUBLE),
            )
        ),
        MapEntry("totalExpenses", DataType.DOUBLE),
        MapEntry(
            "expenses", DataType.STRUCT, subType = listOf(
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
            "additions", DataType.STRUCT, subType = listOf(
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
            "deductions", DataType.STRUCT, subType = listOf(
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
            "accountingAdjustments", DataType.STRUCT, subType = listOf(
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
     * Children for the self-employment adjustments message. This set is narrower than the summary
     * calculation one: it has no totals, deductions or accounting adjustments, and its "additions"
     * stops at the disallowable items, without "outstandingBusinessIncome", the balancing charges
     * or "goodsAndServicesOwnUse". "consolidatedExpenses" is listed last in "expenses" here but
     * first in the summary list, so the two lists share names but not contents and must be edited
     * separately. No entry here sets required, so every field takes MapEntry's default.
     */
    private fun createSelfEmploymentBSAdjustmentsChildren() = listOf(
        MapEntry(
            "income", DataType.STRUCT, subType =
            listOf(
                MapEntry("turnover", DataType.DOUBLE),
                MapEntry("other", DataType.DOUBLE),
            )
        ),
        MapEntry(
            "expenses", DataType.STRUCT, subType = listOf(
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
            "additions", DataType.STRUCT, subType = listOf(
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

}
