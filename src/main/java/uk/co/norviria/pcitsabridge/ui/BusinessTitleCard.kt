/*
 * Draws a full-width raised card whose single row holds the business title, a two-option segmented
 * toggle, an optional property-details button and a business-detail button. The toggle's selected
 * index lives in saveable local state, and each tap updates it and then passes the new index to
 * onSelectViewMode. Both button taps go straight to the caller's lambdas.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import mtd.composeapp.generated.resources.Res
import mtd.composeapp.generated.resources.manage_property_details
import mtd.composeapp.generated.resources.show_business_detail
import org.jetbrains.compose.resources.stringResource

/**
 * Only onManagePropertyDetails is optional; leaving it null hides that button, while the other
 * callbacks are required.
 */
@Composable
fun BusinessTitleCard(
    title: String, onShowBusinessDetail: () -> Unit,
    onManagePropertyDetails: (() -> Unit)? = null,
    onSelectViewMode: (Int) -> Unit
) {
    // Starts at 0 and survives recomposition and saved-state restore, but onSelectViewMode is not
    // called for this initial value, so the caller must assume index 0 until the first tap.
    var selectedTabIndex by rememberSaveable { mutableIntStateOf(0) }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp)) {
            // SpaceBetween spreads the title, toggle and buttons across the row's width.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                TitleLarge(title)

                // The list order sets the index reported to the caller: 0 is "In Year Updates" and
                // 1 is "End Of Year Adjustments".
                val options = listOf("In Year Updates", "End Of Year Adjustments")

                SingleChoiceSegmentedButtonRow(modifier = Modifier.width(370.dp)) {
                    // itemShape picks each button's shape from its position, so count must equal
                    // options.size for the end corners to render correctly.
                    options.forEachIndexed { index, label ->
                        SegmentedButton(
                            selected = selectedTabIndex == index,
                            onClick = {
                                selectedTabIndex = index
                                onSelectViewMode(index)
                            },
                            shape = SegmentedButtonDefaults.itemShape(
                                index = index,
                                count = options.size
                            )
                        ) {
                            Text(
                                text = label,
                                fontSize = MaterialTheme.typography.labelLarge.fontSize
                            )
                        }
                    }
                }
                // The let block emits the button only when a handler was supplied.
                onManagePropertyDetails?.let { btn ->
                    Button(onClick = btn, modifier = Modifier.width(200.dp)) { Text(stringResource(Res.string.manage_property_details)) }
                }
                Button(
                    onClick = onShowBusinessDetail,
                    modifier = Modifier.width(200.dp)
                ) { Text(stringResource(Res.string.show_business_detail)) }
            }
        }
    }
}
