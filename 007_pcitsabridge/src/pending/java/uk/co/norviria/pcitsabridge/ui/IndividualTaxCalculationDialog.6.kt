package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.lazy.LazyListScope
import uk.co.norviria.pcitsabridge.data.IndividualCalculation

// Foreign income card: summary table, then per-country tables for the non-empty detail lists.
private fun LazyListScope.foreignIncomeItem(foreignIncome: IndividualCalculation.Calculation.ForeignIncome) {
    item {
        SectionCard {
            SectionHeader("Foreign Income")

            // Rows are added only for non-null values, so with every value null the table gets an
            // empty list.
            InfoTable(buildList {
                foreignIncome.chargeableOverseasPensionsStateBenefitsRoyalties?.let { add("Chargeable Overseas Pensions / Benefits / Royalties" to formatTaxCurrency(it)) }
                foreignIncome.chargeableAllOtherIncomeReceivedWhilstAbroad?.let { add("Other Income Received Whilst Abroad" to formatTaxCurrency(it)) }
                foreignIncome.totalForeignBenefitsAndGifts?.let { add("Total Foreign Benefits & Gifts" to formatTaxCurrency(it)) }
                // Only gainAmount is shown. The row is skipped when either overseasIncomeAndGains
                // or its gainAmount is null.
                foreignIncome.overseasIncomeAndGains?.gainAmount?.let { add("Overseas Income & Gains" to formatTaxCurrency(it)) }
            })

            // A null or an empty list skips both the sub-header and the table, so a header never
            // sits over an empty table.
            foreignIncome.overseasPensionsStateBenefitsRoyaltiesDetail?.takeIf { it.isNotEmpty() }?.let { details ->
                TaxCalcSubSectionHeader("Overseas Pensions / Benefits / Royalties")
                TaxBandTable(
                    headers = listOf("Country", "Gross", "Net", "Tax Deducted"),
                    rows = details.map { d ->
                        listOf(
                            d.countryCode,
                            d.grossIncome?.let { formatTaxCurrency(it) } ?: "—",
                            d.netIncome?.let { formatTaxCurrency(it) } ?: "—",
                            d.taxDeducted?.let { formatTaxCurrency(it) } ?: "—",
                        )
                    },
                )
            }

            foreignIncome.allOtherIncomeReceivedWhilstAbroadDetail?.takeIf { it.isNotEmpty() }?.let { details ->
                TaxCalcSubSectionHeader("All Other Income Received Whilst Abroad")
                TaxBandTable(
                    headers = listOf("Country", "Gross", "Net", "Tax Deducted"),
                    rows = details.map { d ->
                        listOf(
                            d.countryCode,
                            d.grossIncome?.let { formatTaxCurrency(it) } ?: "—",
                            d.netIncome?.let { formatTaxCurrency(it) } ?: "—",
                            d.taxDeducted?.let { formatTaxCurrency(it) } ?: "—",
                        )
                    },
                )
            }
        }
    }
}

/**
 * Other income card with one row per non-null total. The post-cessation row needs both levels to
 * be non-null.
 */
private fun LazyListScope.otherIncomeItem(otherIncome: IndividualCalculation.Calculation.OtherIncome) {
    item {
        SectionCard {
            SectionHeader("Other Income")

            InfoTable(buildList {
                otherIncome.totalOtherIncome?.let { add("Total Other Income" to formatTaxAmount(it)) }
                otherIncome.postCessationIncome?.totalPostCessationReceipts?.let { add("Total Post-Cessation Receipts" to formatTaxAmount(it)) }
            })
        }
    }
}
