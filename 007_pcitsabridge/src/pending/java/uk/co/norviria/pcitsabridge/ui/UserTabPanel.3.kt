package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.norviria.pcitsabridge.data.FinalDeclarationObligations

@Composable
fun FinalObligationTable(
    fdObligations: FinalDeclarationObligations?,
    onDoReturn: (FinalDeclarationObligations.Obligation) -> Unit
) {
    // A null obligations object is treated the same as an empty list, so both show the "No
    // matching" message instead of the list.
    val obligations = fdObligations?.obligations ?: emptyList()

    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        if (obligations.isEmpty()) {
            Text("No matching Final obligations", fontSize = 18.sp)
        } else {
            LazyColumn(
                Modifier.fillMaxWidth().padding(end = 16.dp),
                state = rememberLazyListState(),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Every row gets the same onDoReturn callback, which is called with that row's
                // obligation.
                items(obligations) { obligation ->
                    FinalObligationRow(obligation, onDoReturn)
                }
            }
        }
    }
}

@Composable
fun FinalObligationsTitleRow() {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Weights are shared out relative to their total, so four equal weights of 0.2 give each
        // column a quarter of the row width, not a fifth.
        Text("Tax Year", Modifier.weight(0.2f), fontWeight = FontWeight.Bold)
        Text("Due by", Modifier.weight(0.2f), fontWeight = FontWeight.Bold)
        Text("Status", Modifier.weight(0.2f), fontWeight = FontWeight.Bold)
        Text("Action", Modifier.weight(0.2f), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}
