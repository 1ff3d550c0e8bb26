/*
 * Renders the income tax tab: a loading spinner while calculations are missing, then a scrollable
 * list of three cards. Data comes in only as parameters and goes out only through the callbacks.
 * The composables hold no tax data of their own, only UI state such as the timeout flag, the
 * chosen calculation type and whether the dropdown is open. IncomeTaxTabPanel feeds the customer
 * card, the liability adjustments panel and the calculations card. The calculations card builds a
 * header row plus one row per calculation, and the two kinds of row must use matching column
 * widths.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import uk.co.norviria.pcitsabridge.data.TaxCalculations
import uk.co.norviria.pcitsabridge.data.TaxLiabilityDataModel
import uk.co.norviria.pcitsabridge.model.ActiveAccount
import uk.co.norviria.pcitsabridge.settings.SettingsManager
import uk.co.norviria.pcitsabridge.ui.theme.Red
import uk.co.norviria.util.PeriodUtil

/**
 * Picks between the spinner and the content from isLoading and timedOut alone. When
 * taxCalculations arrives, recomposition makes isLoading false and the cards appear. The caller
 * owns every request and refresh, because this panel only forwards clicks through its four
 * callbacks.
 */
@Composable
fun IncomeTaxTabPanel(
    activeAccount: ActiveAccount, isTestMode: Boolean,
    taxLiabilityAdjustments: TaxLiabilityDataModel.TaxLiabilityAdjustments?,
    taxCalculations: TaxCalculations?,
    onSelectTaxLiabilityAdjustment: () -> Unit,
    onSelectTaxCalculation: (TaxCalculations.Calculation) -> Unit,
    onGetHMRCAssist: (TaxCalculations.Calculation) -> Unit,
    onTriggerTaxCalculation: (String) -> Unit
) {
    // After 20 seconds the spinner gives way to the content even if taxCalculations is still null,
    // so a load that never finishes shows the empty table instead. LaunchedEffect(Unit) starts
    // once when the panel enters composition and is not restarted when taxCalculations changes.
    var timedOut by remember { mutableStateOf(false) }
    // If the panel leaves composition before the 20 seconds pass, the coroutine is cancelled and
    // the remembered timedOut is dropped, so returning to the tab starts a fresh 20-second wait.
    LaunchedEffect(Unit) {
        delay(20_000L)
        timedOut = true
    }
    // A supporting agent never gets the spinner, whatever taxCalculations holds, and goes straight
    // to the cards.
    val isLoading = taxCalculations == null && !activeAccount.isSupportingAgent
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(12.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        // Example: for a normal account whose taxCalculations stays null, the spinner shows for 20
        // seconds. Then timedOut becomes true and the else branch shows the cards with an empty
        // table. A later non-null value fills the table in place.
        if (isLoading && !timedOut) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator(modifier = Modifier.size(64.dp))
                Spacer(Modifier.height(16.dp))
                Text("Loading Tax data...", fontSize = 18.sp)
            }
        } else {
            // The list state is remembered only inside this branch, so if the spinner replaces it,
            // the scroll position is lost.
            val lazyListState = rememberLazyListState()
            // Width is capped at 1200.dp. The list takes whatever the scrollbar leaves, so the
            // scrollbar keeps its own column beside it.
            Row(modifier = Modifier.widthIn(max = 1200.dp)) {
                // Three fixed items, one per card, in this order. The list scrolls only when the
                // cards together are taller than the space the panel gives it.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    state = lazyListState,
                    contentPadding = PaddingValues(vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    item {
                        TaxCustomerInfoCard(activeAccount, isTestMode, onTriggerTaxCalculation)
                    }
                    item {
                        // Only submittedOnTimeDate reaches the adjustments panel. A null
                        // adjustments model becomes an empty string, not a null.
                        TaxLiabilityAdjustmentsPanel(
                            taxLiabilityAdjustments?.submittedOnTimeDate ?: "", onSelectTaxLiabilityAdjustment
                        )
                    }
                    item {
                        // A null taxCalculations and a model with no calculations both become an
                        // empty list, so the table shows the same no-data message for either case.
                        TaxCalculationsCard(
                            taxCalculations?.calculations ?: emptyList<TaxCalculations.Calculation>(),
                            onSelectTaxCalculation,
                            onGetHMRCAssist
                        )
                    }
                }
                // The scrollbar shares lazyListState with the list, so dragging it scrolls the
                // same items.
                VerticalScrollbar(
                    rememberScrollbarAdapter(lazyListState),
                    modifier = Modifier
                        .fillMaxHeight()
                        .padding(start = 8.dp)
                )
            }
        }
    }
}

/**
 * Shows the account header and lets the user choose a calculation type. The Create Calculation
 * button only reports the current choice through onTriggerTaxCalculation and starts nothing
 * itself.
 */
@Composable
fun TaxCustomerInfoCard(
    activeAccount: ActiveAccount, isTestMode: Boolean,
    onTriggerTaxCalculation: (String) -> Unit,
) {
    // These strings are what onTriggerTaxCalculation receives; calcTypeLabels only changes what
    // the user sees. An option with no label is shown as its raw string.
    val calcTypeOptions = listOf("in-year", "intent-to-amend", "intent-to-finalise")
    val calcTypeLabels = mapOf(
        "in-year" to "In-Year",
        "intent-to-amend" to "Intent to Amend",
        "intent-to-finalise" to "Intent to Finalise"
    )
    // The first option, "in-year", is the default, and the choice lasts only while this card stays
    // composed.
    var selectedCalcType by remember { mutableStateOf(calcTypeOptions[0]) }
    // Every way the menu closes sets this to false: picking an item, dismissing the menu, or the
    // box's own toggle through onExpandedChange.
    var dropdownExpanded by remember { mutableStateOf(false) }

    Card(modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {

            Row(verticalAlignment = Alignment.CenterVertically) {
                TitleLarge("${activeAccount.name} (${activeAccount.nino})")
                Spacer(modifier = Modifier.width(32.dp))
                Text("Tax Year: ${activeAccount.taxYear}")
                Spacer(modifier = Modifier.width(32.dp))
                ExposedDropdownMenuBox(
                    expanded = dropdownExpanded,
                    onExpandedChange = { dropdownExpanded = it }
                ) {
                    // Read-only with an empty onValueChange, so typing cannot change the selection
                    // and only a menu item can. The field shows the label for selectedCalcType,
                    // and as the menu anchor it opens and closes the menu when clicked.
                    OutlinedTextField(
                        value = calcTypeLabels[selectedCalcType] ?: selectedCalcType,
                        onValueChange = {},
                        modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
                        enabled = true,
                        readOnly = true,
                        label = { Text("Calculation Type") },
                        trailingIcon = {
                            ExposedDropdownMenuDefaults.TrailingIcon(expanded = dropdownExpanded)
                        }
                    )
                    ExposedDropdownMenu(
                        expanded = dropdownExpanded,
                        onDismissRequest = { dropdownExpanded = false }
                    ) {
                        // One item per option, in list order. A click sets the selection and
                        // closes the menu in the same handler.
                        calcTypeOptions.forEach { option ->
                            DropdownMenuItem(
                                text = { Text(calcTypeLabels[option] ?: option) },
                                onClick = {
                                    selectedCalcType = option
                                    dropdownExpanded = false
                                }
                            )
                        }
                    }
                }
                Spacer(modifier = Modifier.width(16.dp))
                // Disabled for supporting agents, the same accounts for which the panel skips the
                // spinner. For everyone else it stays enabled while a calculation may be running,
                // so each click calls the callback again.
                Button(
                    onClick = { onTriggerTaxCalculation(selectedCalcType) },
                    enabled = !activeAccount.isSupportingAgent
                ) {
                    ButtonText("Create Calculation")
                }
            }
            // The warning needs test mode on and SettingsManager.IGNORE_TEST_MODE off.
            if (isTestMode && !SettingsManager.IGNORE_TEST_MODE) {
                Row {
                    // The whole note is a single red span. AnnotatedString is used here only to
                    // carry that colour.
                    val str = AnnotatedString(
                        "Note. In test mode, HMRC Tax Calculations are canned responses and do not reflect your other test mode submitted data.",
                        spanStyle = SpanStyle(color = Red)
                    )
                    Text(str)
                }
            }
        }
    }
}

/**
 * Wraps the table in a titled card that uses the same padding and elevation as the customer card.
 * The list and both callbacks pass through unchanged.
 */
@Composable
fun TaxCalculationsCard(
    taxCalculations: List<TaxCalculations.Calculation>,
    onSelectTaxCalculation: (TaxCalculations.Calculation) -> Unit,
    onGetHMRCAssist: (TaxCalculations.Calculation) -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row {
                TitleLarge("Tax Calculations")
            }
            TaxCalculationTable(
                taxCalculations,
                onSelectTaxCalculation,
                onGetHMRCAssist
            )
        }
    }
}

@Composable
fun TaxCalculationTable(
    calculations: List<TaxCalculations.Calculation>,
    onSelectCalculation: (TaxCalculations.Calculation) -> Unit,
    onGetHMRCAssist: (TaxCalculations.Calculation) -> Unit,
) {
    // An empty list shows only this message, with no header row.
    if (calculations.isEmpty()) {
        Text("No matching Tax calculations", fontSize = 18.sp)
    } else {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(end = 16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start) {
                TaxCalculationTitleRow()
                // Each row gets new lambdas that capture its own calculation. That way
                // TaxCalculationRow's callbacks take no arguments, yet the caller still learns
                // which calculation was clicked. Rows keep the list's order, since nothing is
                // sorted here.
                calculations.forEach { cd ->
                    TaxCalculationRow(
                        cd, { onSelectCalculation(cd) }, { onGetHMRCAssist(cd)})
                }
            }
        }
    }
}

/**
 * Bold header labels laid out in the same Row slots as each data row. The spacers sit in the same
 * positions, so the Action and HMRC headers land above the Details and HMRC buttons.
 */
@Composable
fun TaxCalculationTitleRow() {
    // These widths must stay in step with TaxCalculationRow or the headers drift off their
    // columns. Period is fixed at 120.dp and the rest share the leftover width by weight; both
    // rows total 0.85, so Timestamp gets 0.2/0.85, about 24% of it.
    Row(modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically) {

        Text("Period", modifier = Modifier.width(120.dp), fontWeight = FontWeight.Bold)
        // Example: in a 1000.dp row, Period takes 120.dp and the other 880.dp is shared by weight.
        // Timestamp gets about 207.dp, each 0.1 column about 104.dp, and each 0.05 spacer about
        // 52.dp.
        Text("Timestamp", modifier = Modifier.weight(0.2f), fontWeight = FontWeight.Bold)
        Text("Type", modifier = Modifier.weight(0.15f), fontWeight = FontWeight.Bold)
        Text("Outcome", modifier = Modifier.weight(0.1f), fontWeight = FontWeight.Bold)
        Text("Liability", modifier = Modifier.weight(0.1f),
            fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
        Spacer(modifier = Modifier.weight(0.05f))
        Text("Action", modifier = Modifier.weight(0.10f),
            fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(modifier = Modifier.weight(0.05f))
        Text("HMRC", modifier = Modifier.weight(0.10f),
            fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}

/**
 * Draws one calculation as a table row. Its widths mirror TaxCalculationTitleRow, and its two
 * buttons only call the lambdas that TaxCalculationTable bound to this calculation.
 */
@Composable
fun TaxCalculationRow(
    tc: TaxCalculations.Calculation, onSelectTaxCalculation: () -> Unit,
    onGetHMRCAssist: () -> Unit,
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // A period is shown only when both dates are present; one missing date is enough for the
        // dash.
        val period = if (tc.fromDate != null && tc.toDate != null) {
            PeriodUtil.period(tc.fromDate, tc.toDate)
        } else "—"
        Text(period, modifier = Modifier.width(120.dp))
        // The ISO timestamp string goes through two PeriodUtil steps: first it is parsed to
        // milliseconds, then those milliseconds are formatted for display.
        Text(PeriodUtil.datetime(PeriodUtil.millisFromIsoDate(tc.calculationTimestamp)),
            modifier = Modifier.weight(0.2f))
        Text(tc.calculationType, modifier = Modifier.weight(0.15f))
        // Bold is applied only when the outcome equals "error" exactly. The comparison is
        // case-sensitive, so "Error" stays at normal weight.
        Text(tc.calculationOutcome, modifier = Modifier.weight(0.1f),
            fontWeight = if (tc.calculationOutcome == "error") FontWeight.Bold else FontWeight.Normal)
        // Two decimals in the default locale, so 1234.5 shows as "1234.50" and the decimal mark
        // follows the machine's locale. A null amount shows a dash.
        val liabilityText = tc.liabilityAmount?.let { "%.2f".format(it) } ?: "—"
        Text(liabilityText, modifier = Modifier.weight(0.1f), textAlign = TextAlign.End)
        Spacer(modifier = Modifier.weight(0.05f))
        // Both buttons take weight 0.1, like their headers, and the 0.05 spacers before them match
        // the header's spacers. This keeps each button under its label whatever the row width.
        Button(onClick = onSelectTaxCalculation, modifier = Modifier.weight(0.1f)) {
            ButtonText("Details")
        }
        Spacer(modifier = Modifier.weight(0.05f))
        Button(onClick = onGetHMRCAssist, modifier = Modifier.weight(0.1f)) {
            ButtonText("HMRC")
        }
    }
}

/**
 * Gives every button on this tab the same plain label. Because it is private, only the composables
 * in this file use it.
 */
@Composable
private fun ButtonText(text: String) {
    Text(text)
}
