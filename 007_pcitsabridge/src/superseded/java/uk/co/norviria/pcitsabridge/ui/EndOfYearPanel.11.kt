/*
 * Validates and edits the start and end dates of periods of account that are held as text pairs in
 * Compose state, and lays out the Cancel and Save buttons of the dialog that edits them. The edit
 * helpers build a changed copy of the list and assign it back to the shared state. Save hands the
 * current value, both state holders and an error state to confirmPeriodsOfAccount, and an alert
 * appears whenever that error state holds a message.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.PeriodsOfAccount

// Returns a message for the first period with a malformed, invalid, reversed or overlapping date,
// or null when all periods are valid. Periods with both dates blank are skipped.
private fun validatePeriodDates(
    hasPeriodsOfAccount: MutableState<Boolean>,
    periodDates: MutableState<List<Pair<String, String>>>,
): String? {
    // When the toggle is off, the dates are not checked at all.
    if (!hasPeriodsOfAccount.value) return null
    // The regex checks only the shape, so LocalDate.parse still rejects something like 2023-02-30.
    val pattern = Regex("^\\d{4}-\\d{2}-\\d{2}$")
    val parsed = mutableListOf<Pair<java.time.LocalDate, java.time.LocalDate>>()
    for ((i, dates) in periodDates.value.withIndex()) {
        val (start, end) = dates
        // A row with only one side blank is not skipped and fails the pattern check, for example
        // ("", "2024-04-05").
        if (start.isEmpty() && end.isEmpty()) continue
        // n is the 1-based position in the full list, so skipped blank rows still count.
        val n = i + 1
        if (!pattern.matches(start)) return "Period $n: start date must be YYYY-MM-DD"
        if (!pattern.matches(end)) return "Period $n: end date must be YYYY-MM-DD"
        val s = runCatching { java.time.LocalDate.parse(start) }.getOrElse { return "Period $n: start date is not a valid date" }
        val e = runCatching { java.time.LocalDate.parse(end) }.getOrElse { return "Period $n: end date is not a valid date" }
        // Equal start and end dates are rejected as well.
        if (!s.isBefore(e)) return "Period $n: start date must be before end date"
        // Ranges are inclusive, so shared endpoints overlap: after 2023-04-06..2024-04-05, a
        // period starting 2024-04-05 fails, while one starting 2024-04-06 passes.
        if (parsed.any { (ps, pe) -> s <= pe && e >= ps }) return "Period $n overlaps with a previous period"
        parsed.add(s to e)
    }
    return null
}

private fun onHasPeriodsChanged(
    hasPeriodsOfAccount: MutableState<Boolean>,
    periodDates: MutableState<List<Pair<String, String>>>,
    it: Boolean,
) {
    hasPeriodsOfAccount.value = it
    // Turning the toggle off discards all entered dates.
    if (!it) periodDates.value = emptyList()
}

private fun updatePeriodStart(periodDates: MutableState<List<Pair<String, String>>>, index: Int, end: String, newStart: String) {
    // The state holds a read-only List, so a copy is changed and assigned back; index must be
    // within the list's range.
    val list = periodDates.value.toMutableList()
    list[index] = newStart to end
    periodDates.value = list
}

private fun updatePeriodEnd(periodDates: MutableState<List<Pair<String, String>>>, index: Int, start: String, newEnd: String) {
    val list = periodDates.value.toMutableList()
    list[index] = start to newEnd
    periodDates.value = list
}

// Cancel and Save buttons of the periods of account dialog, plus an alert showing any validation error.
@Composable
private fun AmendPeriodsOfAccountDialog(
    onDismiss: () -> Unit,
    onConfirm: (PeriodsOfAccount) -> Unit,
    current: PeriodsOfAccount,
    hasPeriodsOfAccount: MutableState<Boolean>,
    periodDates: MutableState<List<Pair<String, String>>>,
) {
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // The lambda is rebuilt only when onConfirm or current changes.
    val onSave = remember(onConfirm, current) {
        { confirmPeriodsOfAccount(onConfirm, current, hasPeriodsOfAccount, periodDates, errorMessage) }
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.End
    ) {
        DialogButton("Cancel", onClick = onDismiss)
        Spacer(modifier = Modifier.width(24.dp))
        DialogButton("Save", onClick = onSave)
        Spacer(modifier = Modifier.width(24.dp))
    }
    // Reading the value once gives the text lambda a non-null message.
    val msg = errorMessage.value
    if (msg != null) {
        AlertDialog(
            onDismissRequest = { errorMessage.value = null },
            confirmButton = { errorDialogConfirmButton(errorMessage) },
            title = { errorDialogTitle() },
            text = { errorDialogText(msg) },
        )
    }
}
