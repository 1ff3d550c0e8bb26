/*
 * Renders a scrollable dialog that lays out an individual tax calculation as a column of cards.
 * For intent-to-amend and intent-to-finalise calculations it also offers a send action for the
 * declaration. IndividualTaxCalculationDialog unpacks the metadata, inputs and tax figures, builds
 * a control row with print, send and dismiss actions, and passes the figures to
 * IndividualTaxCalculationList inside AppDialog. That list remembers one LazyListScope builder,
 * and addIndividualTaxCalculationItems adds cards to it in a fixed order, skipping sections whose
 * data is null or empty. Helpers come in two styles: LazyItemScope functions that the builder
 * wraps in item, and LazyListScope functions that add their own item; both put their rows in
 * SectionCard through InfoTable or TaxBandTable.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.awt.image.BufferedImage
import kotlinx.coroutines.launch
import uk.co.norviria.pcitsabridge.data.IndividualCalculation
import uk.co.norviria.pcitsabridge.model.ActiveAccount
import uk.co.norviria.pcitsabridge.model.SubmissionProgress
import uk.co.norviria.pcitsabridge.util.Util
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import uk.co.norviria.pcitsabridge.data.IndividualCalculation.Calculation
import uk.co.norviria.pcitsabridge.data.IndividualCalculation.Calculation.TaxCalculation.IncomeTax
import uk.co.norviria.pcitsabridge.data.IndividualCalculation.Calculation.TaxCalculation.IncomeTax.IncomeTaxComponent
import uk.co.norviria.pcitsabridge.data.IndividualCalculation.Calculation.TaxCalculation.Nics
import uk.co.norviria.pcitsabridge.data.IndividualCalculation.Calculation.TaxCalculation.Nics.Class4Nics
import uk.co.norviria.util.PeriodUtil
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

/**
 * Entry point of the dialog. It decides whether a declaration can be sent from
 * meta.calculationType and builds the submit row from that choice. The remembered
 * confirmedDeclaration flag is the only state it owns. The callbacks are not called here:
 * onConfirmDeclaration runs from the submit lambda, onPrint from the print action, and onDismiss
 * is passed both to AppDialog and to the control row. The activeAccount and submissionProgress
 * parameters are not read in this body.
 */
@Composable
fun IndividualTaxCalculationDialog(
    activeAccount: ActiveAccount,
    isTestMode: Boolean,
    submissionProgress: SubmissionProgress,
    individualTaxCalculation: IndividualCalculation,
    onConfirmDeclaration: (String, String) -> Unit,
    onPrint: (List<BufferedImage>) -> Unit,
    onDismiss: () -> Unit
) {
    // These values are read on every recomposition and passed on unchanged to the list body, which
    // decides what to show from their nullness.
    val meta = individualTaxCalculation.metadata
    val inputs = individualTaxCalculation.inputs
    val personal = inputs.personalInformation
    val incomeSources = inputs.incomeSources
    val calculation = individualTaxCalculation.calculation
    // The safe calls chain, so a missing calculation or taxCalculation leaves incomeTax, nics and
    // cgt null as well. The list then adds no items for them.
    val taxCalc = calculation?.taxCalculation
    val incomeTax = taxCalc?.incomeTax
    val nics = taxCalc?.nics
    val cgt = taxCalc?.capitalGainsTax
    // Messages may be null. The list also skips a Messages object whose error, warning and info
    // lists are all null or empty.
    val messages = individualTaxCalculation.messages

    // Starts false each time the dialog enters composition and survives recompositions through
    // remember. Only the submit lambda sets it to true, and nothing in this function sets it back.
    var confirmedDeclaration by remember { mutableStateOf(false) }

    // Read only by the submit lambda, which animates this state back to offset 0 after a
    // declaration is sent.
    val scrollState = rememberScrollState()
    // animateScrollTo is a suspend function, so the submit lambda needs a coroutine scope. This
    // scope is bound to the dialog's composition and is cancelled when the dialog leaves it.
    val scope = rememberCoroutineScope()

    // Only an intent-to-amend or intent-to-finalise calculation can be confirmed; any other
    // calculationType offers no declaration.
    val confirmType = when (meta.calculationType) {
        "intent-to-amend" -> "confirm-amendment"
        "intent-to-finalise" -> "final-declaration"
        else -> ""
    }
    // For example, "intent-to-finalise" maps to "final-declaration", which is non-empty, so
    // submitEnabled is true. Any other type gives "" and false.
    val submitEnabled = confirmType.isNotEmpty()

    // Keyed on the confirm type worked out above, so the button text and submitEnabled agree. An
    // empty confirmType gives an empty text.
    val sendButtonText = when (confirmType) {
        "final-declaration" -> "Send Final Declaration"
        "confirm-amendment" -> "Send Amendment"
        else -> ""
    }

    // Built from the period end date of the metadata, formatted through PeriodUtil.date, and from
    // the test-mode flag. Once confirmedDeclaration is true the message becomes the empty string
    // for every later recomposition.
    val confirmMsg = if (!confirmedDeclaration) {
        Util.getFinalDeclarationConfirmationMessage(PeriodUtil.date(meta.periodTo), isTestMode)
    } else {
        ""
    }

    // No submit action when there is nothing to send
    val onSubmit =
        if (sendButtonText.isNotEmpty()) {
            // Keying remember on the scope, the scroll state, the callback, meta and confirmType
            // keeps the lambda's identity stable across recompositions. A new lambda, capturing
            // the new calculationId and type, is made only when one of these changes.
            remember<() -> Unit>(
                scope,
                scrollState,
                onConfirmDeclaration,
                meta,
                confirmType
            ) {
                {
                    // The flag is set first, so the next recomposition drops the confirmation
                    // message. Then the callback gets the id and type, for example (calculationId,
                    // "final-declaration"), and only then is the scroll launched.
                    confirmedDeclaration = true
                    onConfirmDeclaration(meta.calculationId, confirmType)
                    // launch returns at once, so the callback has already been called before the
                    // scroll animation starts running.
                    scope.launch { scrollState.animateScrollTo(0) }
                }
            }
        } else {
            // A null submit action is passed to the row whenever there is no button text, that is,
            // for every calculation type other than the two confirmable ones.
            null
        }

    // Remembered on onPrint only, so the lambda is rebuilt when the print callback changes. It
    // calls onPrint with an empty image list.
    val printAction: () -> Unit =
        remember(
            onPrint
        ) {
            { onPrint(emptyList()) }
        }
    // All six pieces are computed above before this single call, and its result becomes
    // AppDialog's controlRow. The order of arguments must match generateSubmitButtonRow's
    // parameter order.
    val submitRow = generateSubmitButtonRow(
        confirmMsg,
        sendButtonText,
        submitEnabled,
        printAction,
        onSubmit,
        onDismiss
    )
    // The dialog has a fixed size of 1000 by 800 dp, and its title carries the tax year from the
    // metadata. The same onDismiss closes the dialog and is used by the control row.
    AppDialog(
        title = "Tax Calculation — ${meta.taxYear}",
        width = 1000.dp,
        height = 800.dp,
        onDismiss = onDismiss,
        controlRow = submitRow
    ) {
        // The body receives the pieces unpacked above rather than the whole calculation. Each
        // piece is a key of the remembered list builder, so any change rebuilds the items.
        IndividualTaxCalculationList(
            isTestMode,
            meta,
            messages,
            calculation,
            incomeTax,
            nics,
            cgt,
            taxCalc,
            incomeSources,
            inputs,
            personal
        )
    }
}

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////

@Composable
fun SectionCard(
    printControl: PrintControl? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // A non-null printControl only switches the card to a transparent container colour and is not
    // read otherwise. The elevation is 4 dp in both cases.
    val modifier = Modifier.fillMaxWidth()
    Card(
        modifier = modifier,
        colors = if (printControl != null) CardDefaults.cardColors(containerColor = Color.Transparent) else CardDefaults.cardColors(),
        elevation = CardDefaults.cardElevation(4.dp)
    ) {
        // Callers put their headers and tables straight into this 12 dp padded column through the
        // ColumnScope receiver of content.
        Column(Modifier.padding(12.dp)) {
            content()
        }
    }
}

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////

/** Shows one income tax component: a summary table, then its tax bands if there are any. */
@Composable
internal fun IncomeTaxComponentSection(
    title: String,
    component: IndividualCalculation.Calculation.TaxCalculation.IncomeTax.IncomeTaxComponent
) {
    // The header is drawn before the early return below, so a component without bands still shows
    // its title and its summary table.
    TaxCalcSubSectionHeader(title)
    // Summary rows
    InfoTable(
        listOf(
            "Income Received" to formatTaxAmount(component.incomeReceived),
            "Allowances Allocated" to formatTaxAmount(component.allowancesAllocated),
            "Taxable Income" to formatTaxAmount(component.taxableIncome),
            "Income Tax Amount" to formatTaxCurrency(component.incomeTaxAmount)
        )
    )
    // Per-band breakdown
    val bands = component.taxBands?.takeIf { it.isNotEmpty() } ?: return
    // Reaching here means the band list was non-null and non-empty. For a null or empty list the
    // return above skips both the spacer and the band table.
    Spacer(Modifier.height(4.dp))
    // Five headers and five cells per band keep the columns aligned. The rate is interpolated as
    // it stands and followed by a percent sign, for example a rate of 20 shows as "20%".
    TaxBandTable(
        headers = listOf("Band", "Rate", "Band Limit", "Income", "Tax Amount"),
        rows = bands.map { band ->
            listOf(
                band.name,
                "${band.rate}%",
                formatTaxAmount(band.bandLimit),
                formatTaxAmount(band.income),
                formatTaxCurrency(band.taxAmount)
            )
        }
    )
}

/** Section header styled for tax calculation sub-sections. */
@Composable
internal fun TaxCalcSubSectionHeader(title: String) {
    Text(
        text = title,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontWeight = FontWeight.SemiBold,
        fontStyle = FontStyle.Italic,
        fontSize = 15.sp,
        modifier = Modifier.padding(top = 8.dp, bottom = 4.dp)
    )
}

/** Bordered table of pre-formatted string rows with a header band. */
@Composable
internal fun TaxBandTable(headers: List<String>, rows: List<List<String>>) {
    // Each column gets an equal share taken from the header count, for example 0.2 each for five
    // headers. Data cells reuse the same weight, so rows whose cell count matches the headers stay
    // aligned with the header band.
    val weight = 1f / headers.size
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(4.dp)),
    ) {
        // Header row
        Surface(color = MaterialTheme.colorScheme.surfaceVariant) {
            Row(modifier = Modifier.padding(8.dp)) {
                // The first column is start-aligned as a label, and all later columns are
                // end-aligned so that figures line up on the right.
                headers.forEachIndexed { i, h ->
                    Text(
                        text = h,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(weight),
                        textAlign = if (i == 0) TextAlign.Start else TextAlign.End,
                    )
                }
            }
        }
        // Data rows
        rows.forEach { row ->
            HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
            // A divider is drawn before every data row, including the first, which separates the
            // first row from the header band.
            Row(modifier = Modifier.padding(8.dp)) {
                row.forEachIndexed { i, cell ->
                    Text(
                        text = cell,
                        modifier = Modifier.weight(weight),
                        textAlign = if (i == 0) TextAlign.Start else TextAlign.End,
                    )
                }
            }
        }
    }
}

/**
 * Invoked inside item by the list builder, which only calls it when at least one of the three
 * lists has entries. Errors, warnings and info are shown in that order, coloured with the error,
 * tertiary and primary theme colours.
 */
@Composable
private fun LazyItemScope.messagesItem(msgs: IndividualCalculation.Messages) {
    SectionCard {
        SectionHeader("Messages")
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            msgs.errors?.forEach { msg ->
                TaxCalcMessageRow("Error", msg.text, MaterialTheme.colorScheme.error)
            }
            msgs.warnings?.forEach { msg ->
                TaxCalcMessageRow("Warning", msg.text, MaterialTheme.colorScheme.tertiary)
            }
            msgs.info?.forEach { msg ->
                TaxCalcMessageRow("Info", msg.text, MaterialTheme.colorScheme.primary)
            }
        }
    }
}

/**
 * Only the totals that are non-null become rows. If all five are null the card shows its header
 * over an empty table.
 */
@Composable
private fun LazyItemScope.incomeSummaryItem(totals: IndividualCalculation.Calculation.IncomeSummaryTotals) {
    SectionCard {
        SectionHeader("Income Summary Totals")
        InfoTable(buildList<Pair<String, String>> {
            totals.totalSelfEmploymentProfit?.let { add("Self-Employment Profit" to formatTaxAmount(it)) }
            totals.totalPropertyProfit?.let { add("Property Profit" to formatTaxAmount(it)) }
            totals.totalUKOtherPropertyProfit?.let { add("UK Other Property Profit" to formatTaxAmount(it)) }
            totals.totalForeignPropertyProfit?.let { add("Foreign Property Profit" to formatTaxAmount(it)) }
            totals.totalEmploymentIncome?.let { add("Employment Income" to formatTaxAmount(it)) }
        })
    }
}

/**
 * A ColumnScope variant that shows three dividend totals with no card of its own. The caller
 * supplies the surrounding column.
 */
@Composable
private fun ColumnScope.dividendsSection(d: IndividualCalculation.Calculation.DividendsIncome) {
    SectionHeader("Dividends Income")
    InfoTable(buildList<Pair<String, String>> {
        d.totalChargeableDividends?.let { add("Total Chargeable Dividends" to formatTaxAmount(it)) }
        d.totalUkDividends?.let { add("Total UK Dividends" to formatTaxAmount(it)) }
        d.chargeableForeignDividends?.let { add("Chargeable Foreign Dividends" to formatTaxAmount(it)) }
    })
}

/**
 * Unlike the LazyItemScope helpers, this extension adds its own item, so the builder calls it
 * directly without wrapping it in item.
 */
private fun LazyListScope.dividendsIncomeItem(
    d: Calculation.DividendsIncome,
) {
    item {
        SectionCard {
            SectionHeader("Dividends Income")
            // Only the totals present are listed, and the detail table below is added only for a
            // non-empty list of dividends.
            val incomeRows = buildList {
                d.totalUkAndForeignDividends?.let {
                    add("Total UK & Foreign Dividends" to formatTaxAmount(it))
                }
                d.totalChargeableDividends?.let {
                    add("Total Chargeable Dividends" to formatTaxAmount(it))
                }
            }
            InfoTable(incomeRows)

            val detailList = d.dividendsIncome?.takeIf { it.isNotEmpty() }
            if (detailList != null) {
                TaxCalcSubSectionHeader("Dividends Income Detail")
                // Missing optional fields show as a dash, while incomeSourceType is always printed
                // as given. Six headers match the six cells of each row.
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

/**
 * Adds its own item. The card holds the totals and then up to two detail tables, for UK and
 * foreign income, each skipped when its list is null or empty.
 */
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

            // Rows in the UK table carry a source name column, with a dash when the name is
            // absent.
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

            // The foreign table shows countryCode directly with no dash fallback, in the place
            // where the UK table shows a name.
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

/**
 * Adds its own item holding up to five gain totals. Each total is listed only when it is non-null.
 */
private fun LazyListScope.chargeableEventGainsItem(
    cegi: Calculation.ChargeableEventGainsIncome,
) {
    item {
        SectionCard {
            SectionHeader("Chargeable Event Gains Income")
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

// Foreign income card: summary table, then per-country tables for the non-empty detail lists.
private fun LazyListScope.foreignIncomeItem(foreignIncome: IndividualCalculation.Calculation.ForeignIncome) {
    // The builder calls this directly because it already wraps its content in item.
    item {
        SectionCard {
            SectionHeader("Foreign Income")

            InfoTable(buildList {
                // Foreign income figures use formatTaxCurrency throughout, unlike the whole-amount
                // formatter used on most totals elsewhere in this file.
                foreignIncome.chargeableOverseasPensionsStateBenefitsRoyalties?.let { add("Chargeable Overseas Pensions / Benefits / Royalties" to formatTaxCurrency(it)) }
                foreignIncome.chargeableAllOtherIncomeReceivedWhilstAbroad?.let { add("Other Income Received Whilst Abroad" to formatTaxCurrency(it)) }
                foreignIncome.totalForeignBenefitsAndGifts?.let { add("Total Foreign Benefits & Gifts" to formatTaxCurrency(it)) }
                // This row needs both the nested overseasIncomeAndGains object and its gainAmount
                // to be present.
                foreignIncome.overseasIncomeAndGains?.gainAmount?.let { add("Overseas Income & Gains" to formatTaxCurrency(it)) }
            })

            // The two detail tables share the same four-column layout. Each table appears only
            // when its list is non-empty.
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
 * Adds its own item. Post-cessation receipts come from a nested object and are listed only when
 * both that object and the total are present.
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

// Sections of the individual tax calculation dialog for share schemes income,
// transition profit and royalty payments, each built from a list of labelled
// rows and optional detail tables.

@Composable
private fun ColumnScope.shareSchemesIncomeContent(ssi: IndividualCalculation.Calculation.ShareSchemesIncome) {
    // Content for the share schemes card. The header and the total table are always drawn, even
    // when the total is null and the table is empty.
    SectionHeader("Share Schemes Income")

    val infoRows = buildList {
        ssi.totalIncome?.let { add("Total Income" to formatTaxCurrency(it)) }
    }
    InfoTable(infoRows)

    // The detail table is skipped for a null or empty list. The taxable amount is formatted
    // without a null check, while a missing employer name shows as a dash.
    ssi.shareSchemeDetail?.takeIf { it.isNotEmpty() }?.let { detail ->
        TaxCalcSubSectionHeader("Share Scheme Details")
        val headers = listOf("Type", "Employer", "Taxable Amount")
        val rows = detail.map { d ->
            listOf(
                d.type,
                d.employerName ?: "—",
                formatTaxCurrency(d.taxableAmount)
            )
        }
        TaxBandTable(headers, rows)
    }
}

/**
 * Wraps the content in its own item and card, the same pattern used by the transition profit and
 * royalty payment helpers below.
 */
private fun LazyListScope.shareSchemesIncomeItem(ssi: IndividualCalculation.Calculation.ShareSchemesIncome) {
    item { SectionCard { shareSchemesIncomeContent(ssi) } }
}

@Composable
private fun ColumnScope.transitionProfitContent(tp: IndividualCalculation.Calculation.TransitionProfit) {
    // The detail entries are shown as stacked InfoTables rather than one TaxBandTable, because
    // each entry has a varying set of optional rows.
    SectionHeader("Transition Profit")

    val infoRows = buildList {
        tp.totalTaxableTransitionProfit?.let { add("Total Taxable Transition Profit" to formatTaxAmount(it)) }
    }
    InfoTable(infoRows)

    tp.transitionProfitDetail?.takeIf { it.isNotEmpty() }?.let { details ->
        TaxCalcSubSectionHeader("Detail")
        // Dividers go only between entries. For three details, indices 0 and 1 are followed by a
        // divider and index 2, the last, is not.
        details.forEachIndexed { index, d ->
            val detailRows = buildList {
                d.incomeSourceName?.let { add("Income Source" to it) }
                // The profit amount is added for every detail, while every other row depends on
                // its field being non-null.
                add("Transition Profit Amount" to formatTaxCurrency(d.transitionProfitAmount))
                d.transitionProfitAccelerationAmount?.let { add("Acceleration Amount" to formatTaxCurrency(it)) }
                d.totalTransitionProfit?.let { add("Total Transition Profit" to formatTaxAmount(it)) }
                d.broughtForwardIncomeTaxLossesUsed?.let { add("Brought Forward Losses Used" to formatTaxAmount(it)) }
                d.transitionProfitsAfterIncomeTaxLossDeductions?.let { add("Profit After Loss Deductions" to formatTaxAmount(it)) }
            }
            InfoTable(detailRows)
            if (index < details.lastIndex) {
                HorizontalDivider(
                    color = MaterialTheme.colorScheme.outlineVariant,
                    thickness = 0.5.dp
                )
            }
        }
    }
}

private fun LazyListScope.transitionProfitItem(tp: IndividualCalculation.Calculation.TransitionProfit) {
    item { SectionCard { transitionProfitContent(tp) } }
}

@Composable
private fun ColumnScope.royaltyPaymentsContent(rp: IndividualCalculation.Calculation.RoyaltyPayments) {
    // The rate is shown as the raw value with a percent sign, and the two amounts go through
    // formatTaxAmount.
    SectionHeader("Royalty Payments")

    val infoRows = buildList {
        rp.royaltyPaymentsAmount?.let { add("Royalty Payments Amount" to formatTaxAmount(it)) }
        rp.grossRoyaltyPayments?.let { add("Gross Royalty Payments" to formatTaxAmount(it)) }
        rp.rate?.let { add("Rate" to "${it}%") }
    }
    InfoTable(infoRows)
}

private fun LazyListScope.royaltyPaymentsItem(rp: IndividualCalculation.Calculation.RoyaltyPayments) {
    item { SectionCard { royaltyPaymentsContent(rp) } }
}

/**
 * Reuses IncomeTaxComponentSection, so gains on life policies get the same summary and band tables
 * as the other income tax components.
 */
@Composable
private fun LazyItemScope.lifePoliciesGainsItem(
    component: IncomeTaxComponent,
) {
    SectionCard {
        IncomeTaxComponentSection("Gains on Life Policies", component)
    }
}

/**
 * The card's contents come entirely from incomeTaxDetails, called with the ColumnScope receiver of
 * the card.
 */
@Composable
private fun LazyItemScope.incomeTaxItem(
    incomeTax: IncomeTax,
) {
    SectionCard {
        incomeTaxDetails(incomeTax)
    }
}

@Composable
private fun LazyItemScope.nicsItem(
    nics: Nics,
) {
    SectionCard {
        SectionHeader("National Insurance Contributions")
        // Rows are collected in order: Class 2 first, then Class 4, then the overall total. Both
        // Class 2 and Class 4 are skipped when their objects are null.
        val items = mutableListOf<Pair<String, String>>()
        nics.class2Nics?.let { c2 ->
            items.add("Class 2 — Under Small Profit Threshold" to if (c2.underSmallProfitThreshold) "Yes" else "No")
            c2.underLowerProfitThreshold?.let { items.add("Class 2 — Under Lower Profit Threshold" to if (it) "Yes" else "No") }
            c2.weeklyRate?.let { items.add("Class 2 Weekly Rate" to formatTaxCurrency(it)) }
            c2.weeks?.let { items.add("Class 2 Weeks" to it.toString()) }
            c2.amount?.let { items.add("Class 2 Amount" to formatTaxCurrency(it)) }
        }
        nics.class4Nics?.let { c4 ->
            c4.totalIncomeLiableToClass4Charge?.let { items.add("Income Liable to Class 4" to formatTaxAmount(it)) }
            c4.totalIncomeChargeableToClass4?.let { items.add("Income Chargeable to Class 4" to formatTaxAmount(it)) }
            // The Class 4 total is always listed when Class 4 data exists. The two income figures
            // above it are listed only if present.
            items.add("Class 4 Total Amount" to formatTaxCurrency(c4.totalAmount))
        }
        nics.totalNic?.let { items.add("Total NIC" to formatTaxCurrency(it)) }
        InfoTable(items)
    }
}

/**
 * The builder adds this card only for a non-empty band list. It has no SectionHeader of its own
 * and follows the NICs card as a sub-section.
 */
@Composable
private fun LazyItemScope.classFourBandsItem(
    bands: List<Class4Nics.Nic4Band>,
) {
    SectionCard {
        TaxCalcSubSectionHeader("Class 4 NIC Bands")
        val headers = listOf("Band", "Rate", "Income", "Amount")
        val rows =
            bands.map { b ->
                listOf(b.name, "${b.rate}%", formatTaxAmount(b.income), formatTaxCurrency(b.amount))
            }
        TaxBandTable(headers, rows)
    }
}

// Composable that renders a single item in the capital gains tax section on a LazyColumn
@Composable
private fun LazyItemScope.capitalGainsItem(
    capitalGains: IndividualCalculation.Calculation.TaxCalculation.CapitalGainsTax
) {
    SectionCard {
        CapitalGainsTaxSection(capitalGains)
    }
}

// Composable that renders a single item in the overall tax liability section on a LazyColumn
@Composable
private fun LazyItemScope.taxLiabilityItem(
    tc: IndividualCalculation.Calculation.TaxCalculation
) {
    // Built from the whole TaxCalculation rather than one component, so this card is added
    // whenever taxCalculation itself is non-null.
    SectionCard {
        SectionHeader("Overall Tax Liability")

        // Only figures that are present are listed, apart from the total due
        val rows = buildList {
            add("Total Income Tax & NICs Due" to formatTaxCurrency(tc.totalIncomeTaxAndNicsDue))
            tc.totalIncomeTaxNicsCharged?.let { add("Total Income Tax & NICs Charged" to formatTaxCurrency(it)) }
            tc.totalTaxDeductedBeforeCodingOut?.let { add("Tax Deducted Before Coding Out" to formatTaxCurrency(it)) }
            tc.saUnderpaymentsCodedOut?.let { add("SA Underpayments Coded Out" to formatTaxCurrency(it)) }
            tc.totalTaxDeducted?.let { add("Total Tax Deducted" to formatTaxCurrency(it)) }
            tc.totalStudentLoansRepaymentAmount?.let { add("Student Loans Repayment" to formatTaxCurrency(it)) }
            tc.totalAnnuityPaymentsTaxCharged?.let { add("Annuity Payments Tax" to formatTaxCurrency(it)) }
            tc.totalRoyaltyPaymentsTaxCharged?.let { add("Royalty Payments Tax" to formatTaxCurrency(it)) }
            tc.totalIncomeTaxAndNicsAndCgt?.let { add("Total Income Tax, NICs & CGT" to formatTaxCurrency(it)) }
        }

        InfoTable(rows)
    }
}

// Reliefs card: each sub-section is shown only when the calculation holds it.
@Composable
private fun LazyItemScope.reliefsItem(reliefs: IndividualCalculation.Calculation.Reliefs) {
    // Sub-sections are drawn in a fixed order. Top slicing relief and gift aid tax reduction
    // appear as single-row tables with no sub-header.
    SectionCard {
        SectionHeader("Reliefs")
        reliefs.residentialFinanceCosts?.let { rfc ->
            TaxCalcSubSectionHeader("Residential Finance Costs")
            InfoTable(buildList {
                rfc.adjustedTotalIncome?.let { add("Adjusted Total Income" to formatTaxCurrency(it)) }
                rfc.totalAllowableAmount?.let { add("Total Allowable Amount" to formatTaxCurrency(it)) }
                rfc.relievableAmount?.let { add("Relievable Amount" to formatTaxCurrency(it)) }
                rfc.rate?.let { add("Rate" to "$it%") }
                rfc.totalResidentialFinanceCostsRelief?.let { add("Total Relief" to formatTaxCurrency(it)) }
            })
        }
        reliefs.foreignTaxCreditRelief?.let { ftc ->
            TaxCalcSubSectionHeader("Foreign Tax Credit Relief")
            InfoTable(buildList {
                // A present Boolean becomes "Yes" or "No", and a null one adds no row.
                ftc.customerCalculatedRelief?.let { add("Customer Calculated" to if (it) "Yes" else "No") }
                ftc.totalForeignTaxCreditRelief?.let { add("Total FTCR" to formatTaxCurrency(it)) }
                ftc.foreignTaxCreditReliefOnProperty?.let { add("On Property" to formatTaxCurrency(it)) }
                ftc.foreignTaxCreditReliefOnDividends?.let { add("On Dividends" to formatTaxCurrency(it)) }
                ftc.foreignTaxCreditReliefOnSavings?.let { add("On Savings" to formatTaxCurrency(it)) }
                ftc.foreignTaxCreditReliefOnForeignIncome?.let { add("On Foreign Income" to formatTaxCurrency(it)) }
            })
        }
        reliefs.topSlicingRelief?.amount?.let { v ->
            InfoTable(listOf("Top Slicing Relief" to formatTaxCurrency(v)))
        }
        reliefs.basicRateExtension?.let { bre ->
            TaxCalcSubSectionHeader("Basic Rate Extension")
            InfoTable(buildList {
                bre.totalBasicRateExtension?.let { add("Total Basic Rate Extension" to formatTaxCurrency(it)) }
                // Gift aid relief goes through formatTaxAmount, while the other two basic rate
                // extension figures use formatTaxCurrency.
                bre.giftAidRelief?.let { add("Gift Aid Relief" to formatTaxAmount(it)) }
                bre.pensionContributionReliefs?.let { add("Pension Contribution Reliefs" to formatTaxCurrency(it)) }
            })
        }
        reliefs.giftAidTaxReductionWhereBasicRateDiffers?.amount?.let { v ->
            InfoTable(listOf("Gift Aid Tax Reduction (Basic Rate Differs)" to formatTaxCurrency(v)))
        }
        // Missing amounts and rates in a claim show as a dash. The claim type is printed as given.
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

/**
 * A ColumnScope section reused by marriageAllowanceItem. Amount and rate are each listed only when
 * present.
 */
@Composable
private fun ColumnScope.marriageAllowanceTransferredInCard(
    ma: IndividualCalculation.Calculation.MarriageAllowanceTransferredIn
) {
    SectionHeader("Marriage Allowance Transferred In")
    InfoTable(buildList {
        ma.amount?.let { add("Amount" to formatTaxCurrency(it)) }
        ma.rate?.let { add("Rate" to "$it%") }
    })
}

/** Lazy-list item wrapping the marriage allowance section in a card. */
@Composable
private fun LazyItemScope.marriageAllowanceItem(
    ma: IndividualCalculation.Calculation.MarriageAllowanceTransferredIn,
) {
    SectionCard {
        marriageAllowanceTransferredInCard(ma)
    }
}

/** Lazy-list item wrapping the pension contribution reliefs section in a card. */
@Composable
private fun LazyItemScope.pensionContributionReliefsItem(
    pcr: IndividualCalculation.Calculation.PensionContributionReliefs,
) {
    SectionCard {
        pensionContributionReliefsSection(pcr)
    }
}

/** Lazy-list item wrapping the gift aid section in a card. */
@Composable
private fun LazyItemScope.giftAidItem(
    giftAid: IndividualCalculation.Calculation.GiftAid,
) {
    SectionCard {
        giftAidSection(giftAid)
    }
}

/** Lazy-list item wrapping the high income child benefit charge section in a card. */
@Composable
private fun LazyItemScope.highIncomeChildBenefitChargeItem(
    charge: IndividualCalculation.Calculation.HighIncomeChildBenefitCharge,
) {
    SectionCard {
        highIncomeChildBenefitChargeSection(charge)
    }
}

/**
 * The two detail rows need both the nested detail object and their own field to be non-null.
 */
@Composable
private fun ColumnScope.pensionContributionReliefsSection(
    pcr: IndividualCalculation.Calculation.PensionContributionReliefs,
) {
    SectionHeader("Pension Contribution Reliefs")
    InfoTable(buildList {
        pcr.totalPensionContributionReliefs?.let { add("Total Pension Contribution Reliefs" to formatTaxCurrency(it)) }
        pcr.pensionContributionDetail?.regularPensionContributions?.let { add("Regular Pension Contributions" to formatTaxCurrency(it)) }
        pcr.pensionContributionDetail?.oneOffPensionContributionsPaid?.let { add("One-Off Pension Contributions Paid" to formatTaxCurrency(it)) }
    })
}

/**
 * Six optional rows, each listed only when present. The gross payments figure uses formatTaxAmount
 * and the rest use currency formatting or a percent rate.
 */
@Composable
private fun ColumnScope.giftAidSection(
    giftAid: IndividualCalculation.Calculation.GiftAid,
) {
    SectionHeader("Gift Aid")
    InfoTable(buildList {
        giftAid.grossGiftAidPayments?.let { add("Gross Gift Aid Payments" to formatTaxAmount(it)) }
        giftAid.rate?.let { add("Rate" to "$it%") }
        giftAid.giftAidTax?.let { add("Gift Aid Tax" to formatTaxCurrency(it)) }
        giftAid.giftAidTaxReductions?.let { add("Gift Aid Tax Reductions" to formatTaxCurrency(it)) }
        giftAid.incomeTaxChargedAfterGiftAidTaxReductions
            ?.let { add("Income Tax After Gift Aid Reductions" to formatTaxCurrency(it)) }
        giftAid.giftAidCharge?.let { add("Gift Aid Charge" to formatTaxCurrency(it)) }
    })
}

/**
 * Both the taper and the rate are shown as raw values with a percent sign. Any field left null
 * adds no row.
 */
@Composable
private fun ColumnScope.highIncomeChildBenefitChargeSection(
    charge: IndividualCalculation.Calculation.HighIncomeChildBenefitCharge,
) {
    SectionHeader("High Income Child Benefit Charge")
    InfoTable(buildList {
        charge.adjustedNetIncome?.let { add("Adjusted Net Income" to formatTaxCurrency(it)) }
        charge.amountOfChildBenefitReceived?.let { add("Child Benefit Received" to formatTaxCurrency(it)) }
        charge.incomeThreshold?.let { add("Income Threshold" to formatTaxAmount(it)) }
        charge.childBenefitChargeTaper?.let { add("Charge Taper" to "$it%") }
        charge.rate?.let { add("Rate" to "$it%") }
        charge.highIncomeBenefitCharge?.let { add("High Income Benefit Charge" to formatTaxCurrency(it)) }
    })
}

@Composable
private fun LazyItemScope.PensionSavingsTaxChargesItem(
    pstc: IndividualCalculation.Calculation.PensionSavingsTaxCharges
) {
    SectionCard {
        SectionHeader("Pension Savings Tax Charges")
        val rows = buildList {
            pstc.totalPensionCharges?.let  { add("Total Pension Charges"     to formatTaxCurrency(it.toDouble())) }
            pstc.totalTaxPaid?.let          { add("Total Tax Paid"             to formatTaxCurrency(it.toDouble())) }
            pstc.totalPensionChargesDue?.let { add("Total Pension Charges Due" to formatTaxCurrency(it.toDouble())) }
        }
        InfoTable(rows)
    }
}

@Composable
private fun LazyItemScope.SeafarersDeductionsItem(
    sd: IndividualCalculation.Calculation.SeafarersDeductions
) {
    SectionCard {
        SectionHeader("Seafarers Deductions")
        InfoTable(buildList {
            sd.totalSeafarersDeduction?.let { add("Total Seafarers Deduction" to formatTaxCurrency(it.toDouble())) }
        })
        val detail = sd.seafarersDeductionDetail?.takeIf { it.isNotEmpty() }
        if (detail != null) {
            TaxCalcSubSectionHeader("Detail")
            // The table has two columns: the ship name and the amount deducted. It is skipped for
            // a null or empty detail list.
            TaxBandTable(
                headers = listOf("Ship", "Amount Deducted"),
                rows    = detail.map { d -> listOf(d.nameOfShip, formatTaxCurrency(d.amountDeducted)) }
            )
        }
    }
}

@Composable
private fun LazyItemScope.AllowancesAndDeductionsItem(
    ad: IndividualCalculation.Calculation.AllowancesAndDeductions
) {
    SectionCard {
        SectionHeader("Allowances & Deductions")
        val rows = buildList {
            ad.personalAllowance?.let                   { add("Personal Allowance"                     to formatTaxAmount(it)) }
            ad.reducedPersonalAllowance?.let            { add("Reduced Personal Allowance"             to formatTaxAmount(it)) }
            ad.blindPersonsAllowance?.let               { add("Blind Person's Allowance"               to formatTaxAmount(it)) }
            ad.giftOfInvestmentsAndPropertyToCharity?.let { add("Gift of Investments & Property to Charity" to formatTaxAmount(it)) }
            ad.lossesAppliedToGeneralIncome?.let        { add("Losses Applied to General Income"       to formatTaxAmount(it)) }
            ad.cgtLossSetAgainstInYearGeneralIncome?.let { add("CGT Loss Set Against In-Year General Income" to formatTaxAmount(it)) }
            ad.qualifyingLoanInterestFromInvestments?.let { add("Qualifying Loan Interest from Investments" to formatTaxCurrency(it.toDouble())) }
            ad.postCessationTradeReceipts?.let          { add("Post-Cessation Trade Receipts"          to formatTaxCurrency(it.toDouble())) }
            ad.paymentsToTradeUnionsForDeathBenefits?.let { add("Payments to Trade Unions for Death Benefits" to formatTaxCurrency(it.toDouble())) }
            ad.grossAnnuityPayments?.let                { add("Gross Annuity Payments"                 to formatTaxCurrency(it.toDouble())) }
            ad.pensionContributions?.let                { add("Pension Contributions"                  to formatTaxCurrency(it.toDouble())) }
            ad.totalPartnershipLossesBroughtForward?.let { add("Total Partnership Losses Brought Forward" to formatTaxCurrency(it.toDouble())) }
            // The nested marriage allowance transfer-out object gives up to two rows. When the
            // object is null, neither row is added.
            ad.marriageAllowanceTransferOut?.let {
                it.personalAllowanceBeforeTransferOut?.let { pa -> add("Personal Allowance Before Transfer Out" to formatTaxCurrency(pa.toDouble())) }
                it.transferredOutAmount?.let               { ta -> add("Marriage Allowance Transferred Out"    to formatTaxCurrency(ta.toDouble())) }
            }
            // The annuity relief is formatted as currency, and its rate is a raw value followed by
            // a percent sign.
            ad.annuityPayments?.let {
                it.reliefClaimed?.let { rc -> add("Annuity Payments Relief Claimed" to formatTaxCurrency(rc.toDouble())) }
                it.rate?.let          { r  -> add("Annuity Payments Rate"           to "$r%") }
            }
        }
        InfoTable(rows)
    }
}

// ── Loans ──────────────────────────────────────────────────────────────────────

@Composable
private fun LazyItemScope.loansItem(
    loans: List<IndividualCalculation.Calculation.StudentLoan>
) {
    // The builder adds this card only for a non-empty loan list. StudentLoansSection draws its
    // contents.
    SectionCard {
        StudentLoansSection(loans)
    }
}

// ── Business income sources ────────────────────────────────────────────────────

@Composable
private fun LazyItemScope.businessIncomeSourceItem(
    src: IndividualCalculation.Inputs.IncomeSources.BusinessIncomeSource,
    index: Int
) {
    SectionCard {
        businessIncomeSourceSection(src, index)
    }
}

/**
 * Shared layout for one business source card. The index comes from the builder's forEachIndexed
 * over the business source list.
 */
@Composable
private fun ColumnScope.businessIncomeSourceSection(
    src: IndividualCalculation.Inputs.IncomeSources.BusinessIncomeSource,
    index: Int
) {
    // A null or blank name falls back to the source type. The header shows the index counting from
    // one, so index 0 displays as "[1]".
    val name = src.incomeSourceName?.takeIf { it.isNotBlank() } ?: src.incomeSourceType
    SectionHeader("Business Income Sources — $name [${index + 1}]")
    val rows = buildList {
        add("Type" to src.incomeSourceType)
        src.incomeSourceName?.let { add("Name" to it) }
        add("Source" to src.source)
        // The accounting period and the latest period end are required fields. Only the
        // commencement and cessation dates are optional.
        add("Accounting Period" to PeriodUtil.period(src.accountingPeriodStartDate, src.accountingPeriodEndDate))
        add("Latest Period End" to PeriodUtil.date(src.latestPeriodEndDate))
        src.commencementDate?.let { add("Commencement Date" to PeriodUtil.date(it)) }
        src.cessationDate?.let    { add("Cessation Date"    to PeriodUtil.date(it)) }
    }
    InfoTable(rows)
}

// ── Business profit and loss (per income source) ───────────────────────────────

@Composable
private fun LazyItemScope.businessProfitLossItem(
    bpl: IndividualCalculation.Calculation.BusinessProfitAndLoss,
    index: Int
) {
    SectionCard {
        businessProfitLossSection(bpl, index)
    }
}

@Composable
private fun ColumnScope.businessProfitLossSection(
    bpl: IndividualCalculation.Calculation.BusinessProfitAndLoss,
    index: Int
) {
    // Same naming rule as the income source cards. The numbering follows the profit and loss list,
    // separately from the source list.
    val name = bpl.incomeSourceName?.takeIf { it.isNotBlank() } ?: bpl.incomeSourceType
    SectionHeader("Business Profit & Loss — $name [${index + 1}]")
    val rows = buildList {
        add("Type" to bpl.incomeSourceType)
        // Monetary results use formatTaxCurrency, while taxable profit and loss figures from the
        // taxable profit row onward use formatTaxAmount.
        bpl.totalIncome?.let { add("Total Income" to formatTaxCurrency(it)) }
        bpl.totalExpenses?.let { add("Total Expenses" to formatTaxCurrency(it)) }
        bpl.netProfit?.let { add("Net Profit" to formatTaxCurrency(it)) }
        bpl.netLoss?.let { add("Net Loss" to formatTaxCurrency(it)) }
        bpl.adjustedProfit?.let { add("Adjusted Profit" to formatTaxCurrency(it)) }
        bpl.adjustedLoss?.let { add("Adjusted Loss" to formatTaxCurrency(it)) }
        bpl.taxableProfit?.let { add("Taxable Profit" to formatTaxAmount(it)) }
        bpl.adjustedIncomeTaxLoss?.let { add("Adjusted Income Tax Loss" to formatTaxAmount(it)) }
        bpl.totalBroughtForwardIncomeTaxLosses?.let { add("Total Brought Forward Losses" to formatTaxAmount(it)) }
        bpl.broughtForwardIncomeTaxLossesUsed?.let { add("Brought Forward Losses Used" to formatTaxAmount(it)) }
        bpl.taxableProfitAfterIncomeTaxLossesDeduction?.let {
            add("Taxable Profit After Loss Deductions" to formatTaxAmount(it))
        }
    }
    InfoTable(rows)
}

// ── Non-business income sources ────────────────────────────────────────────────

@Composable
private fun LazyItemScope.nonBusinessIncomeSourceItem(
    src: IndividualCalculation.Inputs.IncomeSources.NonBusinessIncomeSource,
    index: Int
) {
    SectionCard {
        nonBusinessIncomeSourceSection(src, index)
    }
}

/**
 * Numbered within the non-business source list. The start date is always shown, and the end date
 * only when present.
 */
@Composable
private fun ColumnScope.nonBusinessIncomeSourceSection(
    src: IndividualCalculation.Inputs.IncomeSources.NonBusinessIncomeSource,
    index: Int
) {
    val name = src.incomeSourceName?.takeIf { it.isNotBlank() } ?: src.incomeSourceType
    SectionHeader("Non-Business Income Sources — $name [${index + 1}]")
    val rows = buildList {
        add("Type" to src.incomeSourceType)
        src.incomeSourceName?.let { add("Name" to it) }
        add("Source" to src.source)
        add("Start Date" to PeriodUtil.date(src.startDate))
        src.endDate?.let { add("End Date" to PeriodUtil.date(it)) }
    }
    InfoTable(rows)
}

// Lazy list items and their section contents for the end of year estimate, previous
// calculation, annual adjustments and construction industry scheme.
private fun LazyListScope.endOfYearEstimateItem(
    eoy: IndividualCalculation.Calculation.EndOfYearEstimate
) {
    // Adds its own item, so the builder calls it directly.
    item {
        SectionCard {
            endOfYearEstimateSection(eoy)
        }
    }
}

@Composable
private fun ColumnScope.endOfYearEstimateSection(
    eoy: IndividualCalculation.Calculation.EndOfYearEstimate
) {
    SectionHeader("End of Year Estimate")
    // Only non-null figures become rows. The income and allowance totals are whole pounds; the
    // tax and NIC figures use formatTaxCurrency.
    val rows = buildList {
        eoy.totalEstimatedIncome?.let { add("Total Estimated Income" to formatTaxAmount(it)) }
        eoy.totalAllowancesAndDeductions?.let { add("Total Allowances & Deductions" to formatTaxAmount(it)) }
        eoy.totalTaxableIncome?.let { add("Total Taxable Income" to formatTaxAmount(it)) }
        eoy.incomeTaxAmount?.let { add("Income Tax Amount" to formatTaxCurrency(it)) }
        eoy.nic2?.let { add("NIC 2" to formatTaxCurrency(it)) }
        eoy.nic4?.let { add("NIC 4" to formatTaxCurrency(it)) }
        eoy.totalNicAmount?.let { add("Total NIC Amount" to formatTaxCurrency(it)) }
        eoy.totalTaxDeductedBeforeCodingOut?.let { add("Tax Deducted Before Coding Out" to formatTaxCurrency(it)) }
        eoy.saUnderpaymentsCodedOut?.let { add("SA Underpayments Coded Out" to formatTaxCurrency(it)) }
        eoy.totalStudentLoansRepaymentAmount?.let { add("Student Loans Repayment" to formatTaxCurrency(it)) }
        eoy.totalAnnuityPaymentsTaxCharged?.let { add("Annuity Payments Tax" to formatTaxCurrency(it)) }
        eoy.totalRoyaltyPaymentsTaxCharged?.let { add("Royalty Payments Tax" to formatTaxCurrency(it)) }
        eoy.totalTaxDeducted?.let { add("Total Tax Deducted" to formatTaxCurrency(it)) }
        eoy.incomeTaxNicAmount?.let { add("Income Tax & NIC Amount" to formatTaxCurrency(it)) }
        eoy.cgtAmount?.let { add("CGT Amount" to formatTaxCurrency(it)) }
        eoy.incomeTaxNicAndCgtAmount?.let { add("Income Tax, NIC & CGT Amount" to formatTaxCurrency(it)) }
    }
    InfoTable(rows)

    // A null or empty list skips the sub-header and its table together.
    eoy.incomeSource?.takeIf { it.isNotEmpty() }?.let { sources ->
        TaxCalcSubSectionHeader("Income Sources")
        TaxBandTable(
            headers = listOf("Type", "Name", "Taxable Income"),
            rows = sources.map { s ->
                listOf(
                    s.incomeSourceType,
                    s.incomeSourceName ?: "—",
                    formatTaxAmount(s.taxableIncome),
                )
            }
        )
    }
}

/**
 * Every row here is optional, so a previous calculation whose fields are all null shows only its
 * header and an empty table.
 */
@Composable
private fun ColumnScope.previousCalculationSection(
    pc: IndividualCalculation.Calculation.PreviousCalculation
) {
    SectionHeader("Previous Calculation")
    val rows = buildList {
        pc.calculationId?.let { add("Calculation ID" to it) }
        // The timestamp is formatted through PeriodUtil.datetime, while the other rows are
        // currency amounts.
        pc.calculationTimestamp?.let { add("Calculated" to PeriodUtil.datetime(it)) }
        pc.totalIncomeTaxAndNicsDue?.let { add("Total Income Tax & NICs Due" to formatTaxCurrency(it)) }
        pc.cgtTaxDue?.let { add("CGT Tax Due" to formatTaxCurrency(it)) }
        pc.totalIncomeTaxAndNicsAndCgtDue?.let { add("Total Income Tax, NICs & CGT Due" to formatTaxCurrency(it)) }
        pc.incomeTaxNicDueThisPeriod?.let { add("Income Tax & NIC Due This Period" to formatTaxCurrency(it)) }
        pc.cgtDueThisPeriod?.let { add("CGT Due This Period" to formatTaxCurrency(it)) }
        pc.totalIncomeTaxAndNicsAndCgtDueThisPeriod?.let { add("Total Due This Period" to formatTaxCurrency(it)) }
    }
    InfoTable(rows)
}

private fun LazyListScope.previousCalculationItem(
    pc: IndividualCalculation.Calculation.PreviousCalculation
) {
    item {
        SectionCard {
            previousCalculationSection(pc)
        }
    }
}

@Composable
private fun ColumnScope.annualAdjustmentsSection(
    adjustments: List<IndividualCalculation.Inputs.AnnualAdjustment>
) {
    SectionHeader("Annual Adjustments")
    // The builder only calls this for a non-empty list, so the table always has rows. The applied
    // flag becomes "Yes" or "No", and a missing BSAS id shows as a dash.
    TaxBandTable(
        headers = listOf("Type", "Received", "Applied", "BSAS ID"),
        rows = adjustments.map { a ->
            listOf(
                a.incomeSourceType,
                PeriodUtil.datetime(a.receivedDateTime),
                if (a.applied) "Yes" else "No",
                a.bsasId ?: "—",
            )
        }
    )
}

private fun LazyListScope.annualAdjustmentsItem(
    adjustments: List<IndividualCalculation.Inputs.AnnualAdjustment>
) {
    item {
        SectionCard {
            annualAdjustmentsSection(adjustments)
        }
    }
}

// ---------------------------------------------------------------------------
// CIS contractors
// ---------------------------------------------------------------------------

@Composable
private fun ColumnScope.contractorsSection(
    contractors: List<IndividualCalculation.Inputs.CisContractor>
) {
    // Each contractor gets a sub-header, a reference table and an optional table of deduction
    // periods, with dividers between contractors.
    SectionHeader("Construction Industry Scheme")
    contractors.forEachIndexed { idx, c ->
        val label = c.contractorName ?: c.employerRef
        TaxCalcSubSectionHeader(label)
        InfoTable(buildList {
            add("Employer Ref" to c.employerRef)
            c.contractorName?.let { add("Contractor Name" to it) }
        })
        // periodData is read as a non-null list, and an empty list skips the period table.
        c.periodData.takeIf { it.isNotEmpty() }?.let { periods ->
            TaxBandTable(
                headers = listOf("Period", "Source", "Deduction"),
                rows = periods.map { p ->
                    listOf(
                        PeriodUtil.period(p.deductionFromDate, p.deductionToDate),
                        p.source,
                        formatTaxCurrency(p.deductionAmount),
                    )
                }
            )
        }
        // No divider follows the last contractor. With two contractors, only index 0 is followed
        // by a divider.
        if (idx < contractors.lastIndex)
            HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
    }
}

private fun LazyListScope.contractorsItem(
    contractors: List<IndividualCalculation.Inputs.CisContractor>
) {
    item {
        SectionCard {
            contractorsSection(contractors)
        }
    }
}

// Lazy-list items of IndividualTaxCalculationDialog: the personal information
// section and the metadata-driven section cards.
private fun LazyListScope.personalInformationItem(personal: IndividualCalculation.Inputs.PersonalInformation) {
    item {
        SectionCard {
            SectionHeader("Personal Information")
            val personalRows = buildList {
                // The identifier and tax regime are always listed. Every other personal detail
                // depends on its field being present.
                add("Identifier" to personal.identifier)
                add("Tax Regime" to personal.taxRegime)
                personal.dateOfBirth?.let            { add("Date of Birth"                  to PeriodUtil.date(it)) }
                personal.statePensionAgeDate?.let    { add("State Pension Age Date"          to PeriodUtil.date(it)) }
                personal.itsaStatus?.let             { add("ITSA Status"                     to it) }
                personal.uniqueTaxpayerReference?.let{ add("UTR"                             to it) }
                personal.marriageAllowance?.let      { add("Marriage Allowance"              to it) }
                personal.class2VoluntaryContributions?.let {
                    add("Class 2 Voluntary Contributions" to if (it) "Yes" else "No")
                }
                // All plans share one row, joined with commas, for example two plans give "A, B"
                // using each plan's label.
                personal.studentLoanPlan?.takeIf { it.isNotEmpty() }?.let { plans ->
                    add("Student Loan Plan(s)" to plans.joinToString(", ") { studentLoanPlanLabel(it) })
                }
            }
            InfoTable(personalRows)
        }
    }
}

/**
 * Delegates to calculationSummarySection. Unlike the two notice helpers beside it, this one does
 * not wrap anything in item or SectionCard here.
 */
private fun LazyListScope.metadataItem(meta: IndividualCalculation.Metadata)  { calculationSummarySection(meta) }
/**
 * The test-mode notice card. The builder adds this or the disclaimer card, never both.
 */
private fun LazyListScope.secondItem(meta: IndividualCalculation.Metadata)    { item { SectionCard { TestModeNotice(meta) } } }
private fun LazyListScope.thirdItem(meta: IndividualCalculation.Metadata)     { item { SectionCard { DisclaimerNotice(meta) } } }

// The label of a student loan plan is its plan type as HMRC gives it.
private fun studentLoanPlanLabel(plan: IndividualCalculation.Inputs.PersonalInformation.StudentLoanPlan): String = plan.planType

// This part of the file holds the helpers that read and set the declaration
// confirmation state, the scrollable list body of the individual tax calculation
// dialog, and the column layout used inside section cards.

private fun isConfirmedDeclaration(confirmedDeclaration: MutableState<Boolean>): Boolean = confirmedDeclaration.value

/**
 * Writes the flag through the given MutableState. Being a Compose state write, it causes
 * composables that read the flag to recompose.
 */
private fun setConfirmedDeclaration(confirmedDeclaration: MutableState<Boolean>, value: Boolean) { confirmedDeclaration.value = value }

/**
 * Receives the pieces already unpacked by the dialog. It owns only the lazy list state, which the
 * list and its scrollbar share.
 */
@Composable
private fun IndividualTaxCalculationList(
    isTestMode: Boolean,
    meta: IndividualCalculation.Metadata,
    messages: IndividualCalculation.Messages?,
    calculation: IndividualCalculation.Calculation,
    incomeTax: IndividualCalculation.Calculation.TaxCalculation.IncomeTax?,
    nics: IndividualCalculation.Calculation.TaxCalculation.Nics?,
    cgt: IndividualCalculation.Calculation.TaxCalculation.CapitalGainsTax?,
    taxCalc: IndividualCalculation.Calculation.TaxCalculation?,
    incomeSources: IndividualCalculation.Inputs.IncomeSources?,
    inputs: IndividualCalculation.Inputs,
    personal: IndividualCalculation.Inputs.PersonalInformation?,
) {
    // This one state object drives both the LazyColumn and the scrollbar adapter, so the scrollbar
    // follows the list position.
    val state = rememberLazyListState()
    Box(Modifier.fillMaxSize()) {
        // Keyed on every input, so the same builder lambda is reused across recompositions until
        // any piece of the calculation changes.
        val content: LazyListScope.() -> Unit = remember(isTestMode, meta, messages, calculation, incomeTax, nics, cgt, taxCalc, incomeSources, inputs, personal) {
            {
                addIndividualTaxCalculationItems(
                    isTestMode, messages, calculation, incomeTax, nics, cgt,
                    taxCalc, incomeSources, inputs, meta, personal,
                    this)
            }
        }

        // The chained paddings add up: 12 dp then 8 dp on the end gives 20 dp, with 8 dp on the
        // other sides. This leaves room for the scrollbar drawn over the right edge.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(end = 12.dp).padding(8.dp),
            state = state,
            verticalArrangement = Arrangement.spacedBy(16.dp),
            content = content)
        // Aligned to the end centre of the Box and stretched to full height, it overlays the
        // list's reserved end padding rather than taking layout space of its own.
        VerticalScrollbar(
            adapter = rememberScrollbarAdapter(state),
            modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight())
    }
}

// Adds the sections of the calculation to the lazy list, one item for each section that has data,
// in display order: notice, messages, income, tax, reliefs, deductions, sources, inputs, summary.
private fun addIndividualTaxCalculationItems(
    isTestMode: Boolean,
    messages: IndividualCalculation.Messages?,
    calculation: IndividualCalculation.Calculation,
    incomeTax: IndividualCalculation.Calculation.TaxCalculation.IncomeTax?,
    nics: IndividualCalculation.Calculation.TaxCalculation.Nics?,
    cgt: IndividualCalculation.Calculation.TaxCalculation.CapitalGainsTax?,
    taxCalc: IndividualCalculation.Calculation.TaxCalculation?,
    incomeSources: IndividualCalculation.Inputs.IncomeSources?,
    inputs: IndividualCalculation.Inputs,
    meta: IndividualCalculation.Metadata,
    personal: IndividualCalculation.Inputs.PersonalInformation?,
    scope: LazyListScope
): Unit = with(scope) {
    // One notice always comes first; test mode only picks which one.
    if (isTestMode) secondItem(meta) else thirdItem(meta)

    // A Messages object whose lists are all null or empty adds no item.
    messages?.takeIf { !it.errors.isNullOrEmpty() || !it.warnings.isNullOrEmpty() || !it.info.isNullOrEmpty() }
        ?.let { msgs -> item { messagesItem(msgs) } }

    // From here on, LazyItemScope helpers are wrapped in item at the call site, while the
    // LazyListScope helpers are called bare because they add their own item.
    calculation.incomeSummaryTotals?.let { totals -> item { incomeSummaryItem(totals) } }
    calculation.dividendsIncome?.let { dividendsIncomeItem(it) }
    calculation.savingsAndGainsIncome?.let { savingsAndGainsItem(it) }
    calculation.chargeableEventGainsIncome?.let { chargeableEventGainsItem(it) }
    // Each of these three is wrapped in its own item. The partner income card appears only when
    // the nested total is non-null.
    calculation.stateBenefitsIncome?.let { sbi -> item { stateBenefitsIncomeItem(sbi) } }
    calculation.employmentAndPensionsIncome?.let { epi -> item { employmentAndPensionsIncomeItem(epi) } }
    calculation.partnerIncome?.totalPartnerIncome?.let { total -> item { partnerIncomeItem(total) } }
    calculation.foreignIncome?.let { foreignIncomeItem(it) }
    calculation.otherIncome?.let { otherIncomeItem(it) }
    calculation.shareSchemesIncome?.let { shareSchemesIncomeItem(it) }
    calculation.transitionProfit?.let { transitionProfitItem(it) }
    calculation.royaltyPayments?.let { royaltyPaymentsItem(it) }

    // The income tax components follow the income tax summary, each only when present.
    incomeTax?.let { tax ->
        item { incomeTaxItem(tax) }
        // These components are called without an item wrapper. The life policy gains component is
        // wrapped in item by hand.
        tax.payPensionsProfit?.let { payPensionsItem(it) }
        tax.savingsAndGains?.let { savingsGainsItem(it) }
        tax.dividends?.let { dividendsItem(it) }
        tax.lumpSums?.let { lumpSumsItem(it) }
        tax.gainsOnLifePolicies?.let { comp -> item { lifePoliciesGainsItem(comp) } }
    }

    nics?.let { n ->
        item { nicsItem(n) }
        // The bands card follows the NICs card and is added only for a non-empty band list.
        n.class4Nics?.nic4Bands?.takeIf { it.isNotEmpty() }?.let { bands -> item { classFourBandsItem(bands) } }
    }
    // Capital gains and the overall liability each get one card when present. The liability card
    // needs only the TaxCalculation itself.
    cgt?.let { c -> item { capitalGainsItem(c) } }
    taxCalc?.let { tc -> item { taxLiabilityItem(tc) } }

    // Reliefs, allowances and deductions follow in a fixed order. Each card appears only when its
    // field is non-null.
    calculation.reliefs?.let { r -> item { reliefsItem(r) } }
    calculation.marriageAllowanceTransferredIn?.let { ma -> item { marriageAllowanceItem(ma) } }
    calculation.pensionContributionReliefs?.let { pcr -> item { pensionContributionReliefsItem(pcr) } }
    calculation.giftAid?.let { ga -> item { giftAidItem(ga) } }
    calculation.highIncomeChildBenefitCharge?.let { charge -> item { highIncomeChildBenefitChargeItem(charge) } }
    calculation.pensionSavingsTaxCharges?.let { pstc -> item { PensionSavingsTaxChargesItem(pstc) } }
    calculation.seafarersDeductions?.let { sd -> item { SeafarersDeductionsItem(sd) } }
    calculation.allowancesAndDeductions?.let { ad -> item { AllowancesAndDeductionsItem(ad) } }
    calculation.employmentExpenses?.let { ee -> item { EmploymentExpensesItem(ee) } }
    // These two cards need both the outer object and the nested value to be present, and only the
    // nested value is passed on.
    calculation.foreignTaxForFtcrNotClaimed?.foreignTaxOnForeignEmployment?.let { v -> item { ForeignTaxItem(v) } }
    calculation.notionalTax?.chargeableGains?.let { v -> item { NotionalTaxItem(v) } }
    calculation.taxDeductedAtSource?.let { tds -> item { TaxDeductedAtSourceItem(tds) } }
    calculation.codedOutUnderpayments?.let { cou -> item { CodedOutUnderpaymentsItem(cou) } }
    // Student loans are skipped for an empty list as well as a null one.
    calculation.studentLoans?.takeIf { it.isNotEmpty() }?.let { loans -> item { loansItem(loans) } }

    // One item per source, numbered within its own list.
    incomeSources?.businessIncomeSources?.forEachIndexed { index, src -> item { businessIncomeSourceItem(src, index) } }
    // For two business sources and two profit and loss entries, the cards read [1], [2] and then
    // [1], [2] again, because each list numbers its own items.
    calculation.businessProfitAndLoss?.forEachIndexed { index, bpl -> item { businessProfitLossItem(bpl, index) } }
    incomeSources?.nonBusinessIncomeSources?.forEachIndexed { index, src -> item { nonBusinessIncomeSourceItem(src, index) } }

    calculation.endOfYearEstimate?.let { endOfYearEstimateItem(it) }
    calculation.previousCalculation?.let { previousCalculationItem(it) }
    // Each input list is skipped when it is null or empty, and these helpers add their own items.
    inputs.annualAdjustments?.takeIf { it.isNotEmpty() }?.let { annualAdjustmentsItem(it) }
    inputs.constructionIndustryScheme?.takeIf { it.isNotEmpty() }?.let { contractorsItem(it) }
    inputs.allowancesReliefsAndDeductions?.takeIf { it.isNotEmpty() }?.let { allowancesSection(it) }
    inputs.pensionContributionAndCharges?.takeIf { it.isNotEmpty() }?.let { pensionSection(it) }
    inputs.other?.takeIf { it.isNotEmpty() }?.let { otherInputsSection(it) }

    // The calculation summary and the personal information close the list.
    metadataItem(meta)
    // Personal information comes last and is skipped when the inputs carry none.
    personal?.let { personalInformationItem(it) }
}

/**
 * Lays out its content with 16 dp side and bottom padding, 8 dp top padding, and 8 dp between
 * children.
 */
@Composable
private fun ColumnScope.SectionCardColumn(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        content()
    }
}
