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

@Composable
private fun TaxCalcMessageRow(
    type: String,
    text: String,
    color: Color
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The fixed 80dp type column keeps message texts aligned from row to row.
        Text(
            text = type,
            modifier = Modifier.width(80.dp),
            color = color,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = text,
            color = color
        )
    }
}

private fun formatTaxAmount(value: Int): String {
    // Whole pounds with grouping separators from the default locale, e.g. 12345 gives "£12,345"
    // and -500 gives "£-500".
    return "£%,d".format(value)
}

private fun formatTaxCurrency(value: Double): String {
    // Two decimals and no grouping, unlike formatTaxAmount, e.g. 1234.5 gives "£1234.50".
    return "£%.2f".format(value)
}

// Marks the declaration as confirmed, scrolls the dialog and passes the confirmation on.
private fun confirmDeclarationAction(
    scope: CoroutineScope,
    onConfirmDeclaration: (calculationId: String, confirmType: String) -> Unit,
    meta: IndividualCalculation.Metadata,
    confirmType: String,
    confirmedDeclaration: MutableState<Boolean>,
    scrollState: ScrollState
) {
    // The flag is set before the callback runs, so it is already true when the callback is
    // invoked.
    confirmedDeclaration.value = true
    // The scroll runs in its own coroutine, so the callback below is invoked without waiting for
    // the animation to finish.
    scope.launch {
        scrollState.animateScrollTo(0)
    }
    onConfirmDeclaration.invoke(meta.calculationId, confirmType)
}

@Composable
private fun ColumnScope.TestModeNotice(meta: IndividualCalculation.Metadata) {
    TitleLarge("Test mode: This tax calculation is just a canned example from HMRC")
    TitleMedium("This calculation is only based on information HMRC have received about your income and expenses to ${PeriodUtil.date(meta.periodTo)}. This may change as we receive further information about you during the tax year")
}

@Composable
private fun ColumnScope.DisclaimerNotice(meta: IndividualCalculation.Metadata) {
    TitleLarge("Disclaimer")
    TitleMedium("This calculation is only based on information HMRC have received about your income and expenses to ${PeriodUtil.date(meta.periodTo)}. This may change as we receive further information about you during the tax year")
}
