package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Lays out three titles and a row of filter chips that toggle the display controls.
@Composable
fun DataTitleChipButtonsRow(
    titles: List<String>,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit,
    excludeChipList:List<String> = emptyList()
) {
    // titles must hold at least three entries, since indexes 0, 1 and 2 are read unguarded and a
    // shorter list throws IndexOutOfBoundsException.
    Row(
        modifier = Modifier
            .padding(start = 16.dp, end = 32.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        TitleLarge(titles[0], modifier = Modifier.width(320.dp))
        // Center area
        Row(

            modifier = Modifier.width(240.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            TitleLarge(titles[1])
        }
        // As the only weighted child with fill set, this spacer takes all leftover width whatever
        // the 0.2 value, pushing the chips and third title to the right edge.
        Spacer(
            modifier = Modifier.weight(0.2f, true)
        )
        // Right buttons
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Selected while greyed rows are hidden
            if (!excludeChipList.contains("hideGreyed") && !displayControl.isPrint()) {
                // This chip is inverted: it shows as selected when showGreyed is false, and the
                // leading icon appears only in that state.
                FilterChip(
                    selected = !displayControl.showGreyed,
                    onClick = {
                        onDisplayControlChange(
                            displayControl.copy(
                                showGreyed = !displayControl.showGreyed
                            )
                        )
                    },
                    label = {},
                    leadingIcon = if (!(displayControl.showGreyed)) {
                        { }
                    } else null,
                    colors = FilterChipDefaults.filterChipColors(
                        // Customize selected chip colors
                        selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
                        selectedLabelColor = MaterialTheme.colorScheme.onPrimaryContainer,
                    )
                )
            }
            // Exclusion keys are matched as exact strings, so a misspelt key leaves its chip
            // shown. Print mode drops every chip.
            if (!excludeChipList.contains("path") && !displayControl.isPrint()) {
                // Clicking only reports a copied DisplayControl, so the chip changes state only if
                // the caller stores it and recomposes.
                FilterChip(
                    selected = displayControl.showFilePath,
                    onClick = {
                        onDisplayControlChange(
                            displayControl.copy(
                                showFilePath = !displayControl.showFilePath
                            )
                        )
                    },
                    label = {},
                    leadingIcon = if (displayControl.showFilePath) {
                        { }
                    } else null,
                    colors = FilterChipDefaults.filterChipColors(
                        // Customize selected chip colors
                        selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
                        selectedLabelColor = MaterialTheme.colorScheme.onPrimaryContainer,
                    )
                )
            }
            if (!excludeChipList.contains("sheetName") && !displayControl.isPrint()) {
                // Uses the secondary colours, unlike the other two chips.
                FilterChip(
                    selected = displayControl.showSheetName,
                    onClick = {
                        onDisplayControlChange(
                            displayControl.copy(
                                showSheetName = !displayControl.showSheetName
                            )
                        )
                    },
                    label = { },
                    leadingIcon = if (displayControl.showSheetName) {
                        { }
                    } else null,
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = MaterialTheme.colorScheme.secondaryContainer,
                        selectedLabelColor = MaterialTheme.colorScheme.onSecondaryContainer,
                    )
                )
            }
            // The third title comes after the chips and is still drawn in print mode.
            TitleLarge(titles[2])

        }

    }
}
