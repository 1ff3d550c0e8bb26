package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.BusinessDetailExtended

/**
 * Draws three side-by-side cells, each with a bold label, a value and a "Set" button. The caller
 * owns the three dialog flags; this code only ever sets them to true and never back to false.
 */
@Composable
private fun ColumnScope.BusinessDetailsCardContent(
    bdEx: BusinessDetailExtended,
    showAccountingTypeDialog: MutableState<Boolean>,
    isSelfEmployment: Boolean,
    poaText: String,
    showPeriodsDialog: MutableState<Boolean>,
    ladrText: String,
    showLateAcDateRuleDialog: MutableState<Boolean>,
)
{
    Column(
        modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        TitleLarge("Business Details")

        // Each cell has weight 1f, so each takes an equal third of the row width whatever its text
        // length.
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            // ===== Column 1
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(text = "Accounting Type", fontWeight = FontWeight.Bold)
                    // A blank value, whether empty or only whitespace, shows as "Not set" rather
                    // than an empty line.
                    Text(text = if (bdEx.accountingType.isBlank()) "Not set" else bdEx.accountingType, textAlign = TextAlign.Center)
                }
                Spacer(modifier = Modifier.width(8.dp))
                // Unlike the other two cells, this button is always enabled, so the accounting
                // type can be set for any business.
                Button(
                    onClick = {
                        showAccountingTypeDialog.value = true
                    }
                ) { Text("Set") }
            }

            // ===== Column 2
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(text = "Periods of Account", fontWeight = FontWeight.Bold)
                    // Periods are shown only for self-employment; otherwise a dash is shown and
                    // the button below is disabled, so the flag cannot be raised.
                    Text(
                        text = if(isSelfEmployment) poaText else "—",
                        textAlign = TextAlign.Center
                    )
                }
                Spacer(modifier = Modifier.width(8.dp))
                Button(
                    onClick = {
                        showPeriodsDialog.value = true
                    },
                    enabled = isSelfEmployment
                ) { Text("Set") }
            }

            // ===== Column 3
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(text = "Late Ac. Date Rule", fontWeight = FontWeight.Bold)
                    // This uses the same self-employment gating as the periods cell.
                    Text(
                        text = if(isSelfEmployment) ladrText else "—",
                        textAlign = TextAlign.Center
                    )
                }
                Spacer(modifier = Modifier.width(8.dp))
                Button(
                    onClick = {
                        showLateAcDateRuleDialog.value = true
                    },
                    enabled = isSelfEmployment
                ) { Text("Set") }
            }
        }
    }
}
