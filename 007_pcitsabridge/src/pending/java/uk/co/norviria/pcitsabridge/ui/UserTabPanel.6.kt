package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Tax-year dropdown menu items; selecting one reports the year and collapses the menu.
@Composable
private fun ColumnScope.hmrcAccountCardTaxYearMenu(
    onSelectNewTaxYear: (String) -> Unit,
    expandedTY: MutableState<Boolean>,
) {
    // Each click lambda is remembered per callback and year, so recomposition reuses it until
    // either changes.
    getTaxYearOptions().forEach { year ->
        val onSelectYear = remember(onSelectNewTaxYear, year) {
            {
                onSelectNewTaxYear(year)
                // Collapse only after the year has been reported.
                hmrcAccountCardSetExpanded(expandedTY, false)
            }
        }
        DropdownMenuItem(
            text = { hmrcAccountCardYearText(year) },
            onClick = onSelectYear,
        )
    }
}

private fun hmrcAccountCardIsExpanded(expandedTY: MutableState<Boolean>): Boolean = expandedTY.value

private fun hmrcAccountCardSetExpanded(
    expandedTY: MutableState<Boolean>,
    value: Boolean,
    ) {
    // Writing the state recomposes whatever reads it, such as the menu.
    expandedTY.value = value
}
