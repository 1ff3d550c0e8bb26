/*
 * Renders a card that shows a business's accounting type, periods of account and late accounting
 * date rule, each with an edit icon that opens a dialog. The card holds one remembered flag per
 * dialog. Tapping an icon sets its flag, and the dialog stays in the composition while the flag is
 * true. Confirming forwards the chosen value to the caller's callback and then clears the flag,
 * while dismissing only clears it. The dialogs keep their own local state, seeded from the value
 * passed in, and the card never changes bdEx itself: new values reach the screen only through the
 * caller.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.norviria.pcitsabridge.data.BusinessDetailExtended
import uk.co.norviria.pcitsabridge.data.PeriodsOfAccount

/**
 * Business Details Card: Accounting type, Periods of Account, Late Accounting Date Rule
 */
@Composable
private fun BusinessDetailsCard(
    bdEx: BusinessDetailExtended?,
    onChangeAccountingType: (String) -> Unit,
    onChangePeriodsOfAccount: (PeriodsOfAccount?) -> Unit,
    onChangeLateAcDateRuleAction: (String) -> Unit
) {
    // The flags are remembered without keys, so they survive recomposition but reset if the card
    // leaves the composition. Each flag only decides whether its dialog is shown.
    val showAccountingTypeDialog = remember { mutableStateOf(false) }
    val showPeriodsDialog = remember { mutableStateOf(false) }
    val showLateAcDateRuleDialog = remember { mutableStateOf(false) }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Accounting type
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // When bdEx or its type is null, the row shows "N/A", while the dialog below
                // starts with an empty string as its selection.
                Text("Accounting type: ${bdEx?.accountingPeriodType ?: "N/A"}", modifier = Modifier.weight(1f))
                // The 28dp clickable box gives a larger tap target than the 18dp icon inside it.
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .clickable { showAccountingTypeDialog.value = true },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.Edit,
                        contentDescription = "Amend Accounting Type",
                        tint = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.size(18.dp)
                    )
                }
            }
            // The dialog is composed only while the flag is true. Closing it drops its remembered
            // selection, so reopening starts again from the current value.
            if (showAccountingTypeDialog.value) {
                // The choice is forwarded before the flag is cleared. The text above changes only
                // once the caller supplies a new bdEx.
                AmendAccountingTypeDialog(
                    current = bdEx?.accountingPeriodType ?: "",
                    onConfirm = {
                        onChangeAccountingType(it)
                        showAccountingTypeDialog.value = false
                    },
                    onDismiss = { showAccountingTypeDialog.value = false }
                )
            }

            // Periods of Account
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    // Shows the toString of the periodsOfAccount value, or "N/A" when it or bdEx
                    // is null.
                    Text("Periods of Account: ${bdEx?.periodsOfAccount?.toString() ?: "N/A"}")
                    // Date lines come from bdEx.periodsOfAccountDates, and nothing is listed when
                    // that is null or empty.
                    bdEx?.periodsOfAccountDates?.forEach { pair ->
                        Text("${pair.startDate} - ${pair.endDate}", fontSize = 12.sp, color = Color.Gray)
                    }
                }
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .clickable { showPeriodsDialog.value = true },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.Edit,
                        contentDescription = "Amend Periods of Account",
                        tint = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.size(18.dp)
                    )
                }
            }
            if (showPeriodsDialog.value) {
                // current may be null, in which case the dialog builds a fresh PeriodsOfAccount on
                // confirm.
                AmendPeriodsOfAccountDialog(
                    current = bdEx?.periodsOfAccount,
                    onConfirm = {
                        onChangePeriodsOfAccount(it)
                        showPeriodsDialog.value = false
                    },
                    onDismiss = { showPeriodsDialog.value = false }
                )
            }

            // Late Accounting Date Rule
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Late Accounting Date Rule: ${bdEx?.lateAccountingDateRule ?: "N/A"}", modifier = Modifier.weight(1f))
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .clickable { showLateAcDateRuleDialog.value = true },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.Edit,
                        contentDescription = "Amend Late Accounting Date Rule",
                        tint = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.size(18.dp)
                    )
                }
            }
            if (showLateAcDateRuleDialog.value) {
                // Unlike the other dialogs, this one gets no current value and reports an action
                // string rather than a new rule value. The caller decides what each action does.
                AmendLateAcDateRuleDialog(
                    onAction = {
                        onChangeLateAcDateRuleAction(it)
                        showLateAcDateRuleDialog.value = false
                    },
                    onDismiss = { showLateAcDateRuleDialog.value = false }
                )
            }
        }
    }
}

/**
 * Dialog for choosing the accounting type (CASH or ACCRUAL).
 */
@Composable
private fun AmendAccountingTypeDialog(
    current: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Seeded once from current. Because remember has no key, a change to current while the dialog
    // is open is not picked up.
    val selected = remember { mutableStateOf(current) }
    val expanded = remember { mutableStateOf(false) }
    // Supplying this source to the read-only field lets the effect below watch presses on it.
    val typeFieldInteraction = remember { MutableInteractionSource() }
    // Keyed on the remembered source, so collection starts once and is cancelled when the dialog
    // leaves the composition. Each released press opens the menu, alongside the clickable modifier
    // on the field.
    LaunchedEffect(typeFieldInteraction) {
        typeFieldInteraction.interactions.collect { if (it is PressInteraction.Release) expanded.value = true }
    }
    // Only these two values can be picked. If current was empty and the user confirms without
    // picking, the empty string is sent to onConfirm.
    val options = listOf("CASH", "ACCRUAL")

    AppDialog(
        title = "Amend Accounting Type",
        onDismiss = onDismiss,
        width = 420.dp,
        height = 360.dp,
        actions = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
            TextButton(onClick = { onConfirm(selected.value) }) { Text("Confirm") }
        },
        content = {
            Column(modifier = Modifier.padding(vertical = 8.dp)) {
                // The field is display only: its value changes only through the menu items, and
                // each item also closes the menu.
                OutlinedTextField(
                    value = selected.value,
                    onValueChange = { /* readOnly - use menu */ },
                    readOnly = true,
                    interactionSource = typeFieldInteraction,
                    label = { Text("Accounting type") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { expanded.value = true },
                    trailingIcon = {
                        DropdownMenu(
                            expanded = expanded.value,
                            onDismissRequest = { expanded.value = false }
                        ) {
                            options.forEach { opt ->
                                DropdownMenuItem(text = { Text(opt) }, onClick = {
                                    selected.value = opt
                                    expanded.value = false
                                })
                            }
                        }
                    }
                )
            }
        }
    )
}

/**
 * Dialog for amending whether there are periods of account and showing their dates.
 */
@Composable
private fun AmendPeriodsOfAccountDialog(
    current: PeriodsOfAccount?,
    onConfirm: (PeriodsOfAccount) -> Unit,
    onDismiss: () -> Unit
) {
    // A null current or a null flag gives false. The dates are copied into Pairs so the dialog
    // holds its own list, and a null list becomes empty.
    val hasPeriodsOfAccount = remember { mutableStateOf(current?.periodsOfAccount ?: false) }
    val periodDates = remember { mutableStateOf(current?.periodsOfAccountDates?.map { Pair(it.startDate, it.endDate) } ?: emptyList()) }

    // On confirm, the pairs are mapped back to PeriodOfAccountDate. When current exists, it is
    // copied with the new flag and dates so its other fields are kept; otherwise a new
    // PeriodsOfAccount is built. The dialog does not close itself, because the card's onConfirm
    // clears the flag.
    AppDialog(
        title = "Amend Periods of Account",
        onDismiss = onDismiss,
        width = 800.dp,
        height = 500.dp,
        actions = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
            TextButton(onClick = {
                val updatedDates = periodDates.value.map { PeriodsOfAccount.PeriodOfAccountDate(it.first, it.second) }
                onConfirm(
                    current?.copy(periodsOfAccount = hasPeriodsOfAccount.value, periodsOfAccountDates = updatedDates)
                        ?: PeriodsOfAccount(hasPeriodsOfAccount.value, updatedDates)
                )
            }) { Text("Confirm") }
        },
        content = {
            Column(modifier = Modifier.padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Turning the switch off hides the dates but keeps them in periodDates, so
                    // confirming with the flag false still sends the dates.
                    Switch(checked = hasPeriodsOfAccount.value, onCheckedChange = { hasPeriodsOfAccount.value = it })
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("Has Periods of Account")
                }

                if (hasPeriodsOfAccount.value) {
                    Text("Current Period Dates:", fontSize = 14.sp, color = Color.Gray)
                    // Each pair renders as two disabled fields showing the toString of its start
                    // and end. Nothing here adds, removes or edits a pair, so the confirmed dates
                    // always match the ones the dialog opened with.
                    periodDates.value.forEachIndexed { _, dates ->
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedTextField(
                                value = dates.first.toString(),
                                onValueChange = { },
                                label = { Text("Start Date") },
                                modifier = Modifier.weight(1f),
                                enabled = false
                            )
                            OutlinedTextField(
                                value = dates.second.toString(),
                                onValueChange = { },
                                label = { Text("End Date") },
                                modifier = Modifier.weight(1f),
                                enabled = false
                            )
                        }
                    }
                }
            }
        }
    )
}

/**
 * Dialog for choosing a late accounting date rule action (ENTER_DATE or ASSUME_FIRST_DAY).
 */
@Composable
private fun AmendLateAcDateRuleDialog(
    onAction: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // The two action buttons pass a fixed string to onAction, and the card closes the dialog after
    // forwarding it. Cancel only dismisses, so no action is sent.
    AppDialog(
        title = "Amend Late Accounting Date Rule",
        onDismiss = onDismiss,
        width = 520.dp,
        height = 260.dp,
        actions = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
            Button(onClick = { onAction("ENTER_DATE") }) { Text("Prompt for date") }
            Spacer(modifier = Modifier.width(8.dp))
            Button(onClick = { onAction("ASSUME_FIRST_DAY") }) { Text("Assume first day") }
        },
        content = {
            Column(modifier = Modifier.padding(vertical = 8.dp)) {
                // The content is only a prompt; the choice itself is made by the buttons in
                // actions.
                Text("Select action:")
            }
        }
    )
}
