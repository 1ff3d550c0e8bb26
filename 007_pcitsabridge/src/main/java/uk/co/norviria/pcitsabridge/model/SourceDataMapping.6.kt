package uk.co.norviria.pcitsabridge.model

import SelbeVan.DataType

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
object SourceDataMapping {

    // ============ Period Map ============
    /**
     * UK Property Period Map
     */
    private fun createUkPropertyPeriodMap(): MessageMapping {
        // The two date entries each name two keys joined by a comma in one string, and neither is
        // mandatory; only ukProperty is. A rentARoom struct appears under both income and expenses
        // with different children (rentsReceived versus amountClaimed), so that name alone does
        // not identify an entry. Its parent path is needed.
        return createMessageMapping(listOf(
            MapEntry("fromDate,periodStartDate", DataType.DATE),
            MapEntry("toDate,periodEndDate", DataType.DATE),
            MapEntry("ukProperty", DataType.STRUCT, isMandatory = true, nestedEntries = listOf(
                MapEntry("income", DataType.STRUCT, nestedEntries = listOf(
                    // Define each child explicitly
                    MapEntry("premiumsOfLeaseGrant", DataType.DOUBLE),
                    MapEntry("reversePremiums", DataType.DOUBLE),
                    MapEntry("periodAmount", DataType.DOUBLE),
                    MapEntry("taxDeducted", DataType.DOUBLE),
                    MapEntry("otherIncome", DataType.DOUBLE),
                    // Nested Struct: rentARoom
                    MapEntry("rentARoom", DataType.STRUCT, nestedEntries = listOf(
                        MapEntry("rentsReceived", DataType.DOUBLE)
                    ))
                )),
                MapEntry("expenses", DataType.STRUCT, nestedEntries = listOf(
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
                    MapEntry("rentARoom", DataType.STRUCT, nestedEntries = listOf(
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
        // entry sets a customKey ("BPRA Balancing Charges"). nonResidentLandlord and jointlyLet
        // are mandatory even though their enclosing adjustments and rentARoom structs are not.
        // submittedOn is typed STRING rather than DATE, unlike the DATE fields in this object.
        return createMessageMapping(listOf(
            MapEntry("submittedOn", DataType.STRING, isMandatory = true),
            MapEntry("ukProperty", DataType.STRUCT, isMandatory = true, nestedEntries = listOf(
                MapEntry("adjustments", DataType.STRUCT, nestedEntries = listOf(
                    MapEntry("balancingCharge", DataType.DOUBLE),
                    MapEntry("privateUseAdjustment", DataType.DOUBLE),
                    MapEntry("businessPremisesRenovationAllowanceBalancingCharges", DataType.DOUBLE, customKey = "BPRA Balancing Charges"),
                    MapEntry("nonResidentLandlord", DataType.BOOLEAN, isMandatory = true),
                    MapEntry("rentARoom", DataType.STRUCT, nestedEntries = listOf(
                        MapEntry("jointlyLet", DataType.BOOLEAN, isMandatory = true)
                    ))
                )),
                MapEntry("allowances", DataType.STRUCT, nestedEntries = listOf(
                    MapEntry("annualInvestmentAllowance", DataType.DOUBLE),
                    MapEntry("businessPremisesRenovationAllowance", DataType.DOUBLE),
                    MapEntry("otherCapitalAllowance", DataType.DOUBLE),
                    MapEntry("costOfReplacingDomesticItems", DataType.DOUBLE),
                    // Bounds are (value, inclusive) pairs
                    MapEntry("propertyIncomeAllowance", DataType.DOUBLE, minValue = Pair(0.0, true), maxValue = Pair(1000.0, true)),
                    MapEntry("zeroEmissionsCarAllowance", DataType.DOUBLE),
                    MapEntry("structuredBuildingAllowance", DataType.LIST, nestedEntries = listOf(
                        MapEntry("amount", DataType.DOUBLE, isMandatory = true),
                        MapEntry("firstYear", DataType.STRUCT, nestedEntries = listOf(
                            MapEntry("qualifyingDate", DataType.DATE, isMandatory = true),
                            MapEntry("qualifyingAmountExpenditure", DataType.DOUBLE, isMandatory = true)
                        )),
                        MapEntry("building", DataType.STRUCT, isMandatory = true, nestedEntries = listOf(
                            MapEntry("name", DataType.STRING),
                            MapEntry("number", DataType.STRING),
                            MapEntry("postcode", DataType.STRING, isMandatory = true)
                        ))
                    )),
                    MapEntry("enhancedStructuredBuildingAllowance", DataType.LIST, nestedEntries = listOf(
                        MapEntry("amount", DataType.DOUBLE, isMandatory = true),
                        MapEntry("firstYear", DataType.STRUCT, nestedEntries = listOf(
                            MapEntry("qualifyingDate", DataType.DATE, isMandatory = true),
                            MapEntry("qualifyingAmountExpenditure", DataType.DOUBLE, isMandatory = true)
                        )),
                        MapEntry("building", DataType.STRUCT, isMandatory = true, nestedEntries = listOf(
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
        // Unlike the UK map, foreignProperty is a LIST, so its nested entries describe each
        // property item. propertyId is optional here. The list of allowances has no
        // enhancedStructuredBuildingAllowance, and adjustments holds only privateUseAdjustment and
        // balancingCharge. The propertyIncomeAllowance bounds and the structuredBuildingAllowance
        // children match the UK map and need to stay in step with it.
        return createMessageMapping(listOf(
            MapEntry("submittedOn", DataType.STRING, isMandatory = true),
            MapEntry("foreignProperty", DataType.LIST, isMandatory = true, nestedEntries = listOf(
                MapEntry("propertyId", DataType.STRING),
                MapEntry("adjustments", DataType.STRUCT, nestedEntries = listOf(
                    MapEntry("privateUseAdjustment", DataType.DOUBLE),
                    MapEntry("balancingCharge", DataType.DOUBLE)
                )),
                MapEntry("allowances", DataType.STRUCT, nestedEntries = listOf(
                    MapEntry("annualInvestmentAllowance", DataType.DOUBLE),
                    MapEntry("costOfReplacingDomesticItems", DataType.DOUBLE),
                    MapEntry("otherCapitalAllowance", DataType.DOUBLE),
                    MapEntry("zeroEmissionsCarAllowance", DataType.DOUBLE),
                    // Bounds are (value, inclusive) pairs
                    MapEntry("propertyIncomeAllowance", DataType.DOUBLE, minValue = Pair(0.0, true), maxValue = Pair(1000.0, true)),
                    MapEntry("structuredBuildingAllowance", DataType.LIST, nestedEntries = listOf(
                        MapEntry("amount", DataType.DOUBLE, isMandatory = true),
                        MapEntry("firstYear", DataType.STRUCT, nestedEntries = listOf(
                            MapEntry("qualifyingDate", DataType.DATE, isMandatory = true),
                            MapEntry("qualifyingAmountExpenditure", DataType.DOUBLE, isMandatory = true)
                        )),
                        MapEntry("building", DataType.STRUCT, isMandatory = true, nestedEntries = listOf(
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
        // Each listOfBusinesses item must carry typeOfBusiness and businessId. tradingName is the
        // only optional field.
        return createMessageMapping(listOf(
            MapEntry("listOfBusinesses", DataType.LIST, isMandatory = true, nestedEntries = listOf(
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
        // Only the foreignPropertyDetails list itself is mandatory. Every field of an item is
        // optional, so an item with none of them set satisfies this map. endDate is typed DATE
        // while submittedOn stays a STRING.
        return createMessageMapping(listOf(
            MapEntry("foreignPropertyDetails", DataType.LIST, isMandatory = true, nestedEntries = listOf(
                MapEntry("submittedOn", DataType.STRING),
                MapEntry("propertyId", DataType.STRING),
                MapEntry("propertyName", DataType.STRING),
                MapEntry("countryCode", DataType.STRING),
                MapEntry("endDate", DataType.DATE),
                MapEntry("endReason", DataType.STRING)
            ))
        ))
    }

}
