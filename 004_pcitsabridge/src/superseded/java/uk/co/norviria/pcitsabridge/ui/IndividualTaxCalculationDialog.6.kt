/*
 * Renders foreign-income and other-income cards for a tax calculation inside lazy list items. Each
 * card builds its label/value list by adding a row only for non-null fields, so missing figures
 * are left out rather than shown as zero. Per-country detail tables show "—" for any missing cell.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import uk.co.norviria.pcitsabridge.data.IndividualCalculation

// Foreign income section: summary figures, then a per-country table for each non-empty detail list.
@Composable
private fun LazyItemScope.ForeignIncomeItem(fi: IndividualCalculation.Calculation.ForeignIncome) {
    SectionCard {
        SectionHeader("Foreign Income")
        // If every field is null, InfoTable receives an empty list.
        InfoTable(buildList {
            fi.chargeableOverseasPensionsStateBenefitsRoyalties?.let { add("Chargeable Overseas Pensions / Benefits / Royalties" to formatTaxCurrency(it)) }
            fi.chargeableAllOtherIncomeReceivedWhilstAbroad?.let { add("Other Income Received Whilst Abroad" to formatTaxCurrency(it)) }
            fi.totalForeignBenefitsAndGifts?.let { add("Total Foreign Benefits & Gifts" to formatTaxCurrency(it)) }
            // Only gainAmount is shown; a null overseasIncomeAndGains or a null gainAmount drops
            // the row.
            fi.overseasIncomeAndGains?.gainAmount?.let { add("Overseas Income & Gains" to formatTaxCurrency(it)) }
        })
        // takeIf rejects empty lists as well as null, so a subheader never appears without rows.
        fi.overseasPensionsStateBenefitsRoyaltiesDetail?.takeIf { it.isNotEmpty() }?.let { detail ->
            TaxCalcSubSectionHeader("Overseas Pensions / Benefits / Royalties")
            // Each detail entry becomes one four-cell row in header order, e.g. an entry with
            // grossIncome set and netIncome null gives countryCode, the formatted gross, "—", then
            // the tax cell.
            TaxBandTable(
                headers = listOf("Country", "Gross", "Net", "Tax Deducted"),
                rows = detail.map { d ->
                    listOf(
                        d.countryCode,
                        d.grossIncome?.let { formatTaxCurrency(it) } ?: "—",
                        d.netIncome?.let { formatTaxCurrency(it) } ?: "—",
                        d.taxDeducted?.let { formatTaxCurrency(it) } ?: "—"
                    )
                }
            )
        }
        // Same table shape, built from a separate detail list.
        fi.allOtherIncomeReceivedWhilstAbroadDetail?.takeIf { it.isNotEmpty() }?.let { detail ->
            TaxCalcSubSectionHeader("All Other Income Received Whilst Abroad")
            TaxBandTable(
                headers = listOf("Country", "Gross", "Net", "Tax Deducted"),
                rows = detail.map { d ->
                    listOf(
                        d.countryCode,
                        d.grossIncome?.let { formatTaxCurrency(it) } ?: "—",
                        d.netIncome?.let { formatTaxCurrency(it) } ?: "—",
                        d.taxDeducted?.let { formatTaxCurrency(it) } ?: "—"
                    )
                }
            )
        }
    }
}

/**
 * A null postCessationIncome or a null receipts total drops that row.
 */
@Composable
private fun LazyItemScope.OtherIncomeItem(oi: IndividualCalculation.Calculation.OtherIncome) {
    SectionCard {
        SectionHeader("Other Income")
        InfoTable(buildList {
            // Uses formatTaxAmount, whereas the foreign card uses formatTaxCurrency.
            oi.totalOtherIncome?.let { add("Total Other Income" to formatTaxAmount(it)) }
            oi.postCessationIncome?.totalPostCessationReceipts?.let { add("Total Post-Cessation Receipts" to formatTaxAmount(it)) }
        })
    }
}
