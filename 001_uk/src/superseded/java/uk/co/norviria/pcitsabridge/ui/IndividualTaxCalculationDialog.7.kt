/*
 * Adds lazy-list items showing the foreign-income and other-income parts of an individual tax
 * calculation. Each function emits one item, a section card with a header over a label/value table
 * built only from non-null fields, so absent figures add no rows. The foreign-income card also
 * appends a per-country table for each of its two detail lists that is present and non-empty.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.lazy.LazyListScope
import uk.co.norviria.pcitsabridge.data.IndividualCalculation

// Foreign income section: totals, then per-country detail tables when present
private fun LazyListScope.foreignIncomeItem(fi: IndividualCalculation.Calculation.ForeignIncome) {
    item {
        SectionCard {
            SectionHeader("Foreign Income")
            // If every field is null, the table receives an empty list.
            val pairs = buildList {
                fi.chargeableOverseasPensionsStateBenefitsRoyalties?.let { add("Chargeable Overseas Pensions / Benefits / Royalties" to formatTaxCurrency(it)) }
                fi.chargeableAllOtherIncomeReceivedWhilstAbroad?.let { add("Other Income Received Whilst Abroad" to formatTaxCurrency(it)) }
                fi.totalForeignBenefitsAndGifts?.let { add("Total Foreign Benefits & Gifts" to formatTaxCurrency(it)) }
                // A missing overseasIncomeAndGains and a missing gainAmount both skip this row.
                fi.overseasIncomeAndGains?.gainAmount?.let { add("Overseas Income & Gains" to formatTaxCurrency(it)) }
            }
            InfoTable(pairs)

            // takeIf turns an empty list into null, so an empty or absent list shows neither
            // sub-header nor table.
            fi.overseasPensionsStateBenefitsRoyaltiesDetail?.takeIf { it.isNotEmpty() }?.let { details ->
                TaxCalcSubSectionHeader("Overseas Pensions / Benefits / Royalties")
                // Each detail becomes one row in header order; a missing amount shows a dash, and
                // the country code is shown as is.
                TaxBandTable(
                    listOf("Country", "Gross", "Net", "Tax Deducted"),
                    details.map { d ->
                        listOf(
                            d.countryCode,
                            d.grossIncome?.let { formatTaxCurrency(it) } ?: "\u2014",
                            d.netIncome?.let { formatTaxCurrency(it) } ?: "\u2014",
                            d.taxDeducted?.let { formatTaxCurrency(it) } ?: "\u2014"
                        )
                    }
                )
            }
            fi.allOtherIncomeReceivedWhilstAbroadDetail?.takeIf { it.isNotEmpty() }?.let { details ->
                TaxCalcSubSectionHeader("All Other Income Received Whilst Abroad")
                TaxBandTable(
                    listOf("Country", "Gross", "Net", "Tax Deducted"),
                    details.map { d ->
                        listOf(
                            d.countryCode,
                            d.grossIncome?.let { formatTaxCurrency(it) } ?: "\u2014",
                            d.netIncome?.let { formatTaxCurrency(it) } ?: "\u2014",
                            d.taxDeducted?.let { formatTaxCurrency(it) } ?: "\u2014"
                        )
                    }
                )
            }
        }
    }
}

// Other income section: total other income and post-cessation receipts
private fun LazyListScope.otherIncomeItem(oi: IndividualCalculation.Calculation.OtherIncome) {
    item {
        SectionCard {
            SectionHeader("Other Income")
            val pairs = buildList {
                // These amounts use formatTaxAmount, not formatTaxCurrency as in the foreign
                // section.
                oi.totalOtherIncome?.let { add("Total Other Income" to formatTaxAmount(it)) }
                oi.postCessationIncome?.totalPostCessationReceipts?.let { add("Total Post-Cessation Receipts" to formatTaxAmount(it)) }
            }
            InfoTable(pairs)
        }
    }
}
