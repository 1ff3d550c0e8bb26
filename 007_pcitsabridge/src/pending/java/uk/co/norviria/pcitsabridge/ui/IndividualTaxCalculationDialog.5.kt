package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.lazy.LazyListScope
import uk.co.norviria.pcitsabridge.data.IndividualCalculation.Calculation

private fun LazyListScope.dividendsIncomeItem(
    d: Calculation.DividendsIncome,
) {
    // The whole section, tables included, is a single lazy-list item, so it is composed and
    // scrolled as one block.
    item {
        SectionCard {
            SectionHeader("Dividends Income")
            // Null totals are left out entirely rather than shown as "—". This list is empty when
            // every total is null.
            val incomeRows = buildList {
                d.totalUkAndForeignDividends?.let {
                    add("Total UK & Foreign Dividends" to formatTaxAmount(it))
                }
                d.totalChargeableDividends?.let {
                    add("Total Chargeable Dividends" to formatTaxAmount(it))
                }
            }
            InfoTable(incomeRows)

            // An empty list is treated like a missing one, so the "Dividends Income Detail" header
            // never appears above a table with no rows.
            val detailList = d.dividendsIncome?.takeIf { it.isNotEmpty() }
            if (detailList != null) {
                TaxCalcSubSectionHeader("Dividends Income Detail")
                // Each row must list its cells in the same order as the headers. A missing
                // optional value shows as "—" so later cells stay under their own column.
                TaxBandTable(
                    headers = listOf("Type", "Source", "Country", "Gross", "Net", "Tax Deducted"),
                    rows = detailList.map { div ->
                        listOf(
                            div.incomeSourceType,
                            div.incomeSourceName ?: "—",
                            div.countryCode ?: "—",
                            div.grossIncome?.let { formatTaxCurrency(it) } ?: "—",
                            div.netIncome?.let { formatTaxCurrency(it) } ?: "—",
                            div.taxDeducted?.let { formatTaxCurrency(it) } ?: "—",
                        )
                    },
                )
            }
        }
    }
}

private fun LazyListScope.savingsAndGainsItem(
    sgi: Calculation.SavingsAndGainsIncome,
) {
    item {
        SectionCard {
            SectionHeader("Savings & Gains Income")
            val totalRows = buildList {
                sgi.totalChargeableSavingsAndGains?.let {
                    add("Total Chargeable Savings & Gains" to formatTaxAmount(it))
                }
                sgi.totalUkSavingsAndGains?.let {
                    add("Total UK Savings & Gains" to formatTaxAmount(it))
                }
                sgi.chargeableForeignSavingsAndGains?.let {
                    add("Chargeable Foreign Savings & Gains" to formatTaxAmount(it))
                }
            }
            InfoTable(totalRows)

            // As with the dividends detail, a null or empty list skips both the sub-header and its
            // table.
            sgi.ukSavingsAndGainsIncome?.takeIf { it.isNotEmpty() }?.let { ukList ->
                TaxCalcSubSectionHeader("UK Savings & Gains")
                TaxBandTable(
                    headers = listOf("Type", "Name", "Gross", "Net", "Tax Deducted"),
                    rows = ukList.map { s ->
                        listOf(
                            s.incomeSourceType,
                            s.incomeSourceName ?: "—",
                            s.grossIncome?.let { formatTaxCurrency(it) } ?: "—",
                            s.netIncome?.let { formatTaxCurrency(it) } ?: "—",
                            s.taxDeducted?.let { formatTaxCurrency(it) } ?: "—",
                        )
                    },
                )
            }

            sgi.foreignSavingsAndGainsIncome?.takeIf { it.isNotEmpty() }?.let { foreignList ->
                TaxCalcSubSectionHeader("Foreign Savings & Gains")
                TaxBandTable(
                    headers = listOf("Type", "Country", "Gross", "Net", "Tax Deducted"),
                    rows = foreignList.map { s ->
                        listOf(
                            s.incomeSourceType,
                            s.countryCode,
                            s.grossIncome?.let { formatTaxCurrency(it) } ?: "—",
                            s.netIncome?.let { formatTaxCurrency(it) } ?: "—",
                            s.taxDeducted?.let { formatTaxCurrency(it) } ?: "—",
                        )
                    },
                )
            }
        }
    }
}

private fun LazyListScope.chargeableEventGainsItem(
    cegi: Calculation.ChargeableEventGainsIncome,
) {
    item {
        SectionCard {
            SectionHeader("Chargeable Event Gains Income")
            // Only non-null totals become rows, and they keep the fixed order written here.
            val rows = buildList {
                cegi.totalOfAllGains?.let { add("Total of All Gains" to formatTaxAmount(it)) }
                cegi.totalGainsWithTaxPaid?.let { add("Total Gains with Tax Paid" to formatTaxAmount(it)) }
                cegi.totalGainsWithNoTaxPaidAndVoidedIsa?.let {
                    add("Total Gains (No Tax Paid / Voided ISA)" to formatTaxAmount(it))
                }
                cegi.totalForeignGainsOnLifePoliciesTaxPaid?.let {
                    add("Foreign Gains on Life Policies (Tax Paid)" to formatTaxAmount(it))
                }
                cegi.totalForeignGainsOnLifePoliciesNoTaxPaid?.let {
                    add("Foreign Gains on Life Policies (No Tax Paid)" to formatTaxAmount(it))
                }
            }
            InfoTable(rows)
        }
    }
}
