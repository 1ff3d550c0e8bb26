/*
 * Shows a tax calculation as a scrollable list with a vertical scrollbar beside it, and provides a
 * padded column for section content. TaxCalculationContent passes all its calculation parts to
 * individualTaxCalculationDialogItems to fill the list. One remembered list state links the list's
 * scroll position to the scrollbar. Two helpers read and write a boolean held in a MutableState.
 */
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
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.IndividualCalculation

/**
 * Reading the value inside a composable subscribes that composable to later writes.
 */
private fun readConfirmedDeclaration(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Code that reads this same state picks up the new value on its next recomposition.
 */
private fun writeConfirmedDeclaration(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
private fun TaxCalculationContent(
    isTestMode: Boolean,
    messages: IndividualCalculation.Messages,
    calculation: IndividualCalculation.Calculation,
    incomeTax: IndividualCalculation.Calculation.TaxCalculation.IncomeTax,
    nics: IndividualCalculation.Calculation.TaxCalculation.Nics,
    cgt: IndividualCalculation.Calculation.TaxCalculation.CapitalGainsTax,
    taxCalc: IndividualCalculation.Calculation.TaxCalculation,
    incomeSources: IndividualCalculation.Inputs.IncomeSources,
    inputs: IndividualCalculation.Inputs,
    meta: IndividualCalculation.Metadata,
    personal: IndividualCalculation.Inputs.PersonalInformation
) {
    // This state is remembered across recompositions and shared by the list and the scrollbar, so
    // both follow the same offset.
    val listState: LazyListState = rememberLazyListState()

    Box(modifier = Modifier.fillMaxSize()) {
        // The 12 dp end padding, added to the 8 dp on every side, keeps the items clear of the
        // scrollbar at the right edge.
        LazyColumn(
            state = listState,
            modifier = Modifier
                .fillMaxSize()
                .padding(end = 12.dp) // leave space for scrollbar
                .padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            individualTaxCalculationDialogItems(isTestMode, messages, calculation, incomeTax, nics, cgt, taxCalc, incomeSources, inputs, meta, personal)
        }

        // The adapter both reads and moves listState, so dragging the scrollbar scrolls the list.
        val styledScrollbarAdapter = rememberScrollbarAdapter(listState)

        // Vertical scrollbar at the end
        VerticalScrollbar(
            adapter = styledScrollbarAdapter,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight()
        )
    }
}

@Composable
private fun ColumnScope.SectionCardContent(content: @Composable ColumnScope.() -> Unit) {
    // The content runs in this inner Column's scope, not in the outer receiver's scope.
    Column(
        modifier = Modifier
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content
    )
}
