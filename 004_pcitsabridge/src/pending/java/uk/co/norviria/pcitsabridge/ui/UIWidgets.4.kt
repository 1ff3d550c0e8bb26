package uk.co.norviria.pcitsabridge.ui

import SelbeVan.ValueMap
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.model.IDataValueType
import uk.co.norviria.pcitsabridge.model.getDescription

// Shows one labelled value with dot leaders and the location it was read from.
// Greyed rows are skipped entirely unless greyed rows are to be shown.
@Composable
fun SourceValueRow(
    prefix: String? = "",
    dse: Map.Entry<ValueMap, IDataValueType>?,
    displayControl: DisplayControl
) {
    // Greyed rows that are hidden compose nothing, not even an empty row.
    if (displayControl.showAsGrey && !displayControl.showGreyed) {
        return
    }
    // A null entry still renders a row with a placeholder name, empty value and "Not Present"
    // source.
    val name = dse?.key?.getDescription() ?: "???Name"

    val valueString = dse?.let {
        prefix + name

    } ?: prefix + name

    val value = when (dse) {
        null -> ""
        else -> dse.value.toString()
    }


    val source = when (dse) {
        null -> "Not Present"
        else -> {
            // Brackets are added only for a non-empty path, so an empty path never shows "[]".
            val pathPrefix = if (displayControl.showFilePath && dse.value.path.isNotEmpty()) {
                "[${dse.value.path}]"
            } else ""

            val sheetPrefix = if (displayControl.showSheetName) {
                // With no "!", the missing-delimiter value "" suppresses the sheet part.
                // "Sheet1!B4" gives "Sheet1!", while "B4" gives "".
                val raw = dse.value.cellReference.substringBefore("!", "")
                if (raw.isNotEmpty()) "$raw!" else ""
            } else ""

            val cellOnly = if (displayControl.showCellRef) {
                // substringAfter returns the whole string when there is no "!", so a bare "B4"
                // still shows as "B4".
                dse.value.cellReference.substringAfter("!")
            } else ""

            "$pathPrefix$sheetPrefix$cellOnly"
        }
    }

    val isGrey = displayControl.showAsGrey
    val alpha = if (isGrey) 0.55f else 1f

    val baseTextStyle = MaterialTheme.typography.bodyLarge.copy(
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = alpha)
    )
    // Dots keep the same faint alpha whether or not the row is greyed.
    val dotColour = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.25f)

    // ── Row ───────────────────────────────────────────────────────────────────
    // Label .......... Value .......... Source
    // |           left  segment              right  segment
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed 440.dp width keeps value columns aligned across rows whatever the label
        // length.
        Row(
            modifier = Modifier.width(440.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Key (name)
            Text(text = valueString, style = baseTextStyle)

            // ── Left dot-leader segment ───────────────────────────────────────────
            // Dots are drawn behind the segment, which takes the remaining width.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .align(Alignment.Bottom)
                    .drawBehind {
                    drawDotLeaderFirst(dotColour, this)
                      }
            ) {
                // Spacer gives the Box height so drawBehind has something to fill
                Spacer(Modifier.height(baseTextStyle.lineHeight.value.dp))
            }

            // Value (number)
            Text(
                modifier = Modifier
                    .requiredWidth(100.dp)
                    .padding(end = 12.dp),
                text = value,
                fontWeight = FontWeight.Medium,
                style = baseTextStyle,
                textAlign = TextAlign.End
            )
        }

        // ── Right dot-leader segment ──────────────────────────────────────────
        Box(
            modifier = Modifier
                .weight(1f)
                .align(Alignment.Bottom)
                .drawBehind {
                    drawDotLeaderSecond(dotColour, this)
                }
        ) {
            Spacer(Modifier.height(baseTextStyle.lineHeight.value.dp))
        }

        // Source ([path]sheet!ref)
        Text(
            text = source,
            fontWeight = FontWeight.Medium,
            style = baseTextStyle
        )
    }
}

/**
 * Draws a minimal dot-leader: evenly spaced dots along the vertical centre.
 *
 * Dots have a 1.dp radius and are spaced 10.dp apart.
 */
private fun drawDotLeaderFirst(
    color: Color, scope: DrawScope
) {

    // Density converts the dp sizes to pixels for drawing.
    val dpPx = scope.density
    val dotRadius = 1.dp.value * dpPx
    val dotSpacing = 10.dp.value * dpPx
    val centreY = scope.size.height / 2f

    // Dots run from 80 px past the midpoint up to the right edge.
    // Number of dots that fit in that segment:
    val numberOfDotInHalfDotLeading = (scope.size.width / 2f - 80) / dotSpacing
    // Offset is width minus (width / 2 - 80), i.e. width / 2 + 80, so dots start 80 px right of
    // the midpoint. With width 400 px and spacing 20 px: 6 dots, starting at 280 px.
    scope.translate(left = scope.size.width - (dotSpacing * numberOfDotInHalfDotLeading), top = centreY, block = {
        var x = 0f
        while (x < numberOfDotInHalfDotLeading * dotSpacing) {
            scope.drawCircle(
                color = color,
                radius = dotRadius,
                center = Offset(x, 0f)
            )
            x += dotSpacing
        }

    })
}

// Dots run from the left edge up to 80 px before the midpoint.
private fun drawDotLeaderSecond(
    color: Color, scope: DrawScope
) {
    val dpPx = scope.density
    val dotRadius = 1.dp.value * dpPx
    val dotSpacing = 10.dp.value * dpPx
    val centreY = scope.size.height / 2f

    var x = 0f
    // When half the width is 80 px or less, no dots are drawn. The 80 is in raw pixels and is not
    // scaled by density.
    while (x < (scope.size.width / 2f) - 80) {
        scope.drawCircle(color = color, radius = dotRadius, center = Offset(x, centreY))
        x += dotSpacing
    }
}
