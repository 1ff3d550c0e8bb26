package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Draws a label in a semi-bold italic body-large style, faded when the display
// control marks it as grey, and draws nothing when it is grey but greyed-out
// items are not being shown.

@Composable
fun SourceLabelRow(
    label: String,
    displayControl: DisplayControl
) {
    // A grey label is dropped entirely unless greyed items are shown, so hidden labels take no
    // space in the layout.
    if (displayControl.showAsGrey && !displayControl.showGreyed) return

    // The colour keeps the theme's onSurface hue and only lowers its alpha to 0.55 for grey
    // labels.
    val textColor = MaterialTheme.colorScheme.onSurface.copy(
        alpha = if (displayControl.showAsGrey) 0.55f else 1f
    )
    val textStyle: TextStyle = MaterialTheme.typography.bodyLarge.copy(
        color = textColor,
        fontWeight = FontWeight.SemiBold,
        fontStyle = FontStyle.Italic
    )

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The inner row caps the label at 540dp, so longer labels wrap within that width.
        Row(
            modifier = Modifier.width(540.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = label, style = textStyle)
        }
    }
}
