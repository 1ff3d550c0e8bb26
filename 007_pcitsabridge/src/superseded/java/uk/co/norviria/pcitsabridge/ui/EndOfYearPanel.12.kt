/*
 * Shows a dialog for editing whether periods of account exist and, if they do, their start and end
 * dates as text pairs. Two pieces of remembered state, the tick and a list of (start, end) string
 * pairs, are filled once from the incoming value and drive every row. Each edit, removal or
 * addition replaces that list with a new one. The caller sees nothing until Save builds a
 * PeriodsOfAccount from the state, keeping submittedOn from the input.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import uk.co.norviria.pcitsabridge.data.PeriodsOfAccount

// Dialog for the periods of account: a checkbox for whether periods exist and, when it is
// ticked, an editable list of start and end dates with buttons to remove a row or add a new one;
// Save hands the result to onSave.
@Composable
fun AmendPeriodsOfAccountDialog(
    periodsOfAccount: PeriodsOfAccount?,
    onDismiss: ()->Unit,
    onSave: (PeriodsOfAccount?)->Unit
) {
    // remember has no key, so if the parameter changes while the dialog is shown, neither the tick
    // nor the rows are reset from it.
    val hasPeriodsOfAccountState = remember { mutableStateOf(periodsOfAccount != null) }
    // A null value, or null periodsOfAccountDates, starts with one blank row. An empty dates list
    // maps to no rows at all, leaving only the "+" button.
    val periodDatesState = remember { mutableStateOf(periodsOfAccount?.periodsOfAccountDates?.map { it.startDate to it.endDate } ?: listOf("" to "" ) ) }
    // Dismissing only calls onDismiss, so any unsaved edits are dropped with the dialog's state.
    Dialog(
        onDismissRequest = {
            onDismiss() ;
        },
        content = {
            Column(
                modifier = androidx.compose.ui.Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = hasPeriodsOfAccountState.value,
                        onCheckedChange = {
                            hasPeriodsOfAccountState.value = it
                        }
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("Has Periods of Account")
                }
                // Unticking only hides the rows; the list is kept, so ticking again shows the same
                // dates.
                if (hasPeriodsOfAccountState.value) {

                    // Rows are identified by their position, and each callback captures this
                    // composition's index and pair.
                    periodDatesState.value.forEachIndexed { index, loc ->
                        val (s,e) = loc
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {

                            // The list is rebuilt around the edited position rather than changed
                            // in place, so assigning it triggers recomposition. For example,
                            // editing row 1 of three gives subList(0,1) + (new, e) + subList(2,3).
                            OutlinedTextField(
                                value = s,
                                onValueChange = {
                                    periodDatesState.value = periodDatesState.value.subList(0, index) + (it to e) + periodDatesState.value.subList(index + 1, periodDatesState.value.size)
                                },
                                modifier = androidx.compose.ui.Modifier.weight(1f),
                                label = { Text("Start Date eg 2020") },
                                singleLine = true
                            )

                            // Keeps the captured start s and replaces only the end.
                            OutlinedTextField(
                                value = e,
                                onValueChange = {
                                    periodDatesState.value = periodDatesState.value.subList(0, index ) + (s to it) + periodDatesState.value.subList(index + 1, periodDatesState.value.size)
                                },
                                modifier = androidx.compose.ui.Modifier.weight(1f),
                                label = { Text("End Date eg 2021") },
                                singleLine = true
                            )

                            // Removes from a copy, then reassigns it. Removing the last row leaves
                            // an empty list, and saving while ticked then gives a PeriodsOfAccount
                            // with no dates.
                            Button(onClick = {
                                val mutablePeriodsOfAccount = periodDatesState.value.toMutableList()
                                mutablePeriodsOfAccount.removeAt(index)
                                periodDatesState.value = mutablePeriodsOfAccount
                            }) { Text("-") }

                        }
                    }
                    // Appends a blank row. Blank rows are dropped by the filter on Save unless
                    // both dates are filled in.
                    Button(onClick = {
                        periodDatesState.value = periodDatesState.value  + ("" to "")
                    }) { Text("+") }

                }
                // Unticked saves no periods (null, as a null periodsOfAccount leaves the box
                // unticked); rows missing a date are left out.
                Button(onClick = {
                    onSave(if (!hasPeriodsOfAccountState.value) null else PeriodsOfAccount(periodsOfAccount?.submittedOn, true,
                        periodDatesState.value.filter { (s, e) -> s.isNotEmpty() && e.isNotEmpty() }.map { (s, e) -> PeriodsOfAccount.PeriodOfAccountDate(s, e) }))
                }) { Text("Save") }

            }

        }
    )
}
