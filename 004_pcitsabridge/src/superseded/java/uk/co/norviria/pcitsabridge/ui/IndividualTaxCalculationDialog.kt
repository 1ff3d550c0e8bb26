/*
 * Builds a Compose dialog that shows an individual tax calculation and lets the user send a final
 * declaration or print. It pulls the metadata, inputs and nullable calculation sections out of the
 * calculation and passes them to DialogContentAll. It also builds a submit button row. The submit
 * action sets a confirmed flag, scrolls to the bottom, waits, then calls the confirmation callback
 * with the fraud-prevention value. SectionCard wraps section content in a full-width card.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.awt.image.BufferedImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import uk.co.norviria.pcitsabridge.model.ActiveAccount
import uk.co.norviria.pcitsabridge.model.SubmissionProgress
import uk.co.norviria.pcitsabridge.util.Util
import uk.co.norviria.util.PeriodUtil

@Composable
fun IndividualTaxCalculationDialog(
    activeAccount: ActiveAccount,
    isTestMode: Boolean,
    submissionProgress: SubmissionProgress,
    individualTaxCalculation: IndividualCalculation,
    onConfirmDeclaration: (fraudPrevention: String, confirmationType: String) -> Unit,
    onPrint: (results: List<BufferedImage>) -> Unit,
    onDismiss: () -> Unit
) {

    val meta = individualTaxCalculation.metadata
    val inputs = individualTaxCalculation.inputs
    val personal = inputs.personalInformation
    val incomeSources = inputs.incomeSources

    val calculation = individualTaxCalculation.calculation
    // The calculation may be null, so each nested section is nullable, and DialogContentAll
    // receives nulls for any that are absent.
    val taxCalc = calculation?.taxCalculation
    val incomeTax = taxCalc?.incomeTax
    val nics = taxCalc?.nics
    val cgt = taxCalc?.capitalGainsTax

    val messages = individualTaxCalculation.messages

    var confirmedDeclaration by remember { mutableStateOf(false) }

    // The dialog counts as not yet submitted only while progress is Pending or UserWait; the
    // button row receives this flag.
    val nothingSubmitted = submissionProgress is SubmissionProgress.Pending ||
            submissionProgress is SubmissionProgress.UserWait

    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()
    val confirmType = "final-declaration"

    // confirmType is fixed here, so the label is always "Send Final Declaration". Any other value
    // would give an empty label and make onSubmit null.
    val buttonText = when (confirmType) {
        "final-declaration" -> "Send Final Declaration"
        "confirm-amendment" -> "Confirm Amendment"
        else -> ""
    }

    val onSubmit = if (buttonText.isNotEmpty()) {
        // Remembering the lambda keyed on these values keeps the same instance across
        // recompositions until one of them changes.
        remember(scope, scrollState, onConfirmDeclaration, meta) {
            {
                scope.launch {
                    confirmedDeclaration = true
                    scrollState.animateScrollTo(scrollState.maxValue)

                    // animateScrollTo suspends until the scroll ends, so the callback fires after
                    // the scroll plus a further 1000 ms.
                    delay(1000)
                    onConfirmDeclaration(meta.fraudPrevention, confirmType)
                }

                // Ends the lambda with Unit so it returns Unit rather than the Job from launch.
                Unit
            }
        }
    } else null

    AppDialog(
        title = "Tax Calculation — ${meta.taxYear}",
        onDismiss = onDismiss,
        maxWidth = 1000.dp,
        maxHeight = 800.dp,
        // Create the button row using our helper function.
        buttonRow = generateSubmitButtonRow(
            finalDeclarationConfirmationMessage = Util.getFinalDeclarationConfirmationMessage(PeriodUtil.date(meta.periodTo), isTestMode),
            buttonText = buttonText,
            nothingSubmitted = nothingSubmitted,
            onPrintAll = remember(onPrint) {
                {
                    // Print-all always passes an empty image list.
                    onPrint(listOf())
                }
            },
            onSubmit = onSubmit,
            onDismiss = onDismiss
        )
    ) {
        DialogContentAll(
            isTestMode, messages, calculation, incomeTax, nics, cgt, taxCalc, incomeSources,
            inputs, meta, personal
        )
    }
}

@Composable
fun SectionCard(printControl: PrintControl? = null, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = printControl?.let {
            CardDefaults.cardColors(
                containerColor = Color.Transparent
            )
        } ?: CardDefaults.cardColors(),
        elevation = CardDefaults.cardElevation(
            defaultElevation = 4.dp
        )
    ) {
        content()
    }
}
