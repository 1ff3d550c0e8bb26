package uk.co.norviria.pcitsabridge.model

import SelbeVan.DataType

/**
 * Holds the field layouts for the source data messages. Each layout is a tree of MapEntry values,
 * and STRUCT and LIST entries carry their fields in childEntries.
 */
class SourceDataMapping {

    /**
     * Builds the period mapping in four STRUCT groups: dates, income, expenses and disallowable
     * expenses. periodStartDate and periodEndDate are the only entries in this class marked
     * required, and every other leaf in this map is an optional DOUBLE. The "other,otherIncome"
     * name holds a comma and is passed as written. Each expense has a matching Disallowable entry
     * with the same stem under periodDisallowableExpenses. consolidatedExpenses has no such
     * partner.
     */
    private fun createSelfEmploymentPeriodMap(): MessageMapping {
        return createMessageMapping(
            listOf(
                MapEntry("periodDates", DataType.STRUCT, childEntries = listOf(
                    MapEntry("periodStartDate", DataType.DATE, required = true),
                    MapEntry("periodEndDate", DataType.DATE, required = true)
                )),
                MapEntry("periodIncome", DataType.STRUCT, childEntries = listOf(
                    MapEntry("turnover", DataType.DOUBLE),
                    MapEntry("other,otherIncome", DataType.DOUBLE),
                    MapEntry("taxTakenOffTradingIncome", DataType.DOUBLE),
                )),
                MapEntry("periodExpenses", DataType.STRUCT, childEntries = listOf(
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
                MapEntry("periodDisallowableExpenses", DataType.STRUCT, childEntries = listOf(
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
     * Builds the adjustments, allowances and nonFinancials mapping. In the
     * class4NicsExemptionReason pattern the dollar is escaped as \$ so that Kotlin does not read
     * it as a string template. The regex therefore ends with a real end anchor, and with ^ at the
     * start only one of the six listed reasons, matched whole, fits. The
     * structuredBuildingAllowance and enhancedStructuredBuildingAllowance entries are LIST types
     * with the same child layout: amount, a firstYear struct and a building struct. A change to
     * one layout needs the same change in the other for them to stay alike. tradingIncomeAllowance
     * is the only entry here given range bounds, 0.0 and 1000.0, each paired with true.
     */
    private fun createSelfEmploymentAllowAndAdjustMap(): MessageMapping {
        return createMessageMapping(
            listOf(
                MapEntry("adjustments", DataType.STRUCT, childEntries = listOf(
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
                MapEntry("allowances", DataType.STRUCT, childEntries = listOf(

                    MapEntry("annualInvestmentAllowance", DataType.DOUBLE),
                    MapEntry("capitalAllowanceMainPool", DataType.DOUBLE),
                    MapEntry("capitalAllowanceSpecialRatePool", DataType.DOUBLE),
                    MapEntry("businessPremisesRenovationAllowance", DataType.DOUBLE),
                    MapEntry("enhancedCapitalAllowance", DataType.DOUBLE),
                    MapEntry("allowanceOnSales", DataType.DOUBLE),
                    MapEntry("capitalAllowanceSingleAssetPool", DataType.DOUBLE),
                    MapEntry("zeroEmissionsCarAllowance", DataType.DOUBLE),
                    MapEntry("tradingIncomeAllowance", DataType.DOUBLE, range = Pair(0.0, true),
                    range2 = Pair(1000.0, true)),
                    MapEntry("structuredBuildingAllowance", type = DataType.LIST, childEntries =
                    listOf(
                        MapEntry("amount", DataType.DOUBLE),
                        MapEntry("firstYear", DataType.STRUCT, childEntries = listOf(
                            MapEntry("qualifyingDate", DataType.DATE),
                            MapEntry("qualifyingAmountExpenditure", DataType.DOUBLE),
                        )),
                        MapEntry("building", DataType.STRUCT, childEntries = listOf(
                            MapEntry("name", DataType.STRING),
                            MapEntry("number", DataType.STRING),
                            MapEntry("postcode", DataType.STRING),
                        ))
                    )
                    ),
                    MapEntry(
                        name = "enhancedStructuredBuildingAllowance",
                        type = DataType.LIST,
                        childEntries = listOf(
                            MapEntry("amount", DataType.DOUBLE),
                            MapEntry("firstYear", DataType.STRUCT, childEntries = listOf(
                                MapEntry("qualifyingDate", DataType.DATE),
                                MapEntry("qualifyingAmountExpenditure", DataType.DOUBLE)
                            )),
                            MapEntry("building", DataType.STRUCT, childEntries = listOf(
                                MapEntry("name", DataType.STRING),
                                MapEntry("number", DataType.STRING),
                                MapEntry("postcode", DataType.STRING)
                            ))
                        )
                    )
                )),
                MapEntry(
                    "nonFinancials", DataType.STRUCT, childEntries = listOf(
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
     * Builds the losses and claims mapping. Claims nest one level deeper than the other maps, as
     * four STRUCT groups under claims. submittedOn is typed STRING here, not DATE as the period
     * dates are.
     */
    private fun createLossesAndClaimsMap(): MessageMapping {
        return createMessageMapping(
            listOf(
                MapEntry("submittedOn", DataType.STRING),
                MapEntry("claims", DataType.STRUCT, childEntries = listOf(
                    MapEntry("carryBack", DataType.STRUCT, childEntries = listOf(
                        MapEntry("previousYearGeneralIncome", DataType.DOUBLE),
                        MapEntry("earlyYearLosses", DataType.DOUBLE),
                        MapEntry("terminalLosses", DataType.DOUBLE),
                    )),
                    MapEntry("carrySideways", DataType.STRUCT, childEntries = listOf(
                        MapEntry("currentYearGeneralIncome", DataType.DOUBLE)
                    )),
                    MapEntry("preferenceOrder", DataType.STRUCT, childEntries = listOf(
                        MapEntry("applyFirst", DataType.STRING)
                    )),
                    MapEntry("carryForward", DataType.STRUCT, childEntries = listOf(
                        MapEntry("currentYearLosses", DataType.DOUBLE),
                        MapEntry("previousYearsLosses", DataType.DOUBLE)
                    )),
                )
                ),
                MapEntry("losses", DataType.STRUCT, childEntries = listOf(
                    MapEntry("broughtForwardLosses", DataType.DOUBLE)
                ))
            )
        )
    }

    /**
     * Builds the tax liability adjustments mapping. It holds a STRING submittedOn and one STRUCT
     * of three DOUBLE amounts.
     */
    private fun createTaxLiabilityAdjustmentsMap(): MessageMapping {
        return createMessageMapping(
            listOf(
                MapEntry("submittedOn", DataType.STRING),
                MapEntry("carryBackLossesDecrease", DataType.STRUCT, childEntries = listOf(
                    MapEntry("incomeTax", DataType.DOUBLE),
                    MapEntry("class4", DataType.DOUBLE),
                    MapEntry("capitalGainsTax", DataType.DOUBLE),
                ))
            )
        )
    }

}
