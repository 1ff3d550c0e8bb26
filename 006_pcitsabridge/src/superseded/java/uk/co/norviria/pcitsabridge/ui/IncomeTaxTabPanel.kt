/*
 * Renders the income-tax tab for one account: a loading spinner until tax calculations arrive or
 * 20 seconds pass, then a scrollable list of a customer info card, a liability adjustments panel
 * and a calculations table. Data flows down from IncomeTaxTabPanel's parameters, and user actions
 * flow back up only through the callbacks, which are invoked here but never handled.
 * TaxCustomerInfoCard keeps local state for the chosen calculation type and a pending flag, which
 * Recalculate sets and a new calculations list clears. TaxCalculationTable sorts calculations
 * newest first and draws a header row plus one TaxCalculationRow per calculation, whose column
 * weights must match the header's so the columns line up.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material3.ExperimentalMaterial3Api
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
import uk.co.norviria.pcitsabridge.data.TaxCalculations
import uk.co.norviria.pcitsabridge.data.TaxLiabilityDataModel
import uk.co.norviria.pcitsabridge.model.ActiveAccount
import uk.co.norviria.pcitsabridge.settings.SettingsManager
import uk.co.norviria.pcitsabridge.ui.theme.red
import uk.co.norviria.util.PeriodUtil
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay

/**
 * IncomeTaxTab
 *
 * @param activeAccount The ActiveAccount (NINO and Tax Year)
 * @param taxLiabilityAdjustments The TaxLiabilityAdjustments for the ActiveAccount
 * @param taxCalculations The TaxCalculations for the ActiveAccount
 * @param onSelectTaxLiabilityAdjustment Callback when the user selects the Tax Liability Adjustments to view
 * @param onSelectTaxCalculation Callback when the user selects the Tax Calculation to view
 * @param onGetHMRCAssist Callback when the user selects the HMRC assistive panel Provider
 *
 * Note: most data are extracted in order to be passed through to callbacks which initiate create of
 * the detailed view panels only.
 */
@Composable
fun IncomeTaxTabPanel(
    activeAccount: ActiveAccount,
    isTestMode: Boolean,
    taxLiabilityAdjustments: TaxLiabilityDataModel.TaxLiabilityAdjustments?,
    taxCalculations: TaxCalculations?,
    onSelectTaxLiabilityAdjustment: () -> Unit,
    onSelectTaxCalculation: (TaxCalculations.Calculation)->Unit,
    onGetHMRCAssist: (TaxCalculations.Calculation)->Unit,
    onTriggerTaxCalculation: (String)->Unit
) {

    // Loading always terminates after 20 seconds.
    var timedOut by remember { mutableStateOf(false) }
    // Keyed on Unit, so the timer starts once when the panel enters composition and is not
    // restarted by new data; it is cancelled if the panel leaves composition first. After it
    // fires, the list is shown even if taxCalculations is still null, and the calculations table
    // then shows its empty message.
    LaunchedEffect(Unit) {
        delay(20000.milliseconds)
        timedOut = true
    }

    // If the activeAccount is for Supporting Agent then we never receive Tax Calculations,
    // so assume acceptable and don't apply loading logic
    val isLoading = taxCalculations == null && !activeAccount.isSupportingAgent()

    // Content sits at the top centre; the inner Row caps its width at 1200 dp, so on wide windows
    // the list stays centred rather than stretching.
    Box(
        modifier = Modifier.fillMaxSize().padding(12.dp),
        contentAlignment = Alignment.TopCenter
    ) {

        // Both conditions must hold, and timedOut is never reset, so once it is true the spinner
        // does not return for this composition even if taxCalculations is null again.
        if (isLoading && !timedOut) {
            // Simple centered loading indicator
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator(modifier = Modifier.size(64.dp))
                Spacer(Modifier.height(16.dp))
                Text(
                    "Loading Tax data...",
                    fontSize = 18.sp
                )
            }
        } else {

            // The same state drives both the LazyColumn and the scrollbar adapter below, which
            // keeps the scrollbar thumb in step with the list's scroll position.
            val lazyListState = rememberLazyListState()
            Row(
                modifier = Modifier.widthIn(max = 1200.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The scrollbar keeps its own width at the right edge and the list fills whatever
                // Row width is left.
                LazyColumn( // Apply the `weight` modifier to the LazyColumn
                    modifier = Modifier.weight(1f),
                    state = lazyListState,
                    // Apply vertical padding to the content of the list
                    contentPadding = PaddingValues(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp) // Keep item spacing
                ) {

                    // Accept a null for the customer info, so it's not only triggered in response to the api feedback
                    item {
                        // Passes the nullable calculations list through unchanged; that list is
                        // also the remember key that clears the card's pending state when new data
                        // arrives.
                        TaxCustomerInfoCard(
                            taxCalculations?.calculations,
                            activeAccount,
                            isTestMode,
                            onTriggerTaxCalculation
                        )
                    }

                    item {
                        // Null adjustments fall back to an empty string, so the panel is always
                        // given a non-null value and is shown even before adjustments load.
                        TaxLiabilityAdjustmentsPanel(taxLiabilityAdjustments?.submittedOnTimeDate?:"",onSelectTaxLiabilityAdjustment)
                    }

                    item {
                        // A missing calculations object becomes an empty list, which
                        // TaxCalculationTable renders as its empty message rather than a table.
                        TaxCalculationsCard(taxCalculations?.calculations ?: listOf(), onSelectTaxCalculation, onGetHMRCAssist)
                    }

                }

                // Always-on vertical scrollbar for the list
                VerticalScrollbar(
                    rememberScrollbarAdapter(lazyListState),
                    modifier = Modifier.fillMaxHeight().padding(start=8.dp)
                )
            }
        }

    }

}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TaxCustomerInfoCard(
    taxCalculations:List<TaxCalculations.Calculation>?,
    activeAccount: ActiveAccount,
    isTestMode: Boolean,
    onTriggerTaxCalculation: (String)->Unit
) {
    // The option strings are the values passed to onTriggerTaxCalculation; calcTypeLabels only
    // maps each one to display text, and lookups fall back to the raw option if a label is
    // missing.
    val calcTypeOptions = listOf("in-year", "intent-to-amend", "intent-to-finalise")
    val calcTypeLabels = mapOf(
        "in-year" to "In-Year",
        "intent-to-amend" to "Intent to Amend",
        "intent-to-finalise" to "Intent to Finalise"
    )
    // Starts at the first option, "in-year"; it survives recomposition but is lost if this lazy
    // item leaves composition, for example when scrolled out of the list.
    var selectedCalcType by remember { mutableStateOf(calcTypeOptions[0]) }
    var dropdownExpanded by remember { mutableStateOf(false) }
    // Because taxCalculations is the remember key, any change to that list (compared by equality)
    // creates a fresh false flag, so a pending Recalculate ends only when the parent passes in a
    // different list.
    var isPending by remember(taxCalculations) { mutableStateOf(false) }  // reset pending when new data arrives

    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(4.dp)
    ) {
        Column(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Header line: name with NINO in brackets, then the tax year, then the calculation
                // controls, all in one vertically centred row.
                TitleLarge(activeAccount.name + " (" + activeAccount.nino + ")")
                Spacer(Modifier.width(32.dp))
                Text(text = "Tax Year: " + activeAccount.taxYear)
                Spacer(Modifier.width(32.dp))

                // Calculation type dropdown
                ExposedDropdownMenuBox(
                    expanded = dropdownExpanded,
                    onExpandedChange = { dropdownExpanded = it }
                ) {
                    // Read-only with a no-op onValueChange: the field only displays the selection,
                    // and the PrimaryNotEditable anchor makes clicks open the menu instead of
                    // editing text.
                    OutlinedTextField(
                        value = calcTypeLabels[selectedCalcType] ?: selectedCalcType,
                        onValueChange = {},
                        modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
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
                        // Choosing an item stores the option key, not its label, and closes the
                        // menu; nothing is sent until Recalculate is pressed.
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

                // The Recalculate button below sets isPending before invoking
                // onTriggerTaxCalculation with the selected key, e.g. "intent-to-amend"; that
                // disables the button and shows the small spinner, blocking repeat requests until
                // new data arrives. It is always disabled for supporting agents, matching the
                // panel's assumption that they never receive calculations.
                Spacer(Modifier.width(16.dp))

                // Recalculate button
                Button(
                    onClick = {
                        isPending = true
                        onTriggerTaxCalculation(selectedCalcType)
                    },
                    enabled = !activeAccount.isSupportingAgent() && !isPending
                ) {
                    Text("Recalculate")
                }

                // Shown only while a request is pending; the flag is cleared by the remember key
                // above, not by any callback here.
                if (isPending) {
                    Spacer(Modifier.width(16.dp))
                    CircularProgressIndicator(modifier = Modifier.size(24.dp))
                }
            }

            // The canned-response warning appears only when the account is in test mode and the
            // global SettingsManager.IGNORE_TEST_MODE flag is false.
            if (isTestMode && !SettingsManager.IGNORE_TEST_MODE) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        AnnotatedString(
                            "Note. In test mode, HMRC Tax Calculations are canned responses and do not reflect your other test mode submitted data.",
                            spanStyle = SpanStyle(red),
                        )
                    )
                }
            }
        }

    }

}

@Composable
fun TaxCalculationsCard(
    taxCalculations:List<TaxCalculations.Calculation>,
    onSelectTaxCalculation: (TaxCalculations.Calculation)->Unit,
    onGetHMRCAssist: (TaxCalculations.Calculation)->Unit
) {

    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(4.dp)
    ) {
        Column(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end=32.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {

            Row {
                TitleLarge("Tax Calculations")
            }

            // Both callbacks pass through unchanged; the table binds each one to its own
            // calculation.
            TaxCalculationTable(taxCalculations, onSelectTaxCalculation, onGetHMRCAssist)

        }

    }

}

@Composable
fun TaxCalculationTable(
    calculations: List<TaxCalculations.Calculation>,
    onSelectCalculation: (TaxCalculations.Calculation)->Unit,
    onGetHMRCAssist: (TaxCalculations.Calculation)->Unit
) {

    // An empty list shows a single message instead of the header row, so no table is drawn for
    // zero calculations.
    if (calculations.isEmpty()) {
        Text("No matching Tax calculations", fontSize = 18.sp)
    } else {
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(end=16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                TaxCalculationTitleRow()
                // sortedByDescending returns a new list and leaves the caller's order untouched.
                // Rows run newest first: a timestamp parsed to 2,000 ms comes before one parsed to
                // 1,000 ms. Each row gets lambdas that close over its own calculation, so the row
                // needs no calculation argument in its callbacks.
                calculations.sortedByDescending{PeriodUtil.millisFromIsoDate(it.calculationTimestamp)}.forEach{cd->
                    TaxCalculationRow(
                        cd,
                        {onSelectCalculation(cd)},
                        {onGetHMRCAssist(cd)}
                    )
                }
            }
        }
    }

}

@Composable
fun TaxCalculationTitleRow() {
    // Period has a fixed 120 dp width, and the other cells and spacers share the remaining width
    // by weight, and those weights sum to 0.85. For example, with 970 dp of row width, 850 dp
    // remain, so Timestamp gets 200 dp, Type 150 dp, each 0.1 column 100 dp and each spacer 50 dp.
    // TaxCalculationRow uses the same widths and weights, so changing one without the other
    // misaligns the columns.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("Period", modifier = Modifier.width(120.dp), fontWeight = FontWeight.Bold)
        Text("Timestamp", modifier = Modifier.weight(0.2f), fontWeight = FontWeight.Bold)
        Text("Type", modifier = Modifier.weight(0.15f), fontWeight = FontWeight.Bold)
        Text("Outcome", modifier = Modifier.weight(0.1f), fontWeight = FontWeight.Bold)
        Text("Liability", modifier = Modifier.weight(0.1f), textAlign = TextAlign.End, fontWeight = FontWeight.Bold)
        Spacer(Modifier.weight(0.05f))
        Text(
            "Action",
            modifier = Modifier.weight(0.1f),
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.weight(0.05f))
        Text("HMRC", modifier = Modifier.weight(0.1f), textAlign = TextAlign.Center, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun TaxCalculationRow(
    tc:TaxCalculations.Calculation,
    onSelectTaxCalculation: ()->Unit,
    onGetHMRCAssist: ()->Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A period needs both dates; if either is null the cell shows a dash.
        val period = if (tc.fromDate != null && tc.toDate != null)
            PeriodUtil.period(tc.fromDate, tc.toDate)
        else "—"
        Text(period, modifier = Modifier.width(120.dp))
        // The ISO timestamp is converted to milliseconds and then formatted, using the same
        // conversion as the sort in TaxCalculationTable.
        Text(PeriodUtil.datetime(PeriodUtil.millisFromIsoDate(tc.calculationTimestamp)), modifier = Modifier.weight(0.2f))
        Text(tc.calculationType, modifier = Modifier.weight(0.15f))
        // Only an outcome exactly equal to "error" is bold; any other value, including one in
        // different case, renders normally.
        Text(
            tc.calculationOutcome,
            modifier = Modifier.weight(0.1f),
            fontWeight = if (tc.calculationOutcome == "error") FontWeight.Bold else FontWeight.Normal
        )
        // A local copy can be smart-cast after the null check. It is formatted to two decimals
        // with the default locale's separator, so 1234.5 becomes "1234.50", and a null amount
        // shows a dash.
        val liabilityAmount = tc.liabilityAmount
        Text(
            if (liabilityAmount != null) "%.2f".format(liabilityAmount) else "—",
            modifier = Modifier.weight(0.1f),
            textAlign = TextAlign.End
        )
        Spacer(Modifier.weight(0.05f))
        // Each button takes the 0.1 weight of its header column, and its callback already carries
        // this row's calculation.
        Button(onClick = onSelectTaxCalculation, modifier = Modifier.weight(0.1f)) {
            Text("Detail")
        }
        Spacer(Modifier.weight(0.05f))
        Button(onClick = onGetHMRCAssist, modifier = Modifier.weight(0.1f)) {
            Text("HMRC")
        }
    }
}
