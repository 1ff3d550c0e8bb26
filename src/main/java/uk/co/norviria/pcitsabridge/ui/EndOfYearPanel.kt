/*
 * Renders the end-of-year screen for one business as three stacked cards and the dialogs that
 * amend the business details. The cards cover business details, losses and claims, and business
 * source adjustable summaries. Data arrives only as parameters and every change leaves through a
 * callback, so the composables keep just transient UI state: which dialog is open and the draft
 * values being edited. A typical path is that an amend button sets a remembered flag, the flag
 * brings up a dialog, and the dialog's confirm calls the caller's callback and then clears the
 * flag. The allQuartersComplete flag gates both the losses-and-claims Update button and the
 * summary list with its trigger button.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.Composable
import uk.co.norviria.pcitsabridge.data.BSAdjustableSummaries
import uk.co.norviria.pcitsabridge.data.BusinessDetailExtended
import uk.co.norviria.pcitsabridge.data.LossesAndClaims
import uk.co.norviria.pcitsabridge.data.PeriodsOfAccount
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import uk.co.norviria.util.PeriodUtil
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.MutableState
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Snackbar
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import mtd.composeapp.generated.resources.Res
import mtd.composeapp.generated.resources.cancel
import mtd.composeapp.generated.resources.ok
import org.jetbrains.compose.resources.stringResource

// Lays out the business details, losses and claims, and business source summary cards.
@Composable
fun EndOfYearPanel(
    businessDetailEx: BusinessDetailExtended?,
    lossesAndClaims: LossesAndClaims?,
    bsaSummaries: List<BSAdjustableSummaries.BusinessSourceSummary>,
    allQuartersComplete: Boolean,
    onChangeAccountingType: (String) -> Unit,
    onChangePeriodsOfAccount: (PeriodsOfAccount) -> Unit,
    onChangeLateAcDateRule: (String) -> Unit,
    onCreateLossClaim: () -> Unit,
    onTriggerAdjustableSummary: () -> Unit,
    onSelectBSAS: (BSAdjustableSummaries.BusinessSourceSummary) -> Unit
) {
    // The three cards are emitted one after another with no layout of their own, so the caller's
    // container decides how they stack; the same allQuartersComplete value goes to both lower
    // cards so they are gated together.
    BusinessDetailsCard(
        bdEx = businessDetailEx,
        onChangeAccountingType = onChangeAccountingType,
        onChangePeriodsOfAccount = onChangePeriodsOfAccount,
        onChangeLateAcDateRuleAction = onChangeLateAcDateRule,
    )
    LossesAndClaimsCard(
        lossesAndClaims = lossesAndClaims,
        allQuartersComplete = allQuartersComplete,
        onCreateLossClaim = onCreateLossClaim,
    )

    BSASCard(
        bsaSummaries = bsaSummaries,
        allQuartersComplete = allQuartersComplete,
        onTriggerAdjustableSummary = onTriggerAdjustableSummary,
        onSelectBSAS = onSelectBSAS,
    )
}

//--------------------------------------------------------------------------------
@Composable
fun BusinessDetailsCard(
    bdEx: BusinessDetailExtended?,
    onChangeAccountingType: (String) -> Unit,
    onChangePeriodsOfAccount: (PeriodsOfAccount) -> Unit,
    onChangeLateAcDateRuleAction: (String) -> Unit
) {
    // The three flags start false and are set true only by the matching amend button; every way
    // out of a dialog, confirm or dismiss, sets its flag back to false, which removes that dialog
    // from composition.
    var showAccountingTypeDialog by remember { mutableStateOf(false) }
    var showPeriodsDialog by remember { mutableStateOf(false) }
    var showLateAcDateRuleDialog by remember { mutableStateOf(false) }

    // With no details there is nothing to show or amend, so only the title is drawn and none of
    // the dialogs can be opened.
    if (bdEx == null) {
        TitleLarge("Business Details not available")
    } else {
        val bd = bdEx.businessDetail
        // The comparison is exact and case-sensitive: any other typeOfBusiness value is shown as
        // Property and gets none of the amendable rows or buttons below.
        val isSelfEmployment = bd.typeOfBusiness == "self-employment"

        val poa = bdEx.periodsOfAccount
        val pds = poa?.periodsOfAccountDates
        // Branch order matters: a missing record reads "Not set", a record with the flag off reads
        // "No", a single date range shows that range formatted by PeriodUtil.period, and anything
        // else shows a count, e.g. three ranges give "Yes (3 periods)" and a set flag with a null
        // date list gives "Yes (0 periods)".
        val poaText = when {
            poa == null -> "Not set"
            !poa.periodsOfAccount -> "No"
            pds?.size == 1 -> {
                val d = pds.firstOrNull()
                if (d != null) "Yes (${PeriodUtil.period(d.startDate, d.endDate)})" else "???"
            }
            else -> "Yes (${pds?.size ?: 0} periods)"
        }

        val ladr = bdEx.lateAcDateRule
        // Disapply is tested before eligibility, so a rule that is both disapplied and eligible
        // reads "Disapplied"; an eligible rule with a tax year of election appends " from " and
        // that year, and without one reads plain "Eligible".
        val ladrText = when {
            ladr == null -> "Not set"
            ladr.disapply -> "Disapplied"
            ladr.eligible -> "Eligible" + (ladr.taxYearOfElection?.let{" from $it"} ?: "")
            else -> "Not eligible"
        }

        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 2.dp),
            elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
        ) {
            Column(Modifier.fillMaxWidth().padding(6.dp)) {
                TitleLarge("Business Details:")

                LabelledValue(
                    "Type of Business",
                    if (isSelfEmployment) "Self Employment" else "Property"
                )
                // Accounting type, periods of account and the late accounting date rule are shown,
                // and can be amended, only for self-employment.
                if (isSelfEmployment) {
                    LabelledValue("Accounting Type", bdEx.accountingType)
                    LabelledValue("Periods of Account", poaText)
                    LabelledValue("Late Accounting Date Rule", ladrText)

                    // --- amend buttons ---
                    AmendButton("Accounting Type", onClick = { showAccountingTypeDialog = true })
                    AmendButton("Periods of Account", onClick = { showPeriodsDialog = true })
                    AmendButton("Amend Late Accounting Date Rule", onClick = { showLateAcDateRuleDialog = true })
                }
            }
        }

        // The dialog is drawn outside the card but in the same composable, and it is seeded from
        // bdEx.accountingType each time it opens; confirm forwards the chosen value and then
        // closes the dialog.
        if (showAccountingTypeDialog) {
            AmendAccountingTypeDialog(
                current = bdEx.accountingType,
                onConfirm = { value ->
                    onChangeAccountingType(value)
                    showAccountingTypeDialog = false
                },
                onDismiss = { showAccountingTypeDialog = false }
            )
        }

        // The current periods of account, possibly null, seed the dialog's draft; the dialog
        // builds a whole new PeriodsOfAccount value for the callback.
        if (showPeriodsDialog) {
            AmendPeriodsOfAccountDialog(
                current = bdEx.periodsOfAccount,
                onConfirm = { value ->
                    onChangePeriodsOfAccount(value)
                    showPeriodsDialog = false
                },
                onDismiss = { showPeriodsDialog = false }
            )
        }

        // This dialog takes no current value; the callback receives the action string chosen in
        // it, and the dialog closes straight afterwards.
        if (showLateAcDateRuleDialog) {
            AmendLateAcDateRuleDialog(
                onAction = { value -> onChangeLateAcDateRuleAction(value); showLateAcDateRuleDialog = false },
                onDismiss = { showLateAcDateRuleDialog = false }
            )
        }
    }
}

@Composable
fun LossesAndClaimsCard(
    lossesAndClaims: LossesAndClaims?,
    allQuartersComplete: Boolean,
    onCreateLossClaim: () -> Unit
) {
    // The cards in this file share full width, 2dp vertical padding and 4dp elevation, so they
    // line up when stacked.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(
            modifier = Modifier.padding(4.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text("Losses & Claims", fontSize = 18.sp)
                // Update is enabled once every quarter is complete; with losses and claims held,
                // the dialog offers to regenerate or delete them.
                Button(enabled = allQuartersComplete,
                       onClick = onCreateLossClaim) { Text("Update") }
            }
            // A null value means no losses and claims record exists yet; otherwise the card shows
            // the raw submittedOnTimeDate text.
            if (lossesAndClaims == null) {
                Text("No Losses and Claims file found, click Update to generate", fontSize = 16.sp)
            } else {
                Text("Submitted ${lossesAndClaims.submittedOnTimeDate}", fontSize = 14.sp)
            }
        }
    }
}
@Composable
fun BSASCard(
    bsaSummaries: List<BSAdjustableSummaries.BusinessSourceSummary>,
    allQuartersComplete: Boolean,
    onTriggerAdjustableSummary: () -> Unit,
    onSelectBSAS: (BSAdjustableSummaries.BusinessSourceSummary) -> Unit
    ) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
    ) {
        Column(
            modifier = Modifier.padding(4.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text("Business Source Adjustable Summaries", fontSize = 18.sp)
            }
            // The table shows rows only when all quarters are complete and the list is non-empty;
            // otherwise it shows a message naming the condition that failed.
            BSASTable(bsaSummaries = bsaSummaries,
                allQuartersComplete = allQuartersComplete,
                onSelectSEBSAS = onSelectBSAS)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // A new adjustable summary can be triggered only once all quarters are complete
                // and none exists yet; once the first summary is in the list, the button stays
                // disabled.
                Button(enabled = (bsaSummaries.isEmpty() && allQuartersComplete),
                    onClick = onTriggerAdjustableSummary,
                    contentPadding = PaddingValues(0.dp)) {
                    Text("Adjustable\nSummary", fontSize = 14.sp)
                }
            }
        }
    }
}
@Composable
fun BSASTable(
    bsaSummaries: List<BSAdjustableSummaries.BusinessSourceSummary>,
    allQuartersComplete: Boolean,
    onSelectSEBSAS: (BSAdjustableSummaries.BusinessSourceSummary) -> Unit
) {
    val lazyListState = rememberLazyListState()
    // Show between one and four rows before the list starts to scroll
    val heightLimit = bsaSummaries.size.coerceIn(1..4) * 80.dp
    // The height is capped rather than fixed: 0 or 1 summaries give 80dp, 3 give 240dp, and 6 are
    // coerced to 4 and give 320dp, beyond which the LazyColumn scrolls.
    Box(modifier = Modifier.fillMaxWidth()
        .heightIn(max = heightLimit),
        contentAlignment = Alignment.TopStart
    ) {
        if (allQuartersComplete && !bsaSummaries.isEmpty()) {
            // The 16dp end padding leaves room for the scrollbar, which is drawn over the box's
            // right edge and shares this list's scroll state.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().padding(end = 16.dp),
                state = lazyListState,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // BSASRow takes a no-argument lambda, so each item wraps the selection callback
                // with its own summary.
                items(bsaSummaries) { summary ->
                    BSASRow(summary) { onSelectSEBSAS(summary) }
                }
            }
            VerticalScrollbar(
                modifier = Modifier.align(Alignment.CenterEnd),
                adapter = rememberScrollbarAdapter(lazyListState)
            )
        } else {
            // Incomplete quarters take priority over an empty list when choosing the message, so
            // when both hold, the quarters message shows.
            val txt = if (!allQuartersComplete)
                "Business Source Adjustable Summary not available until all quarters are fulfilled"
            else
                "No Business Source Adjustable Summaries have been created yet"
            Text(txt, fontSize = 18.sp)
            // The spacer stretches the box to its height cap, 80dp when the list is empty, so the
            // card keeps that height while only the message shows.
            Spacer(Modifier.fillMaxHeight())
        }
    }
}

@Composable
fun BSASTitleRow() {
    // The weights 0.2, 0.2, 0.2 and 0.15 match those in BSASRow, so headings line up with the row
    // cells.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start
        , verticalAlignment = Alignment.CenterVertically
    ) {
        Text("Requested", modifier = Modifier.weight(0.2f), fontWeight = FontWeight.Bold)
        Text("Adjusted", modifier = Modifier.weight(0.2f), fontWeight = FontWeight.Bold)
        Text("Status", modifier = Modifier.weight(0.2f), fontWeight = FontWeight.Bold)
        Text(
            "Action",
            modifier = Modifier.weight(0.15f),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
fun BSASRow(
    bsas: BSAdjustableSummaries.BusinessSourceSummary,
    onSelectBSAS: () -> Unit
) {
    // A non-blank adjusted date time marks a summary as already adjusted, so its button offers
    // only viewing; the same blank test decides the "No" shown in the Adjusted column.
    val text = if (!bsas.adjustedDateTime.isBlank()) "View" else "View / Adjust"
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start
        , verticalAlignment = Alignment.CenterVertically
    ) {
        Text(bsas.requestedDateTime, modifier = Modifier.weight(0.2f))
        Text(bsas.adjustedDateTime.ifBlank { "No" }, modifier = Modifier.weight(0.2f))
        Text(bsas.summaryStatus, modifier = Modifier.weight(0.2f))
        // The button is the only way to select a summary; the Row itself has no click handler.
        Button(
            onClick = onSelectBSAS,
            modifier = Modifier.weight(0.15f)
        ) {
            Text(text)
        }
    }
}

@Composable
private fun ColumnScope.BusinessDetailsCardContent(
    bdEx: BusinessDetailExtended,
    showAccountingTypeDialog: MutableState<Boolean>,
    isSelfEmployment: Boolean,
    poaText: String,
    showPeriodsDialog: MutableState<Boolean>,
    ladrText: String,
    showLateAcDateRuleDialog: MutableState<Boolean>,
)
{
    Column(
        modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        TitleLarge("Business Details")

        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            // ===== Column 1
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(text = "Accounting Type", fontWeight = FontWeight.Bold)
                    Text(text = if (bdEx.accountingType.isBlank()) "Not set" else bdEx.accountingType, textAlign = TextAlign.Center)
                }
                Spacer(modifier = Modifier.width(8.dp))
                Button(
                    onClick = {
                        showAccountingTypeDialog.value = true
                    }
                ) { Text("Set") }
            }

            // ===== Column 2
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(text = "Periods of Account", fontWeight = FontWeight.Bold)
                    Text(
                        text = if(isSelfEmployment) poaText else "—",
                        textAlign = TextAlign.Center
                    )
                }
                Spacer(modifier = Modifier.width(8.dp))
                Button(
                    onClick = {
                        showPeriodsDialog.value = true
                    },
                    enabled = isSelfEmployment
                ) { Text("Set") }
            }

            // ===== Column 3
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(text = "Late Ac. Date Rule", fontWeight = FontWeight.Bold)
                    Text(
                        text = if(isSelfEmployment) ladrText else "—",
                        textAlign = TextAlign.Center
                    )
                }
                Spacer(modifier = Modifier.width(8.dp))
                Button(
                    onClick = {
                        showLateAcDateRuleDialog.value = true
                    },
                    enabled = isSelfEmployment
                ) { Text("Set") }
            }
        }
    }
}

@ExperimentalMaterial3Api
@Composable
private fun AmendAccountingTypeTrailingIcon(expanded: MutableState<Boolean>) {
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value)
}

// Content of the accounting-type dropdown box: a read-only field anchoring the menu of options.
@ExperimentalMaterial3Api
@Composable
private fun ExposedDropdownMenuBoxScope.AmendAccountingTypeMenuBox(
    selected: MutableState<String>,
    expanded: MutableState<Boolean>,
    options: List<String>,
) {
    val selectedOption: String = selected.value

    OutlinedTextField(
        value = selectedOption,
        onValueChange = { amendAccountingTypeDialogOnValueChange(it) },
        modifier = Modifier
            .fillMaxWidth()
            .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
        readOnly = true,
        label = { Text(text = "Αγενής") },
        trailingIcon = {
            AmendAccountingTypeTrailingIcon(expanded = expanded)
        },
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(),
    )
    ExposedDropdownMenu(
        expanded = expanded.value,
        onDismissRequest = { expanded.value = false },
    ) {
        options.forEach { option: String ->
            DropdownMenuItem(
                text = { amendAccountingTypeDialogItemContent(option) },
                onClick = { amendAccountingTypeDialogOnItemClick(option, selected, expanded) },
            )
        }
    }
}

@Composable
private fun AmendAccountingTypeActions(
    onDismissRequest: () -> Unit,
    onAmendType: (String) -> Unit,
    selected: MutableState<String>,
) {
    Row(modifier = Modifier
        .fillMaxWidth()
        .padding(16.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top
    ) {
        DialogButton(
            title = "Cancel",
            onClick = onDismissRequest
        )
        Spacer(modifier = Modifier.width(24.dp))
        DialogButton(
            title = "Save",
            enabled = selected.value.isNotBlank(),
            onClick = { onAmendType(selected.value) }
        )
        Spacer(modifier = Modifier.width(24.dp))
    }
}

/** Dialog for amending accounting type — uses a dropdown. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AmendAccountingTypeDialog(current: String, onConfirm: (String) -> Unit, onDismiss: () -> Unit) {
    // The options are fixed upper-case strings, and the current value is upper-cased to match,
    // e.g. "cash" becomes "CASH" and so shows as one of the options.
    val options = listOf("ACCRUALS", "CASH")
    // remember has no key, but the dialog leaves composition whenever its flag is cleared, so each
    // opening starts again from current; until an item is picked, confirm sends that upper-cased
    // value unchanged.
    val selected = remember { mutableStateOf(current.uppercase()) }
    val expanded = remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Amend Accounting Type") },
        text = {
            Column(
                modifier = Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                ExposedDropdownMenuBox(
                    expanded = expanded.value,
                    onExpandedChange = { expanded.value = it },
                ) {
                    // The field is read only and ignores edits; it anchors the menu and shows the
                    // selection, and tapping it toggles expanded through onExpandedChange.
                    OutlinedTextField(
                        value = selected.value,
                        onValueChange = {},
                        readOnly = true,
                        modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
                    )
                    ExposedDropdownMenu(
                        expanded = expanded.value,
                        onDismissRequest = { expanded.value = false },
                    ) {
                        // Picking an option stores it and collapses the menu; nothing is sent out
                        // until the confirm button is pressed.
                        options.forEach { option ->
                            DropdownMenuItem(
                                text = { Text(option) },
                                onClick = {
                                    selected.value = option
                                    expanded.value = false
                                },
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { onConfirm(selected.value) },
                content = { ConfirmButtonLabel() },
            )
        },
        dismissButton = {
            Button(
                onClick = onDismiss,
                content = { CancelButtonLabel() },
            )
        },
    )
}

/** Dialog for amending periods of account. */
@Composable
fun AmendPeriodsOfAccountDialog(
    current: PeriodsOfAccount?,
    onConfirm: (PeriodsOfAccount) -> Unit,
    onDismiss: () -> Unit,
) {
    // The checkbox state is copied from current once per opening, and a null current or null flag
    // gives an unchecked box.
    val hasPeriodsOfAccount = remember { mutableStateOf(current?.periodsOfAccount ?: false) }
    // Stored dates become plain start/end string pairs so the text fields can edit them; a null
    // current or date list gives no rows.
    val periodDates = remember {
        mutableStateOf(
            current?.periodsOfAccountDates?.map { it.startDate to it.endDate } ?: listOf<Pair<String, String>>()
        )
    }
    // Null means no error is showing; a failed confirm sets it, and either the snackbar's OK or a
    // later successful confirm clears it.
    val errorMessage = remember { mutableStateOf<String?>(null) }

    // Returns an error message when the entered dates cannot be submitted, otherwise null.
    fun validateDates(): String? {
        // With the box unchecked no dates are needed, so the check always passes; otherwise at
        // least one row must have both halves non-empty, so a single row with only a start date
        // fails while any one complete row passes. Only emptiness is tested, and the date text
        // goes on as typed.
        if (!hasPeriodsOfAccount.value) return null
        if (periodDates.value.none { (s, e) -> s.isNotEmpty() && e.isNotEmpty() }) {
            return "Enter at least one period of account"
        }
        return null
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Amend Periods of Account") },
        text = {
            Column {
                AmendPeriodsOfAccountColumn(
                    hasPeriodsOfAccount,
                    periodDates,
                    current,
                )
                // The snackbar sits below the rows inside the dialog body and appears only while
                // errorMessage holds text.
                AmendPeriodsOfAccountErrorSnackbar(errorMessage)
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    // Only complete start/end pairs are submitted.
                    val dates = if (hasPeriodsOfAccount.value) {
                        // Rows missing either half are dropped, e.g. one complete row plus a blank
                        // row added with "+" yields a single PeriodOfAccountDate.
                        periodDates.value
                            .filter { (s, e) -> s.isNotEmpty() && e.isNotEmpty() }
                            .map { (s, e) -> PeriodsOfAccount.PeriodOfAccountDate(s, e) }
                    } else {
                        // With the box unchecked, the rows are ignored even though they stay in
                        // state, and null dates are submitted.
                        null
                    }
                    val err = validateDates()
                    if (err != null) {
                        // On failure the dialog stays open and shows the message; onConfirm is not
                        // called.
                        errorMessage.value = err
                    } else {
                        errorMessage.value = null
                        // The new record keeps current's submittedOn, or an empty string when
                        // there is none. It sets the flag true only when at least one complete
                        // pair survived and passes the list only when it is non-empty, so an
                        // unchecked box gives false and null dates.
                        onConfirm(
                            PeriodsOfAccount(
                                current?.submittedOn ?: "",
                                dates?.isNotEmpty() ?: false,
                                dates?.takeIf { it.isNotEmpty() },
                            )
                        )
                    }
                },
                content = { ConfirmButtonLabel() },
            )
        },
        dismissButton = {
            Button(
                onClick = onDismiss,
                content = { CancelButtonLabel() },
            )
        },
    )
}

@Composable
private fun AmendPeriodsOfAccountErrorSnackbar(errorMessage: MutableState<String?>) {
    // The value is read once into a local so the smart cast holds and the content lambda shows the
    // message as it stood at this composition.
    val error = errorMessage.value
    // Pressing OK clears the message, which removes the snackbar on the next recomposition.
    if (error != null)
        Snackbar(
            modifier = Modifier.padding(16.dp),
            action = {
                Button(onClick = { errorMessage.value = null }) { Text("OK") }
            },
            content = { Text(error) },
        )
}

// Disapply / Withdraw / Cancel dialog for the late accounting date rule
@Composable
private fun AmendLateAcDateRuleDialog(
    onAction: (String) -> Unit,  // "disapply" or "withdraw"
    onDismiss: () -> Unit
) {
    // All three buttons sit in the confirm slot and the dismiss slot is unused. Cancel and tapping
    // outside both call onDismiss, while Disapply and Withdraw pass their lower-case action string
    // to onAction, which in BusinessDetailsCard also closes the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Amend Late Accounting Date Rule") },
        confirmButton = {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            DialogButton("Cancel", onClick = onDismiss)
            Spacer(Modifier.width(24.dp))
            DialogButton("Disapply", onClick = { onAction("disapply") })
            Spacer(Modifier.width(24.dp))
            DialogButton("Withdraw", onClick = { onAction("withdraw") })
            Spacer(Modifier.width(24.dp))
        }
        }
    )
    
}

@Composable
private fun AmendButton(text: String, onClick: () -> Unit) {
    // Amend buttons only open dialogs; they send nothing out themselves.
    Button(onClick = onClick) { Text(text) }
}

@Composable
private fun ConfirmButtonLabel() {
    // The confirm and cancel labels come from generated string resources, so their text follows
    // the app's resource files rather than the literals used elsewhere in this file.
    Text(stringResource(Res.string.ok))
}

@Composable
private fun CancelButtonLabel() {
    Text(stringResource(Res.string.cancel))
}

// The read-only accounting type field takes no typed input; the menu items set the value.
private fun amendAccountingTypeDialogOnValueChange(value: String) {}

@Composable
private fun amendAccountingTypeDialogItemContent(option: String) {
    Text(option)
}

private fun amendAccountingTypeDialogOnItemClick(option: String, selected: MutableState<String>, expanded: MutableState<Boolean>) {
    selected.value = option
    expanded.value = false
}

/**
 * The periods of account switch and, while it is on, one editable start/end row per period with
 * buttons to remove a row or add one.
 */
@Composable
private fun AmendPeriodsOfAccountColumn(
    hasPeriodsOfAccount: MutableState<Boolean>,
    periodDates: MutableState<List<Pair<String, String>>>,
    current: PeriodsOfAccount?,
) {
    Column(
        modifier = Modifier.padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The submission time is shown only when current has a non-blank submittedOn, formatted
        // with PeriodUtil.datetime.
        current?.submittedOn?.takeIf { it.isNotBlank() }?.let { Text("Submitted ${PeriodUtil.datetime(it)}", fontSize = 14.sp) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Unchecking only hides the rows; periodDates keeps them, so checking again brings
            // back the same drafts, and confirm ignores them while the box is unchecked.
            Checkbox(
                checked = hasPeriodsOfAccount.value,
                onCheckedChange = { hasPeriodsOfAccount.value = it }
            )
            Spacer(Modifier.width(8.dp))
            Text("Has Periods of Account")
        }
        if (hasPeriodsOfAccount.value) {
            // Each row writes a new list, so the state always holds a fresh copy.
            periodDates.value.forEachIndexed { index, (s, e) ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Each field's lambda captures its row index and the other half of that row's
                    // pair from this composition and replaces only its own half, e.g. typing in
                    // the start field of row 1 keeps row 1's end value.
                    OutlinedTextField(
                        value = s,
                        onValueChange = { periodDates.value = periodDates.value.toMutableList().also { l -> l[index] = it to e } },
                        modifier = Modifier.weight(1f),
                        label = { Text("Start Date (YYYY-MM-DD)") },
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = e,
                        onValueChange = { periodDates.value = periodDates.value.toMutableList().also { l -> l[index] = s to it } },
                        modifier = Modifier.weight(1f),
                        label = { Text("End Date (YYYY-MM-DD)") },
                        singleLine = true
                    )
                    // Removing by index shifts later rows up; the list can become empty, leaving
                    // only the "+" button, and confirm then fails validation while the box is
                    // checked.
                    Button(onClick = { periodDates.value = periodDates.value.toMutableList().also { l -> l.removeAt(index) } }) { Text("-") }
                }
            }
            // A new row starts as an empty pair; until both halves are filled, it is skipped on
            // confirm and does not count towards validation.
            Button(onClick = { periodDates.value = periodDates.value + ("" to "") }) { Text("+") }
        }
    }
}
