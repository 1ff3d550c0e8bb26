/*
 * Renders final declaration obligations as a card of buttons. The card passes the nullable
 * obligations and the selection callback down to the table, which lays out a title row and then
 * one row per obligation in a lazy list. Each row's button sends its own obligation back through
 * that callback. No state is held here, so the list shown follows whatever obligations the caller
 * passes on each recomposition.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.FinalDeclarationObligations

// Card holding the title and the table of final declaration obligations
@Composable
fun FinalObligationsCard(
    obligations: FinalDeclarationObligations?,
    onSelectFinalObligation: (FinalDeclarationObligations.Obligation) -> Unit
) {
    Card {
        // The 12dp spacing separates the title from the row that holds the table.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            TitleLarge("Final Self Assessment Tax Return")
            Row {
                FinalObligationTable(obligations, onSelectFinalObligation)
            }
        }
    }
}

// Table of final obligations: a title row followed by one row per obligation
@Composable
fun FinalObligationTable(
    fdObligations: FinalDeclarationObligations?,
    onDoReturn: (FinalDeclarationObligations.Obligation) -> Unit
) {
    // A null container or a null list becomes an empty list, so the table then shows only the
    // title row.
    val obligations = fdObligations?.obligations.orEmpty()
    Column {
        Box {
            LazyColumn {
                item { FinalObligationsTitleRow() }
                // Each row gets a lambda that captures its own obligation, so a click passes that
                // exact obligation to onDoReturn rather than an index.
                items(obligations) { obligation ->
                    FinalObligationsRow(obligation) { onDoReturn(obligation) }
                }
            }
        }
    }
}

// Single row in the Final Obligations table
@Composable
fun FinalObligationsRow(
    obligationDetail: FinalDeclarationObligations.Obligation,
    onSelect: () -> Unit
) {
    val buttonText = obligationDetail.btnStr
    Column {
        Row {
            Button(onClick = onSelect) {
                // Display button text from obligation detail
                Text(buttonText)
            }
        }
    }
}
