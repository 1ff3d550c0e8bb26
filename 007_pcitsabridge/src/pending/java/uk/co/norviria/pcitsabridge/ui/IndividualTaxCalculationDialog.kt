package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.awt.image.BufferedImage
import kotlinx.coroutines.launch
import uk.co.norviria.pcitsabridge.data.IndividualCalculation
import uk.co.norviria.pcitsabridge.model.ActiveAccount
import uk.co.norviria.pcitsabridge.model.SubmissionProgress
import uk.co.norviria.pcitsabridge.util.Util

@Composable
fun IndividualTaxCalculationDialog(
    activeAccount: ActiveAccount,
    isTestMode: Boolean,
    submissionProgress: SubmissionProgress,
    individualTaxCalculation: IndividualCalculation,
    onConfirmDeclaration: (String, String) -> Unit,
    onPrint: (List<BufferedImage>) -> Unit,
    onDismiss: () -> Unit
) {
    val meta = individualTaxCalculation.metadata
    val inputs = individualTaxCalculation.inputs
    val personal = inputs.personalInformation
    val incomeSources = inputs.incomeSources
    val calculation = individualTaxCalculation.calculation
    val taxCalc = calculation?.taxCalculation
    val incomeTax = taxCalc?.incomeTax
    val nics = taxCalc?.nics
    val cgt = taxCalc?.capitalGainsTax
    val messages = individualTaxCalculation.messages

    // Remembered only while the dialog is in composition; reopening the dialog starts unconfirmed
    // again.
    var confirmedDeclaration by remember { mutableStateOf(false) }

    val submitEnabled = true
    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()

    // Any calculationType other than "intent-to-amend" is submitted as a final declaration,
    // including unknown or empty values.
    val confirmType = if (meta.calculationType == "intent-to-amend") {
        "confirm-amendment"
    } else {
        "final-declaration"
    }

    val sendButtonText = when (confirmType) {
        "final-declaration" -> "Send Final Declaration"
        "confirm-amendment" -> "Send Amendment"
        else -> ""
    }

    // Once the user has submitted, the confirmation text is cleared, so the prompt is not shown
    // again while the dialog stays open.
    val confirmMsg = if (!confirmedDeclaration) {
        Util.getFinalDeclarationConfirmationMessage(activeAccount.isAgent(), isTestMode)
    } else {
        ""
    }

    // No submit action when there is nothing to send
    val onSubmit =
        if (sendButtonText.isNotEmpty()) {
            // The lambda is rebuilt only when one of these keys changes. The state is written
            // through the delegate, so it needs no key.
            remember(
                scope,
                scrollState,
                onConfirmDeclaration,
                meta,
                confirmType
            ) {
                {
                    // Set before the callback so the next recomposition drops the confirmation
                    // message.
                    confirmedDeclaration = true
                    onConfirmDeclaration(meta.calculationId, confirmType)
                    // animateScrollTo suspends, so it runs in the composition's scope; this
                    // returns the view to the top after submitting.
                    scope.launch { scrollState.animateScrollTo(0) }
                }
            }
        } else {
            null
        }

    // Always passes an empty image list to onPrint.
    val printAction: () -> Unit =
        remember(
            onPrint
        ) {
            { onPrint(emptyList()) }
        }
    val submitRow = generateSubmitButtonRow(
        confirmMsg,
        "AGREE and SUBMIT",
        sendButtonText,
        submitEnabled,
        printAction,
        onSubmit,
        onDismiss
    )
    AppDialog(
        title = "Tax Calculation — ${meta.taxYear}",
        widthDp = 1000.dp,
        heightDp = 800.dp,
        onDismiss = onDismiss,
        bottomContent = submitRow
    ) {
        dialogContent(
            isTestMode,
            meta,
            messages,
            calculation,
            incomeTax,
            nics,
            cgt,
            taxCalc,
            incomeSources,
            inputs,
            personal
        )
    }
}

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////

@Composable
fun SectionCard(
    printControl: PrintControl? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    val modifier = Modifier.fillMaxWidth()
    // A PrintControl switches the card to a transparent background; without one the default card
    // colours apply.
    Card(
        modifier = modifier,
        colors = if (printControl != null) CardDefaults.cardColors(containerColor = Color.Transparent) else CardDefaults.cardColors(),
        elevation = CardDefaults.cardElevation(4.dp)
    ) {
        Column(Modifier.padding(12.dp)) {
            content()
        }
    }
}

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
