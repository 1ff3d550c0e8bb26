package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.IndividualCalculation

// This part of the file holds the helpers that read and set the declaration
// confirmation state, the scrollable list body of the individual tax calculation
// dialog, and the column layout used inside section cards.

private fun isConfirmedDeclaration(confirmedDeclaration: MutableState<Boolean>): Boolean = confirmedDeclaration.value

/**
 * Writing the state recomposes anything reading it.
 */
private fun setConfirmedDeclaration(confirmedDeclaration: MutableState<Boolean>, value: Boolean) { confirmedDeclaration.value = value }

@Composable
private fun IndividualTaxCalculationList(
    isTestMode: Boolean,
    meta: IndividualCalculation.Metadata,
    messages: IndividualCalculation.Messages?,
    calculation: IndividualCalculation.Calculation,
    incomeTax: IndividualCalculation.Calculation.TaxCalculation.IncomeTax?,
    nics: IndividualCalculation.Calculation.TaxCalculation.Nics?,
    cgt: IndividualCalculation.Calculation.TaxCalculation.CapitalGainsTax?,
    taxCalc: IndividualCalculation.Calculation.TaxCalculation?,
    incomeSources: IndividualCalculation.Inputs.IncomeSources?,
    inputs: IndividualCalculation.Inputs,
    personal: IndividualCalculation.Inputs.PersonalInformation?,
) {
    val state = rememberLazyListState()
    Box(Modifier.fillMaxSize()) {
        // Keyed on every input, so the item lambda is rebuilt only when one of them changes. The
        // callee takes meta after inputs, unlike this function's parameter order, so keep the call
        // arguments in the callee's order.
        val content: LazyListScope.() -> Unit = remember(isTestMode, meta, messages, calculation, incomeTax, nics, cgt, taxCalc, incomeSources, inputs, personal) {
            {
                addIndividualTaxCalculationItems(
                    isTestMode, messages, calculation, incomeTax, nics, cgt,
                    taxCalc, incomeSources, inputs, meta, personal,
                    this)
            }
        }

        // The 12dp end padding keeps items clear of the scrollbar drawn at CenterEnd; with the 8dp
        // inside it, content stops 20dp from the right edge.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(end = 12.dp).padding(8.dp),
            state = state,
            verticalArrangement = Arrangement.spacedBy(16.dp),
            content = content)
        // Shares the list's state so the thumb tracks the list's scroll position, and is drawn
        // after the list so it sits on top.
        VerticalScrollbar(
            adapter = rememberScrollbarAdapter(state),
            modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight())
    }
}

@Composable
private fun ColumnScope.SectionCardColumn(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        content()
    }
}
