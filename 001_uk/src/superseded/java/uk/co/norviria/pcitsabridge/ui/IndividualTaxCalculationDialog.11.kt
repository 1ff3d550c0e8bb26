/*
 * Renders the reliefs and the marriage-allowance-transferred-in parts of an individual tax
 * calculation as Compose cards for a lazy list. Each composable turns nullable fields into
 * label/value rows, adding a row only when its value is present. It then passes those rows to
 * InfoTable or TaxBandTable. The LazyListScope extensions wrap each card in one list item, so they
 * are called from a lazy list's content block.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import uk.co.norviria.pcitsabridge.data.IndividualCalculation

@Composable
private fun ReliefsSection(reliefs: IndividualCalculation.Calculation.Reliefs) {
    SectionCard {
        SectionHeader("Reliefs")
        // Each optional subsection is drawn only when its object is non-null. If the object exists
        // but all its fields are null, the header still appears above an empty row list.
        reliefs.residentialFinanceCosts?.let { rfc ->
            TaxCalcSubSectionHeader("Residential Finance Costs")
            InfoTable(
                buildList {
                    rfc.adjustedTotalIncome?.let { add("Adjusted Total Income" to formatTaxCurrency(it)) }
                    rfc.totalAllowableAmount?.let { add("Total Allowable Amount" to formatTaxCurrency(it)) }
                    rfc.relievableAmount?.let { add("Relievable Amount" to formatTaxCurrency(it)) }
                    // The rate is printed as stored with a percent sign appended, so 20 renders as
                    // "20%" with no scaling.
                    rfc.rate?.let { add("Rate" to "$it%") }
                    rfc.totalResidentialFinanceCostsRelief?.let { add("Total Relief" to formatTaxCurrency(it)) }
                }
            )
        }
        reliefs.foreignTaxCreditRelief?.let { ftcr ->
            TaxCalcSubSectionHeader("Foreign Tax Credit Relief")
            InfoTable(
                buildList {
                    // The boolean flag is shown as Yes or No rather than its raw value.
                    ftcr.customerCalculatedRelief?.let { add("Customer Calculated" to if (it) "Yes" else "No") }
                    ftcr.totalForeignTaxCreditRelief?.let { add("Total FTCR" to formatTaxCurrency(it)) }
                    ftcr.foreignTaxCreditReliefOnProperty?.let { add("On Property" to formatTaxCurrency(it)) }
                    ftcr.foreignTaxCreditReliefOnDividends?.let { add("On Dividends" to formatTaxCurrency(it)) }
                    ftcr.foreignTaxCreditReliefOnSavings?.let { add("On Savings" to formatTaxCurrency(it)) }
                    ftcr.foreignTaxCreditReliefOnForeignIncome?.let { add("On Foreign Income" to formatTaxCurrency(it)) }
                }
            )
        }
        // Top slicing relief has no subsection header, and its single-row table appears only when
        // both the object and its amount are present.
        reliefs.topSlicingRelief?.amount?.let { amount -> InfoTable(listOf("Top Slicing Relief" to formatTaxCurrency(amount))) }
        reliefs.basicRateExtension?.let { bre ->
            TaxCalcSubSectionHeader("Basic Rate Extension")
            InfoTable(
                buildList {
                    bre.totalBasicRateExtension?.let { add("Total Basic Rate Extension" to formatTaxCurrency(it)) }
                    bre.giftAidRelief?.let { add("Gift Aid Relief" to formatTaxAmount(it)) }
                    bre.pensionContributionReliefs?.let { add("Pension Contribution Reliefs" to formatTaxCurrency(it)) }
                }
            )
        }
        reliefs.giftAidTaxReductionWhereBasicRateDiffers?.amount?.let { amount ->
            InfoTable(listOf("Gift Aid Tax Reduction (Basic Rate Differs)" to formatTaxCurrency(amount)))
        }
        // takeIf turns an empty list into null, so zero claims produce neither a header nor a
        // table.
        reliefs.reliefsClaimed?.takeIf { it.isNotEmpty() }?.let { claims ->
            TaxCalcSubSectionHeader("Reliefs Claimed")
            // Each row holds five cells in the same order as the headers given to TaxBandTable,
            // and a missing value becomes a dash so the columns stay aligned.
            val rows = claims.map { r ->
                listOf(
                    r.type,
                    r.amountClaimed?.let { formatTaxCurrency(it) } ?: "—",
                    r.allowableAmount?.let { formatTaxCurrency(it) } ?: "—",
                    r.amountUsed?.let { formatTaxCurrency(it) } ?: "—",
                    r.rate?.let { "$it%" } ?: "—"
                )
            }
            TaxBandTable(listOf("Type", "Claimed", "Allowable", "Used", "Rate"), rows)
        }
    }
}

private fun LazyListScope.reliefsSection(
    reliefs: IndividualCalculation.Calculation.Reliefs
) {
    // The whole card is one lazy item, so it is composed as a unit when it scrolls into view.
    item { ReliefsSection(reliefs) }
}

@Composable
private fun MarriageAllowanceTransferredInSection(ma: IndividualCalculation.Calculation.MarriageAllowanceTransferredIn) {
    SectionCard {
        SectionHeader("Marriage Allowance Transferred In")
        InfoTable(
            buildList {
                // A null amount and a null rate leave the section header above an empty table.
                ma.amount?.let { add("Amount" to formatTaxCurrency(it)) }
                ma.rate?.let { add("Rate" to "$it%") }
            }
        )
    }
}

private fun LazyListScope.marriageAllowanceSection(
    ma: IndividualCalculation.Calculation.MarriageAllowanceTransferredIn
) {
    item { MarriageAllowanceTransferredInSection(ma) }
}
