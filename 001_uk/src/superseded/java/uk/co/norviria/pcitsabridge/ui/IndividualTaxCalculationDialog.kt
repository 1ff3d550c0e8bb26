/*
 * Shows a tax calculation in a dialog and lets the user send it as a final declaration or an
 * amendment, print it, or dismiss it. The calculation is unpacked into metadata, inputs and
 * nullable result sections, which go to dialogBody for display. The confirmation type, button
 * label and prompt are derived from the metadata and a remembered confirmation flag, then passed
 * to generateSubmitButtonRow as the dialog's bottom bar. SectionCard wraps content in a full-width
 * elevated card.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import java.awt.image.BufferedImage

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
    onConfirmDeclaration: (confirmType: String, calculationId: String) -> Unit,
    onPrint: (List<BufferedImage>) -> Unit,
    onDismiss: () -> Unit
) {
    val meta = individualTaxCalculation.metadata
    val inputs = individualTaxCalculation.inputs
    val personal = inputs.personalInformation
    val incomeSources = inputs.incomeSources
    val calculation = individualTaxCalculation.calculation
    // Safe calls let the dialog open when no calculation result exists, in which case every
    // section from here down is null.
    val taxCalc = calculation?.taxCalculation
    val incomeTax = taxCalc?.incomeTax
    val nics = taxCalc?.nics
    val cgt = taxCalc?.capitalGainsTax
    val messages = individualTaxCalculation.messages

    // Starts false on each new composition of the dialog and is handed to
    // submitConfirmedDeclaration along with the scroll state.
    val confirmedDeclaration = remember { mutableStateOf(false) }
    val submitEnabled = true
    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()

    // An intent-to-amend calculation is confirmed as an amendment, anything else as a final declaration
    val confirmType = if (meta.calculationType == "intent-to-amend") {
        "confirm-amendment"
    } else {
        "final-declaration"
    }
    // For example, "intent-to-amend" gives "Send Amendment" and any other type gives "Send Final
    // Declaration".
    val sendButtonText = if (confirmType == "final-declaration") "Send Final Declaration" else if (confirmType == "confirm-amendment") "Send Amendment" else ""
    // While unconfirmed, the prompt depends on whether the account is an agent and on test mode;
    // once confirmed it is blank.
    val confirmMsg = if (confirmedDeclaration.value) "" else Util.getFinalDeclarationConfirmationMessage(activeAccount.isAgent(), isTestMode)

    val onSubmitAction = if (sendButtonText.isNotEmpty()) {
        // Keyed on its inputs so the same lambda is reused across recompositions until one of them
        // changes.
        remember(scope, scrollState, onConfirmDeclaration, meta, confirmType) {
            { submitConfirmedDeclaration(scope, onConfirmDeclaration, meta, confirmType, confirmedDeclaration, scrollState) }
        }
    } else null

    val title = "Tax Calculation — " + meta.taxYear
    val onPrintAll = remember(onPrint) { { onPrint(emptyList()) } }
    val submitRow = generateSubmitButtonRow(confirmMsg, "AGREE and SUBMIT", sendButtonText, submitEnabled, onPrintAll, onSubmitAction, onDismiss)
    AppDialog(title = title, maxWidth = 1000.dp, maxHeight = 800.dp, onDismiss = onDismiss, bottomBar = submitRow) {
        dialogBody(isTestMode, meta, messages, calculation, incomeTax, nics, cgt, taxCalc, incomeSources, inputs, personal)
    }
}

@Composable
fun SectionCard(
    printControl: PrintControl? = null,
    content: @Composable (ColumnScope.() -> Unit)
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = if (printControl == null) CardDefaults.cardColors() else CardDefaults.cardColors(containerColor = Color.Transparent),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
    ) {
        // Passes the card's ColumnScope on so the content lambda runs as a column extension.
        sectionCardContent(content, this)
    }
}
