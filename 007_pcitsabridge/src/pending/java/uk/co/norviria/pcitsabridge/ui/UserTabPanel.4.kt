package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.FinalDeclarationObligations

// The row that presents one final declaration obligation, with its tax year, due date,
// status and action button.
@Composable
fun FinalObligationsRow(obligationDetail: FinalDeclarationObligations.Obligation, onSelect: () -> Unit) {
    val taxYear = obligationDetail.taxYear
    // The fulfilled flag alone decides both the status text and the button label, so the two
    // always agree.
    val hasPrevious = obligationDetail.fulfilled
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(taxYear, modifier = Modifier.weight(0.2f))
        // Due date is always 31st January, two years after the start of the tax year
        val dueByYear = 2 + (taxYear.take(4).toIntOrNull() ?: -2)
        // For "2023-24", take(4) gives 2023 and the label reads 2025. If the first four characters
        // are not a number, the -2 fallback makes the year 0 rather than throwing.
        Text("31st Jan $dueByYear", modifier = Modifier.weight(0.2f))
        val status: String = if (hasPrevious) "Declared" else "Undeclared"
        Text(status, modifier = Modifier.weight(0.2f))
        val buttonText = if (hasPrevious) "View / Amend" else "Prepare"
        Box(
            modifier = Modifier.weight(0.2f),
            contentAlignment = Alignment.CenterEnd
        ) {
            Button(
                onClick = onSelect,
                modifier = Modifier.width(180.dp)
            ) {
                Text(buttonText)
            }
        }
    }
}
