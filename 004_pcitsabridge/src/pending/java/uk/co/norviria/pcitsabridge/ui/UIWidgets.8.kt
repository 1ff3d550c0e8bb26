package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// ---------- Composable Function ----------------------------------------------------------

/**
 * Displays a row of filter buttons.
 */
@Composable
fun FilterButtonsRow(
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit,
    excludeChipList: List<String> = emptyList()
) {

    // The chips are emitted straight into the caller's layout, so the enclosing container decides
    // how they are arranged. Each key in excludeChipList ("path", "sheetName", "compare") must
    // match exactly and hides its chip; an empty list shows all three.
    if(!excludeChipList.contains("path")) {

        FilterChip(
            selected = displayControl.showFilePath,
            onClick = { onDisplayControlChange(displayControl.copy(showFilePath = !displayControl.showFilePath)) },
            label = { Text("Path") },
            leadingIcon = if (displayControl.showFilePath) {
                {
                    Icon(
                        imageVector = Icons.Filled.Done,
                        contentDescription = "File Path",
                        modifier = Modifier.size(FilterChipDefaults.IconSize),
                    )
                }
            } else {
                // A null leading icon means the tick only appears while the chip is selected.
                null
            },
            colors = FilterChipDefaults.filterChipColors(
                selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
                selectedLabelColor = MaterialTheme.colorScheme.onPrimaryContainer,
            )
        )

    }

    if(!excludeChipList.contains("sheetName")) {

        // Secondary container colours set this chip apart from the path chip, which uses the
        // primary ones.
        FilterChip(
            selected = displayControl.showSheetName,
            onClick = { onDisplayControlChange(displayControl.copy(showSheetName = !displayControl.showSheetName)) },
            label = { Text("Sheet") },
            leadingIcon = if (displayControl.showSheetName) {
                {
                    Icon(
                        imageVector = Icons.Filled.Done,
                        contentDescription = "Sheet Name",
                        modifier = Modifier.size(FilterChipDefaults.IconSize),
                    )
                }
            } else {
                null
            },
            colors = FilterChipDefaults.filterChipColors(
                selectedContainerColor = MaterialTheme.colorScheme.secondaryContainer,
                selectedLabelColor = MaterialTheme.colorScheme.onSecondaryContainer,
            )
        )

    }

    if(!excludeChipList.contains("compare")) {

        FilterChip(
            selected = displayControl.compareWithPrevious,
            onClick = { onDisplayControlChange(displayControl.copy(compareWithPrevious = !displayControl.compareWithPrevious)) },
            label = { Text("Compare") },
            leadingIcon = if (displayControl.compareWithPrevious) {
                {
                    Icon(
                        imageVector = Icons.Filled.Done,
                        contentDescription = "Sheet Name",
                        modifier = Modifier.size(FilterChipDefaults.IconSize),
                    )
                }
            } else {
                null
            },
            colors = FilterChipDefaults.filterChipColors(
                selectedContainerColor = MaterialTheme.colorScheme.secondaryContainer,
                selectedLabelColor = MaterialTheme.colorScheme.onSecondaryContainer,
            )
        )

    }
}
