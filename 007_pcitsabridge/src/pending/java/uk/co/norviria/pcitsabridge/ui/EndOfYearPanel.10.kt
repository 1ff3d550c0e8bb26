package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.PeriodsOfAccount

/** Dialog for amending accounting type — uses a dropdown. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AmendAccountingTypeDialog(current: String, onConfirm: (String) -> Unit, onDismiss: () -> Unit) {
    val options = listOf("ACCRUALS", "CASH")
    // Upper-cased so the shown value matches the option spelling. remember has no key, so a later
    // change to current is ignored while the dialog stays shown.
    val selected = remember { mutableStateOf(current.uppercase()) }
    val expanded = remember { mutableStateOf(false) }

    BridgeAlertDialog(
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
                    // Read-only with a no-op change handler, so the value changes only through the
                    // menu items.
                    OutlinedTextField(
                        value = selected.value,
                        onValueChange = {},
                        readOnly = true,
                        modifier = Modifier.menuAnchor(),
                    )
                    ExposedDropdownMenu(
                        expanded = expanded.value,
                        onDismissRequest = { expanded.value = false },
                    ) {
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
    // With no current value the switch starts off and the date list starts empty.
    val hasPeriodsOfAccount = remember { mutableStateOf(current?.periodsOfAccount ?: false) }
    val periodDates = remember {
        mutableStateOf(
            current?.periodsOfAccountDates?.map { it.startDate to it.endDate } ?: listOf<Pair<String, String>>()
        )
    }
    val errorMessage = remember { mutableStateOf<String?>(null) }

    // Returns an error message when the entered dates cannot be submitted, otherwise null.
    fun validateDates(): String? {
        // When the switch is off no dates are needed.
        if (!hasPeriodsOfAccount.value) return null
        // Blank or half-filled rows are allowed as long as one row has both dates. Those rows are
        // dropped on confirm rather than reported.
        if (periodDates.value.none { (s, e) -> s.isNotEmpty() && e.isNotEmpty() }) {
            return "Enter at least one period of account"
        }
        return null
    }

    BridgeAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Amend Periods of Account") },
        text = {
            Column {
                AmendPeriodsOfAccountColumn(
                    hasPeriodsOfAccount,
                    periodDates,
                    current,
                )
                AmendPeriodsOfAccountErrorSnackbar(errorMessage)
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    // Only complete start/end pairs are submitted.
                    val dates = if (hasPeriodsOfAccount.value) {
                        // Only pairs with both start and end are kept. For example, rows ("a","b")
                        // and ("c","") yield one PeriodOfAccountDate.
                        periodDates.value
                            .filter { (s, e) -> s.isNotEmpty() && e.isNotEmpty() }
                            .map { (s, e) -> PeriodsOfAccount.PeriodOfAccountDate(s, e) }
                    } else {
                        null
                    }
                    val err = validateDates()
                    if (err != null) {
                        // On a validation error onConfirm is not called and the dialog stays open
                        // with the message shown.
                        errorMessage.value = err
                    } else {
                        errorMessage.value = null
                        // The flag follows the filtered dates rather than the switch, so an empty
                        // list is sent as null with the flag false. submittedOn is carried over
                        // from current, or "" when there is none.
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
    val error = errorMessage.value
    // Shown only while an error is set. OK clears it without changing the entered dates.
    if (error != null)
        Snackbar(
            modifier = Modifier.padding(16.dp),
            action = {
                Button(onClick = { errorMessage.value = null }) { Text("OK") }
            },
            content = { Text(error) },
        )
}
