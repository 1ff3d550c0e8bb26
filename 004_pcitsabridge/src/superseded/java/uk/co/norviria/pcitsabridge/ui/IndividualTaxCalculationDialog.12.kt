/*
 * Renders sections of an individual tax calculation as Compose UI, one card per section. Each
 * public LazyItemScope function wraps a private ColumnScope content function in SectionCard, so a
 * caller inside a lazy list emits one card per call. The content functions emit a section header
 * and then label/value rows, and add a row only for fields that are non-null, so missing fields
 * leave no gap. Repeated records go through TaxBandTable, with "—" standing in for missing cells.
 * No state is kept between calls, and the functions can be called in any order.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import uk.co.norviria.pcitsabridge.data.IndividualCalculation

@Composable
private fun ColumnScope.reliefsSectionContent(r: IndividualCalculation.Calculation.Reliefs) {
    SectionHeader("Reliefs")

    r.residentialFinanceCosts?.let { rfc ->
        TaxCalcSubSectionHeader("Residential Finance Costs")
        InfoTable(buildList {
            rfc.adjustedTotalIncome?.let { add("Adjusted Total Income" to formatTaxCurrency(it)) }
            rfc.totalAllowableAmount?.let { add("Total Allowable Amount" to formatTaxCurrency(it)) }
            rfc.relievableAmount?.let { add("Relievable Amount" to formatTaxCurrency(it)) }
            // Rates are shown raw with a percent sign appended and are not formatted as currency,
            // so 20 is shown as "20%".
            rfc.rate?.let { add("Rate" to "${it}%") }
            rfc.totalResidentialFinanceCostsRelief?.let { add("Total Relief" to formatTaxCurrency(it)) }
        })
    }

    r.foreignTaxCreditRelief?.let { ftcr ->
        TaxCalcSubSectionHeader("Foreign Tax Credit Relief")
        InfoTable(buildList {
            ftcr.customerCalculatedRelief?.let { add("Customer Calculated" to if (it) "Yes" else "No") }
            ftcr.totalForeignTaxCreditRelief?.let { add("Total FTCR" to formatTaxCurrency(it)) }
            ftcr.foreignTaxCreditReliefOnProperty?.let { add("On Property" to formatTaxCurrency(it)) }
            ftcr.foreignTaxCreditReliefOnDividends?.let { add("On Dividends" to formatTaxCurrency(it)) }
            ftcr.foreignTaxCreditReliefOnSavings?.let { add("On Savings" to formatTaxCurrency(it)) }
            ftcr.foreignTaxCreditReliefOnForeignIncome?.let { add("On Foreign Income" to formatTaxCurrency(it)) }
        })
    }

    // Top slicing relief has no sub-header and appears only when both the object and its amount
    // are non-null.
    r.topSlicingRelief?.amount?.let { amt ->
        InfoTable(listOf("Top Slicing Relief" to formatTaxCurrency(amt)))
    }

    r.basicRateExtension?.let { bre ->
        TaxCalcSubSectionHeader("Basic Rate Extension")
        InfoTable(buildList {
            bre.totalBasicRateExtension?.let { add("Total Basic Rate Extension" to formatTaxCurrency(it)) }
            bre.giftAidRelief?.let { add("Gift Aid Relief" to formatTaxAmount(it)) }
            bre.pensionContributionReliefs?.let { add("Pension Contribution Reliefs" to formatTaxCurrency(it)) }
        })
    }

    r.giftAidTaxReductionWhereBasicRateDiffers?.amount?.let { amt ->
        InfoTable(listOf("Gift Aid Tax Reduction (Basic Rate Differs)" to formatTaxCurrency(amt)))
    }

    // takeIf turns an empty list into null, so an empty claims list hides the "Reliefs Claimed"
    // header just as a missing list does.
    val claims = r.reliefsClaimed?.takeIf { it.isNotEmpty() }
    if (claims != null) {
        TaxCalcSubSectionHeader("Reliefs Claimed")
        // Each row has the same five cells in the same order as the headers. The type is used as
        // it stands, and any null amount or rate becomes "—".
        TaxBandTable(
            headers = listOf("Type", "Claimed", "Allowable", "Used", "Rate"),
            rows = claims.map { rc ->
                listOf(
                    rc.type,
                    rc.amountClaimed?.let { formatTaxCurrency(it) } ?: "—",
                    rc.allowableAmount?.let { formatTaxCurrency(it) } ?: "—",
                    rc.amountUsed?.let { formatTaxCurrency(it) } ?: "—",
                    rc.rate?.let { "${it}%" } ?: "—"
                )
            }
        )
    }
}

@Composable
fun LazyItemScope.reliefsItem(r: IndividualCalculation.Calculation.Reliefs) {
    // Calling this adds the whole reliefs section to a lazy list as one SectionCard.
    SectionCard { reliefsSectionContent(r) }
}

@Composable
private fun ColumnScope.marriageAllowanceTransferredInContent(ma: IndividualCalculation.Calculation.MarriageAllowanceTransferredIn) {
    SectionHeader("Marriage Allowance Transferred In")
    // Each row appears only when its value is present, so a null amount and a null rate give an
    // empty table under the header.
    InfoTable(buildList {
        ma.amount?.let { add("Amount" to formatTaxCurrency(it)) }
        ma.rate?.let { add("Rate" to "${it}%") }
    })
}

@Composable
fun LazyItemScope.marriageAllowanceTransferredInItem(ma: IndividualCalculation.Calculation.MarriageAllowanceTransferredIn) {
    SectionCard {
        marriageAllowanceTransferredInContent(ma)
    }
}

@Composable
private fun ColumnScope.otherDeductionsAllowancesAmountsContent(d: IndividualCalculation.Calculation.OtherDeductionsAllowancesAmounts) {
    SectionHeader("Other Deductions, Allowances, Amounts")
    // Works like the other buildList tables: a total is listed only when it is non-null.
    InfoTable(buildList {
        d.totalOtherDeductions?.let { add("Total Deductions" to formatTaxCurrency(it)) }
        d.totalOtherAllowances?.let { add("Total Allowances" to formatTaxCurrency(it)) }
        d.totalOtherAmounts?.let { add("Total Other Amounts" to formatTaxCurrency(it)) }
    })
}

@Composable
fun LazyItemScope.otherDeductionsAllowancesAmountsItem(d: IndividualCalculation.Calculation.OtherDeductionsAllowancesAmounts) {
    SectionCard {
        otherDeductionsAllowancesAmountsContent(d)
    }
}

@Composable
private fun ColumnScope.childBenefitAmountContent(cb: IndividualCalculation.Calculation.ChildBenefitAmount) {
    SectionHeader("Child Benefit Charge")
    // The charge row appears only when resolvedAmount is non-null. The header above it is always
    // drawn.
    cb.resolvedAmount?.let { amt -> InfoTable(listOf("Charge Amount" to formatTaxCurrency(amt))) }
    // The map call below relies on payments being smart-cast to non-null after this check, which
    // is possible because the property is stable. A null list and an empty list both skip the
    // table.
    if (!cb.payments.isNullOrEmpty()) {
        TaxCalcSubSectionHeader("Benefit Payments")
        TaxBandTable(
            headers = listOf("Child", "Period", "Type", "Received", "Days"),
            rows = cb.payments.map { p ->
                listOf(
                    p.personName?.trim() ?: "—",
                    "${p.period?.begin?.take(7) ?: "—"} – ${p.period?.end?.take(7) ?: "—"}",
                    p.benefit ?: "—",
                    p.amountReceived?.let { formatTaxCurrency(it) } ?: "—",
                    p.daysInPayment?.toString() ?: "—"
                )
            }
        )
    }
}

@Composable
fun LazyItemScope.childBenefitAmountItem(cb: IndividualCalculation.Calculation.ChildBenefitAmount) {
    SectionCard {
        childBenefitAmountContent(cb)
    }
}

@Composable
private fun ColumnScope.incomeTaxOverrideContent(o: IndividualCalculation.Calculation.IncomeTaxOverride) {
    SectionHeader("Income Tax Override")
    InfoTable(buildList {
        o.taxableIncomeOverrideReason?.let { add("Reason" to it) }
        // The three partnership rows depend on both partnershipSummary and the field being
        // non-null. A null summary drops all three rows and leaves only the reason row, if there
        // is one.
        o.partnershipSummary?.totalIncome?.let { add("Total Income" to formatTaxCurrency(it)) }
        o.partnershipSummary?.totalExpenses?.let { add("Total Expenses" to formatTaxCurrency(it)) }
        o.partnershipSummary?.netProfit?.let { add("Net Profit" to formatTaxCurrency(it)) }
    })
}

@Composable
fun LazyItemScope.incomeTaxOverrideItem(o: IndividualCalculation.Calculation.IncomeTaxOverride) {
    SectionCard {
        incomeTaxOverrideContent(o)
    }
}

@Composable
private fun ColumnScope.incomeTaxContent(it: IndividualCalculation.Calculation.IncomeTax) {
    SectionHeader("Income Tax Suite")
    TaxCalcSubSectionHeader("Non-Savings Income")
    InfoTable(buildList {
        it.totalTaxableIncome?.let { add("Total Taxable Income" to formatTaxCurrency(it)) }
        it.totalPersonalAllowance?.let { add("Personal Allowance" to formatTaxCurrency(it)) }
        it.totalSavingsAllowance?.let { add("Savings Allowance" to formatTaxCurrency(it)) }
        it.totalDividendsAllowance?.let { add("Dividend Allowance" to formatTaxCurrency(it)) }
        it.taxableNonDivsSavingsIncome?.let { add("Taxable Non-Div/Savings Income" to formatTaxCurrency(it)) }
        it.taxableDividendsIncome?.let { add("Taxable Dividend Income" to formatTaxCurrency(it)) }
        it.taxableForeignIncome?.let { add("Taxable Foreign Income" to formatTaxCurrency(it)) }
        it.taxableSavingsIncome?.let { add("Taxable Savings Income" to formatTaxCurrency(it)) }
        // The two Boolean flags are shown as "Yes"/"No". A null flag adds no row, as with the
        // other fields.
        it.apportionSavingsAllowance?.let { add("Apportion Savings Allowance" to (if (it) "Yes" else "No")) }
        it.apportionPSA?.let { add("Apportion PSA" to (if (it) "Yes" else "No")) }
        it.totalStarterDeclarationAmount?.let { add("Starter Declaration Amt" to formatTaxCurrency(it)) }
    })
}

@Composable
fun LazyItemScope.incomeTaxItem(it: IndividualCalculation.Calculation.IncomeTax) {
    SectionCard {
        incomeTaxContent(it)
    }
}
