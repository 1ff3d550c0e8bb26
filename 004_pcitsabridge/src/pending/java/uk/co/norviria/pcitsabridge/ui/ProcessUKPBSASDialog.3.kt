package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.UKPBSAdjustableSummary

// Lays out the source comparison rows for the adjustable and adjusted summary calculations.
@Composable
private fun AdjustableSummarySection(
    adjustable: UKPBSAdjustableSummary.AdjustableSummaryCalculation?,
    adjusted: UKPBSAdjustableSummary.AdjustedSummaryCalculation?,
    displayControl: DisplayControl
) {
    // A missing adjustable calculation becomes an empty list, so the section still renders with no
    // rows.
    val listA = adjustable?.dataEntries ?: emptyList()
    // Left nullable, unlike the list above, so a missing adjusted calculation reaches
    // SourceComparisonRows as null.
    val listB = adjusted?.dataEntries
    Column(modifier = Modifier.padding(start = 16.dp)) {
        SourceComparisonRows(
            entries = listA,
            newEntries = listB,
            displayControl = displayControl
        )
    }
}
