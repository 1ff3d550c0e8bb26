package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.BusinessDetailExtended
import uk.co.norviria.pcitsabridge.data.PeriodsOfAccount
import uk.co.norviria.util.PeriodUtil

//--------------------------------------------------------------------------------
@Composable
fun BusinessDetailsCard(
    bdEx: BusinessDetailExtended?,
    onChangeAccountingType: (String) -> Unit,
    onChangePeriodsOfAccount: (PeriodsOfAccount) -> Unit,
    onChangeLateAcDateRuleAction: (String) -> Unit
) {
    // The dialog flags persist only across recompositions, and each is cleared by both confirm and
    // dismiss.
    var showAccountingTypeDialog by remember { mutableStateOf(false) }
    var showPeriodsDialog by remember { mutableStateOf(false) }
    var showLateAcDateRuleDialog by remember { mutableStateOf(false) }

    if (bdEx == null) {
        TitleLarge("Business Details not available")
    } else {
        val bd = bdEx.businessDetail
        // Any typeOfBusiness other than exactly "self-employment" is shown as Property and gets no
        // amend buttons.
        val isSelfEmployment = bd.typeOfBusiness == "self-employment"

        val poa = bdEx.periodsOfAccount
        val pds = poa?.periodsOfAccountDates
        val poaText = when {
            poa == null -> "Not set"
            // A false flag shows "No" whatever dates are held.
            !poa.periodsOfAccount -> "No"
            // A single period shows its date range; "???" covers a null first entry.
            pds?.size == 1 -> {
                val d = pds.firstOrNull()
                if (d != null) "Yes (${PeriodUtil.period(d.startDate, d.endDate)})" else "???"
            }
            else -> "Yes (${pds?.size ?: 0} periods)"
        }

        val ladr = bdEx.lateAcDateRule
        val ladrText = when {
            ladr == null -> "Not set"
            // Disapply is checked before eligible, so a disapplied rule reads "Disapplied" even
            // when it is also eligible.
            ladr.disapply -> "Disapplied"
            // With no taxYearOfElection, this shows plain "Eligible" with no suffix.
            ladr.eligible -> "Eligible" + (ladr.taxYearOfElection?.let{" from $it"} ?: "")
            else -> "Not eligible"
        }

        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 2.dp),
            elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
        ) {
            Column(Modifier.fillMaxWidth().padding(6.dp)) {
                TitleLarge("Business Details:")

                LabeledText(
                    "Type of Business",
                    if (isSelfEmployment) "Self Employment" else "Property"
                )
                if (isSelfEmployment) {
                    LabeledText("Accounting Type", bdEx.accountingType)
                    LabeledText("Periods of Account", poaText)
                    LabeledText("Late Accounting Date Rule", ladrText)

                    // --- amend buttons ---
                    AmendButton("Accounting Type", onClick = { showAccountingTypeDialog = true })
                    AmendButton("Periods of Account", onClick = { showPeriodsDialog = true })
                    AmendButton("Amend Late Accounting Date Rule", onClick = { showLateAcDateRuleDialog = true })
                }
            }
        }

        // Each dialog is composed only while its flag is set. Confirm passes the value up before
        // closing, and dismiss closes without calling back.
        if (showAccountingTypeDialog) {
            AmendAccountingTypeDialog(
                current = bdEx.accountingType,
                onConfirm = { value ->
                    onChangeAccountingType(value)
                    showAccountingTypeDialog = false
                },
                onDismiss = { showAccountingTypeDialog = false }
            )
        }

        if (showPeriodsDialog) {
            AmendPeriodsOfAccountDialog(
                current = bdEx.periodsOfAccount,
                onConfirm = { value ->
                    onChangePeriodsOfAccount(value)
                    showPeriodsDialog = false
                },
                onDismiss = { showPeriodsDialog = false }
            )
        }

        if (showLateAcDateRuleDialog) {
            // This dialog gets no current value, unlike the other two.
            AmendLateAcDateRuleDialog(
                onAction = { value -> onChangeLateAcDateRuleAction(value); showLateAcDateRuleDialog = false },
                onDismiss = { showLateAcDateRuleDialog = false }
            )
        }
    }
}
