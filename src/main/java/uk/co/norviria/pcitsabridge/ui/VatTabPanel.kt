/*
 * Renders VAT figures the caller has already loaded as a column of cards, one list item per card,
 * in a fixed order: an optional test mode note, then customer information, obligations, payments,
 * liabilities and penalties. Nothing is fetched here. Each card reads only its own parameter and
 * falls back to a "No ..." line when that parameter is null or, for the list cards, empty. The two
 * kinds of Details button only pass the chosen obligation or late payment penalty detail to the
 * caller's callback. VatCard gives every section the same titled frame, and VatRow lays out plain
 * text tables with equal-width columns.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.VatCustomerInfo
import uk.co.norviria.pcitsabridge.data.VatLiabilities
import uk.co.norviria.pcitsabridge.data.VatObligations
import uk.co.norviria.pcitsabridge.data.VatPayments
import uk.co.norviria.pcitsabridge.data.VatPenalties
import uk.co.norviria.pcitsabridge.model.ActiveAccount
import uk.co.norviria.pcitsabridge.settings.SettingsManager
import uk.co.norviria.util.PeriodUtil

/**
 * VAT tab: customer information, obligations (each with a Details button that opens the return),
 * payments, liabilities and penalties, stacked in a width-limited list. A null section shows that
 * nothing has been loaded for it.
 */
@Composable
fun VatTabPanel(
    account: ActiveAccount?,
    isTestMode: Boolean,
    vatCustomerInfo: VatCustomerInfo?,
    vatObligations: VatObligations?,
    vatPayments: VatPayments?,
    vatLiabilities: VatLiabilities?,
    vatPenalties: VatPenalties?,
    onViewDetails: (VatObligations.VatObligation) -> Unit,
    onViewPenaltyDetails: (VatPenalties.LatePaymentPenalty.VatPenaltyDetail) -> Unit,
) {
    // The box fills the window and centres the list at the top, so on a window wider than 1200dp
    // plus padding the list stays 1200dp wide with equal margins on both sides.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(12.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        LazyColumn(
            modifier = Modifier.widthIn(max = 1200.dp),
            contentPadding = PaddingValues(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The note item is added only when the caller reports test mode and
            // SettingsManager.IGNORE_TEST_MODE is false.
            if (isTestMode && !SettingsManager.IGNORE_TEST_MODE) {
                item(content = VatTabPanelContent.testModeNote)
            }
            item {
                // With no account the title still renders, with an empty name and number, as "
                // (VRN )".
                VatCard("${account?.name ?: ""} (VRN ${account?.vrn ?: ""})") {
                    if (vatCustomerInfo == null) {
                        Text("No VAT customer information")
                    } else {
                        // Dates go through PeriodUtil.date, which renders them as e.g. "06 Apr
                        // 2024"; the flat rate line appears only when the scheme is present.
                        Text("Registered: ${PeriodUtil.date(vatCustomerInfo.regDate)}")
                        vatCustomerInfo.flatRateScheme?.let {
                            Text("Flat Rate Scheme: ${it.categoryDescription} (from ${PeriodUtil.date(it.startDate)})")
                        }
                    }
                }
            }
            item {
                VatCard("Obligations") {
                    // A null obligations object and an empty list both end in the same "No VAT
                    // obligations" line. Each card is one lazy item, so all rows of a long list
                    // are composed together rather than row by row.
                    val obligations = vatObligations?.obligations ?: emptyList()
                    if (obligations.isEmpty()) {
                        Text("No VAT obligations")
                    } else {
                        VatRow(listOf("Period", "Due by", "Status"), bold = true)
                        obligations.forEach { ob ->
                            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                // Weights 0.3, 0.3, 0.3 and 0.1 split the row width 30/30/30/10
                                // among the three texts and the Details button, and an open
                                // obligation gets a bold status.
                                Text(ob.period, modifier = Modifier.weight(0.3f))
                                Text(ob.dueBy, modifier = Modifier.weight(0.3f))
                                Text(ob.statusDescription, modifier = Modifier.weight(0.3f),
                                    fontWeight = if (ob.open) FontWeight.Bold else FontWeight.Normal)
                                Button(onClick = { onViewDetails(ob) }, modifier = Modifier.weight(0.1f),
                                    content = VatTabPanelContent.detailsButtonContent)
                            }
                        }
                    }
                }
            }
            item {
                VatCard("Payments") {
                    val payments = vatPayments?.payments ?: emptyList()
                    if (payments.isEmpty()) {
                        Text("No VAT payments")
                    } else {
                        VatRow(listOf("Received", "Amount"), bold = true)
                        payments.forEach {
                            // A payment without a received date shows "-". Amounts use two
                            // decimals, no thousands separator and the default locale, so 1234.5
                            // shows as "£1234.50".
                            VatRow(listOf(it.received?.let { r -> PeriodUtil.date(r) } ?: "-", "£%.2f".format(it.amount)))
                        }
                    }
                }
            }
            item {
                VatCard("Liabilities") {
                    val liabilities = vatLiabilities?.liabilities ?: emptyList()
                    if (liabilities.isEmpty()) {
                        Text("No VAT liabilities")
                    } else {
                        // The original amount is always shown, while a missing outstanding amount
                        // or due date shows "-".
                        VatRow(listOf("Period", "Type", "Original", "Outstanding", "Due"), bold = true)
                        liabilities.forEach {
                            VatRow(listOf(
                                it.period,
                                it.type,
                                "£%.2f".format(it.originalAmount),
                                it.outstandingAmount?.let { a -> "£%.2f".format(a) } ?: "-",
                                it.due?.let { d -> PeriodUtil.date(d) } ?: "-"
                            ))
                        }
                    }
                }
            }
            item {
                VatCard("Penalties") {
                    // Only a null penalties object gives the "No VAT penalties" line. A non-null
                    // one whose totalisations and both penalty parts are null leaves the card with
                    // just its title.
                    if (vatPenalties == null) {
                        Text("No VAT penalties")
                    } else {
                        // Each total is printed only when present, so this block has anywhere from
                        // zero to four lines.
                        vatPenalties.totalisations?.let { t ->
                            t.lateSubmissionPenaltyTotalValue?.let { Text("Late submission penalties: £%.2f".format(it)) }
                            t.penalisedPrincipalTotal?.let { Text("Penalised principal: £%.2f".format(it)) }
                            t.latePaymentPenaltyPostedTotal?.let { Text("Late payment penalties posted: £%.2f".format(it)) }
                            t.latePaymentPenaltyEstimateTotal?.let { Text("Late payment penalties estimated: £%.2f".format(it)) }
                        }
                        // The heading reads e.g. "2 of 4". A missing point count shows 0 and a
                        // missing threshold shows "-", so it reads "0 of -" when both are absent.
                        vatPenalties.lateSubmissionPenalty?.let { lsp ->
                            Text("Late submission penalty points: ${lsp.summary.activePenaltyPoints ?: 0}" +
                                    " of ${lsp.summary.regimeThreshold ?: "-"}", fontWeight = FontWeight.Bold)
                            lsp.details.forEach {
                                VatRow(listOf(
                                    "${it.vatPeriodFrom?.let { d -> PeriodUtil.date(d) } ?: "-"} - ${it.vatPeriodTo?.let { d -> PeriodUtil.date(d) } ?: "-"}",
                                    it.penaltyCategory ?: "-",
                                    it.penaltyStatus ?: "-",
                                    it.chargeAmount?.let { a -> "£%.2f".format(a) } ?: "-"
                                ))
                            }
                        }
                        vatPenalties.latePaymentPenalty?.let { lpp ->
                            Text("Late payment penalties", fontWeight = FontWeight.Bold)
                            lpp.details.forEach { detail ->
                                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                    // The weights sum to 0.9 and share the width left after the
                                    // 16dp spacer. In a 916dp row, for example, the period gets
                                    // 300dp, category and status 150dp each, the amount 200dp and
                                    // the button 100dp.
                                    Text("${PeriodUtil.date(detail.principalChargeBillingFrom)} - ${PeriodUtil.date(detail.principalChargeBillingTo)}",
                                        modifier = Modifier.weight(0.3f))
                                    Text(detail.penaltyCategory, modifier = Modifier.weight(0.15f))
                                    Text(detail.penaltyStatus, modifier = Modifier.weight(0.15f))
                                    // The amount shown is the posted amount plus the accruing
                                    // amount, e.g. 50.0 and 12.5 give "£62.50".
                                    Text("£%.2f".format(detail.penaltyAmountPosted + detail.penaltyAmountAccruing),
                                        modifier = Modifier.weight(0.2f), textAlign = TextAlign.End)
                                    Spacer(modifier = Modifier.width(16.dp))
                                    Button(onClick = { onViewPenaltyDetails(detail) }, modifier = Modifier.weight(0.1f),
                                        content = VatTabPanelContent.detailsButtonContent)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Frames one section as a full-width raised card with the title in the theme's primary colour
 * above the section content. There is 8dp between each child, and the padding is wider on the end
 * side (32dp) than on the start (16dp).
 */
@Composable
private fun VatCard(title: String, content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(title, style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.primary)
            content()
        }
    }
}

/**
 * Lays out one table row with every cell given weight 1, so n cells each take 1/n of the width,
 * e.g. five liability columns at 20% each; bold is used for header rows.
 */
@Composable
private fun VatRow(cells: List<String>, bold: Boolean = false) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        cells.forEach {
            Text(it, modifier = Modifier.weight(1f), fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal)
        }
    }
}
