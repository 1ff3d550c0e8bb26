package uk.co.norviria.pcitsabridge.ui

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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Draws a single dot at the left edge, vertically centred
private fun drawInnerDotBehind(dotColor: Color, drawScope: DrawScope) = with(drawScope) {
	val dotSizePx = 4.dp.toPx()
	val centerY = size.height / 2f

	// A negative x puts the dot's centre half a dp left of the box, just past the end of the
	// label.
	val slightlyLeft = -0.5.dp.toPx()
	drawCircle(
		color = dotColor,
		radius = dotSizePx / 2,
		center = androidx.compose.ui.geometry.Offset(slightlyLeft, centerY)
	)
}

// Draws short alternating line segments across the width
private fun drawOuterDotBehind(dotColor: Color, drawScope: DrawScope) = with(drawScope) {
	val slope = 0.5.dp.toPx()
	val dotSizePx = 4.dp.toPx()
	val dotHalf = dotSizePx / 2
	val dotSpacingPx = 6.dp.toPx()
	val centerY = size.height / 2

	// Only about a third of the width gets segments. For example, a 360px width with 12px spacing
	// gives 30 / 3 + 1 = 11 segments, with centres from 0 to 120px.
	val dotCount = ((size.width / dotSpacingPx).toInt() / 3) + 1

	repeat(dotCount) { index ->
		val center = index * dotSpacingPx
		// Alternating the sign tilts neighbouring segments opposite ways, which makes a zigzag.
		val offset = if (index % 2 == 0) slope else -slope
		drawLine(
			color = dotColor,
			start = androidx.compose.ui.geometry.Offset(center - dotHalf, centerY + offset),
			end = androidx.compose.ui.geometry.Offset(center + dotHalf, centerY - offset),
			strokeWidth = slope
		)
	}
}

@Composable
fun SourceComparisonRow(
	label: String,
	value: String,
	newVal: String? = null,
	source: String,
	displayControl: DisplayControl
) {
	if (displayControl.showAsGrey && !displayControl.showGreyed) return

	// A new value equal to the old one is shown as "unchanged". A null leaves out the arrow
	// column.
	val newValue = if (newVal != null && newVal == value) "unchanged" else newVal
	val textColour = MaterialTheme.colorScheme.onSurface.copy(alpha = if (displayControl.showAsGrey) 0.55f else 1f)
	val dotColour = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.25f)
	val rowStyle = MaterialTheme.typography.bodyLarge.copy(color = textColour)

	Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
		// Fixed widths keep the value columns lined up from row to row.
		Row(modifier = Modifier.width(540.dp), verticalAlignment = Alignment.CenterVertically) {
			Text(text = label, style = rowStyle)
			Box(
				modifier = Modifier
					.weight(1f)
					.align(Alignment.Bottom)
					.drawBehind {
						drawInnerDotBehind(dotColour, this)
					},
			) {
				// Without this spacer the weighted box has no height, so centerY in the dot
				// drawing would be zero.
				Spacer(Modifier.height((rowStyle.lineHeight.value).dp))
			}
			Text(
				modifier = Modifier.requiredWidth(100.dp), text = value, textAlign = TextAlign.End,
				fontWeight = FontWeight.Medium, style = rowStyle
			)
			if (newValue != null) {
				// The "unchanged" test must match the literal set above.
				Text(
					modifier = Modifier
						.requiredWidth(120.dp)
						.padding(end = 8.dp),
					text = " -> $newValue", textAlign = TextAlign.End,
					fontWeight = if (newValue == "unchanged") FontWeight.Normal else FontWeight.Medium,
					style = rowStyle
				)
			}
		}
		Box(
			modifier = Modifier
				.weight(1f)
				.align(Alignment.Bottom)
				.drawBehind {
					drawOuterDotBehind(dotColour, this)
				},
		) {
			Spacer(Modifier.height((rowStyle.lineHeight.value).dp))
		}
		Text(text = source, fontWeight = FontWeight.Medium, style = rowStyle)
	}
}
