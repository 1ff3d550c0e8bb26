/*
 * Shows the end-of-year business source adjustable summaries and a dialog for picking an amend
 * accounting type. BSASCard puts a title, a trigger button and BSASTable inside a card. BSASTable
 * shows a header row and then one BSASRow per summary. Data comes in as parameters and clicks go
 * back out through the lambdas. AmendAccountingTypeDialog keeps its dropdown state in remembered
 * values of its own, so the chosen option lives only inside the dialog.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDropDown
import androidx.compose.material.icons.rounded.ArrowDropUp
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import uk.co.norviria.pcitsabridge.data.BSAdjustableSummaries

/**
 * Top-level card for the summaries section; the caller decides when quarters are complete and what
 * the trigger and selection callbacks do.
 */
@Composable
private fun BSASCard(
    bsaSummaries: List<BSAdjustableSummaries.BusinessSourceSummary>,
    allQuartersComplete: Boolean,
    onTriggerAdjustableSummary: () -> Unit,
    onSelectBSAS: (BSAdjustableSummaries.BusinessSourceSummary) -> Unit,
) {
    Card {
        Column(
            modifier = Modifier
                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The title takes the remaining width at the start, while the button
                // sits after it at the end.
                TitleLarge(
                    text = "Business Source Adjustable Summaries",
                    modifier = Modifier.weight(1f)
                )
                // Keeps a fixed 16dp gap so a long title that fills its weighted space never
                // touches the fixed-width button.
                Spacer(Modifier.width(16.dp))
                // A disabled Material button ignores taps, so onTriggerAdjustableSummary can only
                // fire once allQuartersComplete is true.
                Button(
                    onClick = onTriggerAdjustableSummary,
                    modifier = Modifier.width(220.dp),
                    enabled = allQuartersComplete,
                ) {
                    Text("Trigger Adjustable Summary")
                }
            }
            BSASTable(
                bsaSummaries = bsaSummaries,
                allQuartersComplete = allQuartersComplete,
                onSelectSEBSAS = onSelectBSAS
            )
        }
    }
}

@Composable
private fun BSASTable(
    bsaSummaries: List<BSAdjustableSummaries.BusinessSourceSummary>,
    allQuartersComplete: Boolean,
    onSelectSEBSAS: (BSAdjustableSummaries.BusinessSourceSummary) -> Unit
) {
    // The header goes in as a single item ahead of the summaries, so an empty list still shows the
    // header row with no data rows under it.
    LazyColumn {
        item {
            BSASTitleRow()
        }
        // Each row's lambda captures its own summary, so a tap on any row's button hands exactly
        // that summary to the caller's callback.
        items(bsaSummaries) { bsas ->
            BSASRow(
                bsas = bsas,
                onSelectBSAS = { onSelectSEBSAS(bsas) }
            )
        }
    }
}

/**
 * Header labels follow the same left-to-right order as the cells in BSASRow: ID, date created,
 * then the action column.
 */
@Composable
private fun BSASTitleRow() {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth()
    ) {

        BoldTextLabel(text = "ID")

        BoldTextLabel(
            text = "Date Created",
            )

        BoldTextLabel(
            text = "Amend Accounting Type",
        )
    }
}

@Composable
private fun BSASRow(bsas: BSAdjustableSummaries.BusinessSourceSummary, onSelectBSAS: () -> Unit) {
    // The row button reuses the third header's wording.
    val text = "Amend Accounting Type"

    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth()
    ) {

        // All three children take weight 1f, so they share the row width equally; a 300dp-wide row
        // gives each cell 100dp.
        Text(
            text = bsas.id.toString(),
            fontSize = 12.sp,
            color = Color.DarkGray,
            modifier = Modifier.weight(1f)
        )

        Text(
            text = bsas.dateCreated.toString(),
            fontSize = 12.sp,
            color = Color.DarkGray,
            modifier = Modifier.weight(1f)
        )

        Button(
            onClick = onSelectBSAS,
            modifier = Modifier.weight(1f)
        ) {
            Text(text)
        }
    }
}

/**
 * The opt-in is needed because ExposedDropdownMenuBox and its menu are experimental Material 3
 * APIs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AmendAccountingTypeDialog(
    bsas: BSAdjustableSummaries.BusinessSourceSummary,
    options: List<String>,
    onDismissRequest: () -> Unit
) {
    // Remember has no key, so the starting value is read from bsas.selectedType only on first
    // composition; a different bsas passed while the dialog stays shown does not reset it.
    var selected by remember { mutableStateOf(bsas.selectedType) }
    // The menu starts closed each time the dialog enters composition.
    var expanded by remember { mutableStateOf(false) }

    // A back press or a tap outside the card calls onDismissRequest; when the dialog then leaves
    // composition, the remembered selection is dropped with it.
    Dialog(onDismissRequest = onDismissRequest) {
        Card {
            // Each expand request flips the flag, so tapping the anchored field opens the menu and
            // tapping again closes it.
            ExposedDropdownMenuBox(
                expanded = expanded,
                onExpandedChange = {
                    expanded = !expanded
                },
                modifier = Modifier.width(150.dp)
            ) {

                // Read-only field: the value only changes through the menu below
                TextField(
                    readOnly = true,
                    value = selected,
                    onValueChange = { },
                    label = { Text("Select an Amend Accounting Type") },
                    trailingIcon = {
                        Icon(
                            imageVector = if (expanded) Icons.Rounded.ArrowDropUp else Icons.Rounded.ArrowDropDown,
                            contentDescription = null,
                            // The icon sits inside the anchored field, so a tap on it opens or
                            // closes the menu through the box.
                            modifier = Modifier
                        )
                    },
                    modifier = Modifier.menuAnchor()
                )


                // Closing the menu by tapping outside it only clears expanded and leaves the
                // current selection as it was.
                ExposedDropdownMenu(
                    expanded = expanded,
                    onDismissRequest = {
                        expanded = false
                    }
                ) {
                    // Each option becomes one menu item; choosing it stores the option and closes
                    // the menu, and an empty options list opens an empty menu.
                    options.forEach { option ->
                        DropdownMenuItem(
                            text = {
                                Text(option)
                            },
                            onClick = {
                                selected = option
                                expanded = false
                            }
                        )
                    }
                }
            }
        }
    }
}
