package uk.co.norviria.pcitsabridge.ui

import SelbeVan.DataType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.norviria.pcitsabridge.data.SCRData

/**
 * Shows the label at the left and the value at the right, with a faint dotted leader filling the
 * width between them.
 */
@Composable
fun LabelledValue(
    label: String,
    value: String
) {
    // The same style sizes both texts and the spacer's line height, so the dotted line sits level
    // with the text baseline row.
    val textStyle = MaterialTheme.typography.bodyMedium.copy(fontSize = 16.sp)
    val dotColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.25f)

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom
    ) {
        // Label text
        Text(
            text = label,
            style = textStyle
        )

        // Dotted separator
        Box(
            modifier = Modifier
                .weight(1f)
                .align(Alignment.Bottom)
                .drawBehind {
                    // Dotted line along the bottom edge
                    drawLine(
                        color = dotColor,
                        start = Offset(0f, size.height),
                        end = Offset(size.width, size.height),
                        strokeWidth = 2.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(2.dp.toPx(), 4.dp.toPx()))
                    )
                }
        ) {
            // Invisible spacer giving the box the text's line height
            Spacer(
                modifier = Modifier.height(textStyle.lineHeight.value.dp)
            )
        }

        // Value text
        Text(
            text = value,
            style = textStyle,
            fontWeight = FontWeight.Medium
        )
    }
}

@Composable
fun SourceComparisonRows(scrData: List<SCRData>, displayControl: DisplayControl) {
    scrData
        .filter { it.hasContent }
        .forEach {
            // Two spaces per nesting level, so level 3 indents by six spaces.
            val nestPrefix = " ".repeat(it.nestLevel * 2)
            when (it.dataType) {
                DataType.STRUCT -> {
                    val nestFix = ""
                    SourceLabelRow(nestPrefix, it.ahsDse, nestFix, displayControl)
                }

                DataType.LIST -> {
                    // List indices are zero-based, so they are shown from 1, and only when there
                    // is more than one element: index 0 of 3 gives " [1]".
                    val nestFix = if (it.listSize > 1) " [${it.listIndex + 1}]" else ""
                    SourceLabelRow(nestPrefix, it.ahsDse, nestFix, displayControl)
                }

                else -> {
                    // Leaf values show the left and right sides for comparison, while struct and
                    // list rows show only the ahsDse label.
                    SourceComparisonRow(nestPrefix, it.lhsDse, it.rhsDse, displayControl)
                }
            }
        }
}
