/*
 * Supplies shared pieces of the individual tax calculation dialog: a coloured label-and-text
 * message row, two pound formatters, a confirm step and two notice blocks. The formatters turn
 * whole-pound ints and pence-bearing doubles into strings for the summary and band tables. The
 * confirm step sets the checkbox state, starts an asynchronous scroll and then calls back with the
 * calculation id, in that order. Both notices print the same period-end caveat under different
 * titles.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import uk.co.norviria.util.PeriodUtil

/**
 * The type label sits in a fixed 80dp column, so message texts line up whatever the label length;
 * both texts take the same colour.
 */
@Composable
private fun TaxCalcMessageRow(
    type: String,
    text: String,
    color: Color
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = type,
            color = color,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.width(80.dp)
        )
        Text(
            text = text,
            color = color
        )
    }
}

internal fun formatTaxAmount(value: Int): String {
    // The grouping separator follows the default locale; 1234567 becomes "£1,234,567" in a UK
    // locale.
    return "\u00a3%,d".format(value)
}

internal fun formatTaxCurrency(value: Double): String {
    // No grouping separator here, unlike formatTaxAmount; 1234.5 becomes "£1234.50".
    return "\u00a3%.2f".format(value)
}

// Marks the declaration as confirmed, scrolls the dialog and passes the confirmation on
private fun confirmAndSubmit(
    coroutineScope: CoroutineScope,
    onConfirmDeclaration: (String, String) -> Unit,
    meta: IndividualCalculation.Metadata,
    confirmationType: String,
    declarationCheckedState: MutableState<Boolean>,
    scrollPosition: ScrollState,
) {
    // The checkbox is marked first, so the dialog shows the declaration as confirmed even if the
    // callback does not return promptly.
    declarationCheckedState.value = true
    // Auto-scroll to bottom
    coroutineScope.launch {
        // maxValue is read when the launched coroutine runs, not when it is launched, and scrollTo
        // jumps there without animating.
        scrollPosition.scrollTo(scrollPosition.maxValue)
    }
    // The callback runs without waiting for the scroll, because launch returns at once.
    onConfirmDeclaration(meta.calculationId, confirmationType)
}

@Composable
private fun ColumnScope.testModeNotice(meta: IndividualCalculation.Metadata) {
    TitleLarge(
        text = "Test mode: This tax calculation is just a canned example from HMRC"
    )
    // The period end goes through PeriodUtil.date, and this sentence is identical to the
    // disclaimer body, so both must change together to stay the same.
    TitleMedium(
        text = "This calculation is only based on information HMRC have received about your income and expenses to ${
            PeriodUtil.date(
                meta.periodTo
            )
        }. This may change as we receive further information about you during the tax year"
    )
}

@Composable
private fun ColumnScope.disclaimerNotice(meta: IndividualCalculation.Metadata) {
    // Only this title sets the disclaimer apart from the test-mode notice.
    TitleLarge(
        text = "Disclaimer"
    )
    TitleMedium(
        text = "This calculation is only based on information HMRC have received about your income and expenses to ${
            PeriodUtil.date(
                meta.periodTo
            )
        }. This may change as we receive further information about you during the tax year"
    )
}
