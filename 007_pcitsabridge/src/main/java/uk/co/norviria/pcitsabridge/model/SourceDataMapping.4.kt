package uk.co.norviria.pcitsabridge.model

import SelbeVan.DataType

/**
 * Field trees for business-source messages. Each MapEntry gives a field name and a DataType.
 * STRUCT and LIST entries list their nested fields in children, and leaf entries pass none. Every
 * builder is private and wraps its top-level list with createMessageMapping. The UK and foreign
 * property builders pass name and dataType by position, in the same order as the named arguments
 * in the self-employment builder.
 */
class SourceDataMapping {
    /**
     * Field tree for the self-employment summary response, with five top-level STRUCTs: metadata,
     * inputs, adjustableSummaryCalculation, adjustments and adjustedSummaryCalculation. Both
     * summary calculation branches get their children from
     * createSelfEmploymentBSSummaryCalculationChildren, so they describe the same fields. Only the
     * period dates (accountingPeriodStartDate, accountingPeriodEndDate, startDate, endDate) are
     * DATE. requestedDateTime, adjustedDateTime and receivedDateTime are mapped as STRING.
     * submissionPeriod is a STRUCT nested in inputs, not a LIST, so it describes a single period.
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
     * The summary-calculation fields are built once and bound by let, so
     * adjustableSummaryCalculation and adjustedSummaryCalculation take the very same List instance
     * as children. Adding, removing or retyping a field there changes both branches at once.
     * Giving the two branches different fields needs two separate lists. This list is not the
     * adjustments list: its income has rarRentReceived and its expenses have
     * broughtFwdResidentialFinancialCost, and the adjustments block has neither. The adjustments
     * block instead adds zeroAdjustments. All amounts here are DOUBLE. The totals (totalIncome,
     * totalExpenses, totalAdditions, totalDeductions) sit as siblings of their STRUCT breakdowns,
     * not inside them. The metadata and inputs blocks are written out here and again in the
     * self-employment map, so editing one does not change the other.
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
     * Mapping for UK property adjustments. It has a single ukProperty STRUCT whose children come
     * from createUkPropertyBSAdjustmentsChildren, the same helper the UK property summary response
     * uses for its adjustments branch.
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
     * Two mappings share this list: the ukProperty wrapper in createUkPropertyBSAdjustmentsMap and
     * the adjustments branch of the UK property summary response. A field added here appears in
     * both. Each call builds a new list with listOf, so the two uses do not share an instance.
     * zeroAdjustments is a top-level BOOLEAN beside income and expenses, not inside either STRUCT.
     * Income has four fields and expenses nine, fewer than the response summary's five and ten, so
     * this list cannot stand in for the summary calculation fields.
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
     * Foreign property counterpart of createUkPropertyBSAdjustmentsMap. It has a single
     * foreignProperty STRUCT that wraps the per-property LIST and the zeroAdjustments flag.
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
     * propertyLevelDetail is a LIST whose children describe one element. Every element therefore
     * carries its own propertyId, income and expenses. zeroAdjustments lies outside the list, so
     * it is one flag for the whole foreignProperty block, not one per property. The UK property
     * adjustments have reversePremiums in income, but this income has no such field. The expense
     * fields come in a different order here, with travelCosts before other and
     * consolidatedExpenses last.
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
}
