/*
 * Renders parts of an individual tax calculation as Compose cards: non-business income sources,
 * foreign property income entries and the end-of-year estimate. Each Item function wraps a card
 * body in SectionCard. Each body turns its model's fields into label–value pairs for InfoTable and
 * leaves out null fields, so the number of rows depends on the data. Income source cards then add
 * further blocks from the data package to the same column.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import uk.co.norviria.pcitsabridge.data.IndividualCalculation

// ─── Calculation data composables ────────────────────────────────────────────

@Composable
private fun IncomeSourceItem(src: IndividualCalculation.Inputs.IncomeSources.NonBusinessIncomeSource, index: Int) {
    // IncomeSourceCard is a ColumnScope extension, so it can only be called here because the
    // SectionCard lambda supplies that receiver.
    SectionCard { IncomeSourceCard(src, index) }
}

@Composable
private fun ForeignPropertyCard(fpi: IndividualCalculation.Calculation.ForeignPropertyIncome, index: Int) {
    // The index is zero-based and displayed one-based, so index 0 yields "[1]".
    SectionHeader("Foreign Property Income — ${fpi.countryCode} [${index + 1}]")
    // Type and Country are always added. Each amount row appears only when its field is non-null,
    // so a zero value is still shown but a missing one is not.
    InfoTable(buildList {
        add("Type" to fpi.incomeSourceType)
        add("Country" to fpi.countryCode)
        fpi.totalIncome?.let { add("Total Income" to formatTaxCurrency(it)) }
        fpi.totalExpenses?.let { add("Total Expenses" to formatTaxCurrency(it)) }
        fpi.netProfit?.let { add("Net Profit" to formatTaxCurrency(it)) }
        fpi.netLoss?.let { add("Net Loss" to formatTaxCurrency(it)) }
        fpi.totalAdditions?.let { add("Total Additions" to formatTaxCurrency(it)) }
        fpi.totalDeductions?.let { add("Total Deductions" to formatTaxCurrency(it)) }
        fpi.adjustedProfit?.let { add("Adjusted Profit" to formatTaxCurrency(it)) }
        fpi.adjustedLoss?.let { add("Adjusted Loss" to formatTaxCurrency(it)) }
        fpi.foreignTaxPaid?.let { add("Foreign Tax Paid" to formatTaxCurrency(it)) }
        fpi.taxableProfit?.let { add("Taxable Profit" to formatTaxCurrency(it)) }
        fpi.adjustedIncomeTaxLoss?.let { add("Adjusted Income Tax Loss" to formatTaxCurrency(it)) }
    })
}

@Composable
private fun ForeignPropertyItem(fpi: IndividualCalculation.Calculation.ForeignPropertyIncome, index: Int) {
    SectionCard { ForeignPropertyCard(fpi, index) }
}

@Composable
private fun EndOfYearCard(eoy: IndividualCalculation.Calculation.EndOfYearEstimate) {
    SectionHeader("End of Year Estimate")
    InfoTable(buildList {
        // The three income and deduction totals are formatted with formatTaxAmount, while the tax,
        // NIC and CGT figures below use formatTaxCurrency.
        eoy.totalEstimatedIncome?.let { add("Total Estimated Income" to formatTaxAmount(it)) }
        eoy.totalAllowancesAndDeductions?.let { add("Total Allowances & Deductions" to formatTaxAmount(it)) }
        eoy.totalTaxableIncome?.let { add("Total Taxable Income" to formatTaxAmount(it)) }
        eoy.incomeTaxAmount?.let { add("Income Tax Amount" to formatTaxCurrency(it)) }
        eoy.nic2?.let { add("NIC 2" to formatTaxCurrency(it)) }
        eoy.nic4?.let { add("NIC 4" to formatTaxCurrency(it)) }
        eoy.totalNicAmount?.let { add("Total NIC Amount" to formatTaxCurrency(it)) }
        eoy.totalTaxDeductedBeforeCodingOut?.let {
            add("Tax Deducted Before Coding Out" to formatTaxCurrency(it))
        }
        eoy.saUnderpaymentsCodedOut?.let { add("SA Underpayments Coded Out" to formatTaxCurrency(it)) }
        eoy.totalStudentLoansRepaymentAmount?.let {
            add("Student Loans Repayment" to formatTaxCurrency(it))
        }
        eoy.totalAnnuityPaymentsTaxCharged?.let {
            add("Annuity Payments Tax" to formatTaxCurrency(it))
        }
        eoy.totalRoyaltyPaymentsTaxCharged?.let {
            add("Royalty Payments Tax" to formatTaxCurrency(it))
        }
        eoy.totalTaxDeducted?.let { add("Total Tax Deducted" to formatTaxCurrency(it)) }
        eoy.incomeTaxNicAmount?.let { add("Income Tax & NIC Amount" to formatTaxCurrency(it)) }
        eoy.cgtAmount?.let { add("CGT Amount" to formatTaxCurrency(it)) }
        eoy.incomeTaxNicAndCgtAmount?.let { add("Income Tax, NIC & CGT Amount" to formatTaxCurrency(it)) }
    })

    // A null list and an empty list are handled the same way: neither the subsection header nor
    // the table is drawn.
    eoy.incomeSource?.takeIf { it.isNotEmpty() }?.let { sources ->
        TaxCalcSubSectionHeader("Income Sources")
        val headers = listOf("Type", "Name", "Taxable Income")
        // Each row holds exactly three cells in the same order as the headers. A missing name
        // becomes "—" so the columns stay aligned.
        val rows = sources.map { s ->
            listOf(
                s.incomeSourceType,
                s.incomeSourceName ?: "—",
                formatTaxAmount(s.taxableIncome)
            )
        }
        TaxBandTable(headers, rows)
    }
}

@Composable
private fun ColumnScope.IncomeSourceCard(
    src: IndividualCalculation.Inputs.IncomeSources.NonBusinessIncomeSource,
    index: Int
) {
    // A null source type appears in the header as "UNKNOWN". Any other type is upper-cased, but
    // the Type row below shows it unchanged.
    SectionHeader(
        "Income Source [${index + 1}] — Non-Business (${src.incomeSourceType?.uppercase() ?: "UNKNOWN"})"
    )
    InfoTable(buildList {
        add("Type" to src.incomeSourceType)
        src.grossTaxablePay?.let { add("Gross Taxable Pay" to formatTaxCurrency(it)) }
        src.grossTaxableProfit?.let { add("Gross Taxable Profit" to formatTaxCurrency(it)) }
        src.totalIncome?.let { add("Total Income" to formatTaxCurrency(it)) }
        src.totalExpenses?.let { add("Total Expenses" to formatTaxCurrency(it)) }
        src.netProfit?.let { add("Net Profit" to formatTaxCurrency(it)) }
        src.netLoss?.let { add("Net Loss" to formatTaxCurrency(it)) }
        src.lossesBroughtForward?.let { add("Losses B/F" to formatTaxCurrency(it)) }
        src.lossesCarriedForward?.let { add("Losses C/F" to formatTaxCurrency(it)) }
        src.taxDeducted?.let { add("Tax Deducted" to formatTaxCurrency(it)) }
        src.taxTakenOffInputTaxYear?.let { add("Tax Off Input Year" to formatTaxCurrency(it)) }
        src.taxDeductedOrRefunded?.let { add("Tax Deducted/Refunded" to formatTaxCurrency(it)) }
    })
    // Each block receives this card's ColumnScope, so its content is placed inside the same card
    // below the table. The order of these calls sets their vertical order. Only the tax codes
    // block is passed showEmptyState = false.
    uk.co.norviria.pcitsabridge.data.IncomeSourceMetaBlock(src, this)
    uk.co.norviria.pcitsabridge.data.IncomeSourceTaxCodesBlock(src, this, showEmptyState = false)
    uk.co.norviria.pcitsabridge.data.IncomeSourceDeductionsBlock(src, this)
    uk.co.norviria.pcitsabridge.data.IncomeSourceFosterCareBlock(src, this)
    uk.co.norviria.pcitsabridge.data.IncomeSourcePropertyBlock(src, this)
}
