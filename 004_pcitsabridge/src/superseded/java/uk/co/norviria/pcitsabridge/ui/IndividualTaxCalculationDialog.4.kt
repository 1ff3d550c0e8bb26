/*
 * Builds parts of a Compose dialog for an individual tax calculation: coloured message rows, pound
 * formatting for amounts, and the action that confirms a declaration. messagesItem wraps
 * messagesSection in a SectionCard for use in a lazy list. messagesSection lists errors, then
 * warnings, then info, and skips any of these lists that is null.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.norviria.pcitsabridge.data.IndividualCalculation

@Composable
private fun TaxCalcMessageRow(type: String, text: String, color: Color) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The fixed 80dp label width lines up all message texts in one column.
        Text(type, modifier = Modifier.width(80.dp), color = color, fontWeight = FontWeight.Bold)
        Text(text, color = color)
    }
}

/**
 * The "%,d" pattern groups thousands using the default locale, so 12345 gives "£12,345" in an
 * English locale.
 */
internal fun formatTaxAmount(value: Int): String =
    "£%,d".format(value)

/**
 * This always shows two decimals, so 3.5 gives "£3.50", but unlike formatTaxAmount it adds no
 * thousands separator.
 */
internal fun formatTaxCurrency(value: Double): String =
    "£%.2f".format(value)

private fun confirmAndSubmit(
    scope: CoroutineScope,
    onConfirmDeclaration: (calculationId: String, submitType: String) -> Unit,
    meta: IndividualCalculation.Metadata,
    confirmType: String,
    confirmedDeclaration: MutableState<Boolean>,
    scrollState: ScrollState
) {
    // The flag is set first, and the scroll runs in its own coroutine, so the callback runs at
    // once without waiting for the animation.
    confirmedDeclaration.value = true
    scope.launch { scrollState.animateScrollTo(0) }
    onConfirmDeclaration(meta.calculationId, confirmType)
}

// ---------- Section composables ----------

@Composable
private fun ColumnScope.messagesSection(msgs: IndividualCalculation.Messages) {
    SectionHeader("Messages")
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        msgs.errors?.forEach { TaxCalcMessageRow("Error", it.text, Color(0xFFCC0000)) }
        msgs.warnings?.forEach { TaxCalcMessageRow("Warning", it.text, Color(0xFFCC6600)) }
        msgs.info?.forEach { TaxCalcMessageRow("Info", it.text, Color(0xFF0055CC)) }
    }
}

@Composable
private fun LazyItemScope.messagesItem(msgs: IndividualCalculation.Messages) {
    SectionCard { messagesSection(msgs) }
}
