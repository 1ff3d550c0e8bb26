/*
 * Renders a Compose tab that lists income tax calculations for the active account and lets the
 * user act on them. IncomeTaxTabPanel treats a null taxCalculations as still loading, and a 20
 * second timer ends the spinner even if no data arrives. The loaded view is a width-capped
 * LazyColumn holding a customer card and a calculations card, with a scrollbar that shares the
 * list's state. The calculations card hands its list to TaxCalculationTable, which draws a header
 * and one row per calculation; header and rows use matching widths and weights so their columns
 * line up. Clicks travel back up as callbacks: each row binds its own calculation into the select
 * and assist lambdas, and the customer card sends "in-year" to the trigger callback.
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
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import uk.co.norviria.pcitsabridge.data.TaxCalculations
import uk.co.norviria.pcitsabridge.model.ActiveAccount
import uk.co.norviria.pcitsabridge.settings.SettingsManager
import uk.co.norviria.pcitsabridge.ui.theme.red
import uk.co.norviria.util.PeriodUtil

/**
 * Top-level tab content; it holds no data of its own and only chooses between the spinner and the
 * two cards, passing the three callbacks straight down.
 */
@Composable
fun IncomeTaxTabPanel (
    activeAccount: ActiveAccount,
    isTestMode: Boolean,
    taxCalculations: TaxCalculations?,
    onSelectTaxCalculation: (TaxCalculations.Calculation) -> Unit,
    onGetHMRCAssist: (TaxCalculations.Calculation) -> Unit,
    onTriggerTaxCalculation: (String) -> Unit
) {
    // Tracks if the loading timer has elapsed
    var timedOut by remember { mutableStateOf(false) }

    // Stop showing the spinner after 20 seconds
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so the timer starts once when the panel enters composition
        // and does not restart when taxCalculations changes.
        delay(20000.milliseconds)
        // Once this is true the spinner never returns for this composition, even if
        // taxCalculations is still null.
        timedOut = true
    }

    // Only null counts as loading; a non-null value with an empty calculations list is shown as
    // loaded.
    val isLoading = taxCalculations == null

    // Full layout wrapper for loading and data display
    Box(
        modifier = Modifier.fillMaxSize().padding(12.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        // The spinner shows only while data is null and the timer is running; data arriving or the
        // timer expiring both switch to the card layout.
        if (isLoading && !timedOut) {
            // Spinner and centered text WHILE loading
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator(modifier = Modifier.size(64.dp))
                Spacer(modifier = Modifier.height(16.dp))
                Text("Loading Tax data...", fontSize = 18.sp)
            }
        } else {
            // Top-aligned layout wrapping columns of cards and a vertical scrollbar
            val lazyListState = rememberLazyListState()

            // Constrained row containing LHS column and scrollbar
            Row(
                modifier = Modifier
                    .widthIn(max = 1200.dp), // Set a reasonable fixed max
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // LHS of the pane
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    state = lazyListState,
                    contentPadding = PaddingValues(vertical = 8.dp, horizontal = 0.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {

                    // Item order fixes the on-screen order: customer details first, calculations
                    // second.
                    item { TaxCustomerInfoCard(activeAccount, isTestMode, onTriggerTaxCalculation) }
                    item {
                        // The empty-list fallback matters after a timeout with no data: the table
                        // then shows its "No matching Tax calculations" message instead of rows.
                        TaxCalculationsCard(
                            taxCalculations?.calculations ?: emptyList(),
                            onSelectTaxCalculation,
                            onGetHMRCAssist
                        )
                    }
                }

                // Vertical scrollbar attached to the LazyColumn
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(scrollState = lazyListState),
                    modifier = Modifier
                        .fillMaxHeight()
                        .padding(start = 8.dp)
                )
            }
        }
    }
}

/**
 * Header card naming the account and tax year, with either the trigger button or notes driven by
 * SettingsManager flags and test mode.
 */
@Composable
fun TaxCustomerInfoCard(
    activeAccount: ActiveAccount, isTestMode: Boolean,
    onTriggerTaxCalculation: (String) -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(4.dp)
    ) {
        Column(modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TitleLarge("${activeAccount.name} (${activeAccount.nino})")
                Spacer(modifier=Modifier.width(32.dp))
                Text("Tax Year: ${activeAccount.taxYear}")
                Spacer(modifier=Modifier.width(32.dp))
                // While this flag is set the trigger button is not drawn, so
                // onTriggerTaxCalculation cannot be called from this card.
                if (SettingsManager.WAITING_FOR_HMRC) {
                    Text(AnnotatedString("Note. Waiting on HMRC to grant App access to the Tax Calculations production API. Hopefully ready for the next App release.", spanStyle = SpanStyle(red)))
                } else {
                    // The callback always receives the literal "in-year"; this card offers no
                    // other calculation type.
                    Button(onClick = { onTriggerTaxCalculation("in-year") }) {
                        Text("Trigger year to date Tax Calc")
                    }
                }
            }

            // The test-mode note appears only when both conditions hold, so setting
            // IGNORE_TEST_MODE hides it even in test mode.
            if (isTestMode && !SettingsManager.IGNORE_TEST_MODE) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(AnnotatedString("Note. In test mode, HMRC Tax Calculations are canned responses and do not reflect your other test mode submitted data.", spanStyle = SpanStyle(red)))
                }
            }
        }
    }
}

/**
 * Wraps the table in a titled card; the list and both callbacks pass through unchanged.
 */
@Composable
fun TaxCalculationsCard (
    taxCalculations: List<TaxCalculations.Calculation>,
    onSelectTaxCalculation: (TaxCalculations.Calculation) -> Unit,
    onGetHMRCAssist: (TaxCalculations.Calculation) -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(4.dp)
    ) {
        Column(modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                TitleLarge("Tax Calculations")
            }

            TaxCalculationTable(taxCalculations, onSelectTaxCalculation, onGetHMRCAssist)
        }
    }
}

/**
 * Lays out a header row plus one row per calculation, in list order, or a message when the list is
 * empty.
 */
@Composable
fun TaxCalculationTable(
    calculations: List<TaxCalculations.Calculation>,
    onSelectCalculation: (TaxCalculations.Calculation) -> Unit,
    onGetHMRCAssist: (TaxCalculations.Calculation) -> Unit
) {
    // With an empty list no header row is drawn, only the message.
    if (calculations.isEmpty()) {
        Text("No matching Tax calculations", fontSize = 18.sp)
    } else {
        Box(
            modifier = Modifier
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(end = 16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                TaxCalculationTitleRow()
                // Each row gets fresh lambdas that capture its own calculation, so the parent
                // callbacks receive the clicked row's item without the row knowing about them.
                calculations.forEach({ cd ->
                    TaxCalculationRow(cd, { onSelectCalculation(cd)}, { onGetHMRCAssist(cd) })
                })
            }
        }
    }
}

/**
 * Column sizing here must stay in step with TaxCalculationRow: Period is a fixed 120.dp and the
 * rest share leftover width by weight, summing to 0.85, so Timestamp gets 0.2/0.85 of it, about
 * 24%.
 */
@Composable
fun TaxCalculationTitleRow() {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("Period", modifier = Modifier.width(120.dp), fontWeight = FontWeight.Bold)
        Text("Timestamp", modifier = Modifier.weight(0.2f), fontWeight = FontWeight.Bold)
        Text("Type", modifier = Modifier.weight(0.15f), fontWeight = FontWeight.Bold)
        Text("Outcome", modifier = Modifier.weight(0.1f), fontWeight = FontWeight.Bold)
        Text("Liability", modifier = Modifier.weight(0.1f), fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
        // Spacers mirror the row's spacers around the buttons so the Action and HMRC headings sit
        // over their buttons.
        Spacer(modifier = Modifier.weight(0.05f))
        Text("Action", modifier = Modifier.weight(0.1f), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(modifier = Modifier.weight(0.05f))
        Text("HMRC", modifier = Modifier.weight(0.1f), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}

/**
 * Draws one calculation as a table row; the two click lambdas are already bound to this
 * calculation by the caller.
 */
@Composable
fun TaxCalculationRow(tc: TaxCalculations.Calculation, onSelectTaxCalculation: () -> Unit, onGetHMRCAssist: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The dash is kept unless both dates are present; a single known date still shows as a
        // dash.
        var period = "—"
        if (tc.fromDate != null && tc.toDate != null) {
            period = PeriodUtil.period(tc.fromDate, tc.toDate)
        }

        Text(period, modifier = Modifier.width(120.dp))
        // The ISO timestamp string is converted to milliseconds and then formatted for display, so
        // its format must suit millisFromIsoDate.
        Text(
            PeriodUtil.datetime(PeriodUtil.millisFromIsoDate(tc.calculationTimestamp)),
            modifier = Modifier.weight(0.2f))
        Text(tc.calculationType, modifier = Modifier.weight(0.15f))

        // Bold applies only to an exact, case-sensitive "error" outcome; any other value,
        // including "Error", is normal weight.
        Text(tc.calculationOutcome, modifier = Modifier.weight(0.1f), fontWeight = if (tc.calculationOutcome == "error") FontWeight.Bold else FontWeight.Normal)

        // A present amount is shown with two decimals, e.g. 1234.5 becomes "1234.50", using the
        // default locale's decimal separator; a null amount shows a dash.
        val s = tc.liabilityAmount?.let { "%.2f".format(it) } ?: "—"
        Text(s, modifier = Modifier.weight(0.1f), textAlign = TextAlign.End)
        Spacer(modifier = Modifier.weight(0.05f))
        // View reports this calculation through onSelectTaxCalculation; the row itself does
        // nothing else on click.
        Button(
            onClick = onSelectTaxCalculation,
            modifier = Modifier.weight(0.1f)) { Text("View") }
        Spacer(modifier = Modifier.weight(0.05f))
        // Assist reports the same calculation through onGetHMRCAssist.
        Button(
            onClick = onGetHMRCAssist,
            modifier = Modifier.weight(0.1f)){ Text("Assist") }    }
}
