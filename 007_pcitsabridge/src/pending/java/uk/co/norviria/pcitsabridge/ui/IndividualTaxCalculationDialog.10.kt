package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import uk.co.norviria.pcitsabridge.data.IndividualCalculation

// Reliefs card: each sub-section is shown only when the calculation holds it.
@Composable
private fun LazyItemScope.reliefsItem(reliefs: IndividualCalculation.Calculation.Reliefs) {
    SectionCard {
        SectionHeader("Reliefs")
        reliefs.residentialFinanceCosts?.let { rfc ->
            TaxCalcSubSectionHeader("Residential Finance Costs")
            // Only non-null fields become rows. If the section exists but every field is null, the
            // header still shows above an empty table.
            InfoTable(buildList {
                rfc.adjustedTotalIncome?.let { add("Adjusted Total Income" to formatTaxCurrency(it)) }
                rfc.totalAllowableAmount?.let { add("Total Allowable Amount" to formatTaxCurrency(it)) }
                rfc.relievableAmount?.let { add("Relievable Amount" to formatTaxCurrency(it)) }
                // The rate is printed as-is with "%" appended, so 20 shows as "20%" and 0.2 would
                // show as "0.2%".
                rfc.rate?.let { add("Rate" to "$it%") }
                rfc.totalResidentialFinanceCostsRelief?.let { add("Total Relief" to formatTaxCurrency(it)) }
            })
        }
        reliefs.foreignTaxCreditRelief?.let { ftc ->
            TaxCalcSubSectionHeader("Foreign Tax Credit Relief")
            InfoTable(buildList {
                ftc.customerCalculatedRelief?.let { add("Customer Calculated" to if (it) "Yes" else "No") }
                ftc.totalForeignTaxCreditRelief?.let { add("Total FTCR" to formatTaxCurrency(it)) }
                ftc.foreignTaxCreditReliefOnProperty?.let { add("On Property" to formatTaxCurrency(it)) }
                ftc.foreignTaxCreditReliefOnDividends?.let { add("On Dividends" to formatTaxCurrency(it)) }
                ftc.foreignTaxCreditReliefOnSavings?.let { add("On Savings" to formatTaxCurrency(it)) }
                ftc.foreignTaxCreditReliefOnForeignIncome?.let { add("On Foreign Income" to formatTaxCurrency(it)) }
            })
        }
        // Shown as a single row with no sub-header, and only when the nested amount is present.
        reliefs.topSlicingRelief?.amount?.let { v ->
            InfoTable(listOf("Top Slicing Relief" to formatTaxCurrency(v)))
        }
        reliefs.basicRateExtension?.let { bre ->
            TaxCalcSubSectionHeader("Basic Rate Extension")
            InfoTable(buildList {
                bre.totalBasicRateExtension?.let { add("Total Basic Rate Extension" to formatTaxCurrency(it)) }
                bre.giftAidRelief?.let { add("Gift Aid Relief" to formatTaxAmount(it)) }
                bre.pensionContributionReliefs?.let { add("Pension Contribution Reliefs" to formatTaxCurrency(it)) }
            })
        }
        reliefs.giftAidTaxReductionWhereBasicRateDiffers?.amount?.let { v ->
            InfoTable(listOf("Gift Aid Tax Reduction (Basic Rate Differs)" to formatTaxCurrency(v)))
        }
        // An empty list is treated like a missing one, so the "Reliefs Claimed" header never
        // appears above a table with no rows.
        reliefs.reliefsClaimed?.takeIf { it.isNotEmpty() }?.let { claims ->
            TaxCalcSubSectionHeader("Reliefs Claimed")
            TaxBandTable(
                headers = listOf("Type", "Claimed", "Allowable", "Used", "Rate"),
                rows = claims.map { rc ->
                    listOf(
                        rc.type,
                        rc.amountClaimed?.let { formatTaxCurrency(it) } ?: "—",
                        rc.allowableAmount?.let { formatTaxCurrency(it) } ?: "—",
                        rc.amountUsed?.let { formatTaxCurrency(it) } ?: "—",
                        rc.rate?.let { "$it%" } ?: "—"
                    )
                }
            )
        }
    }
}

@Composable
private fun ColumnScope.marriageAllowanceTransferredInCard(
    ma: IndividualCalculation.Calculation.MarriageAllowanceTransferredIn
) {
    // This card has no SectionCard of its own, so it draws into the caller's column.
    SectionHeader("Marriage Allowance Transferred In")
    InfoTable(buildList {
        ma.amount?.let { add("Amount" to formatTaxCurrency(it)) }
        ma.rate?.let { add("Rate" to "$it%") }
    })
}
