/*
 * Builds the body of a dialog that shows an individual tax calculation. Two small helpers read and
 * write a boolean MutableState that holds a declaration confirmation. The main composable shares
 * one lazy list state between a padded LazyColumn and an overlaid vertical scrollbar. The list's
 * items come from taxCalculationItems, and a separate helper wraps a section's content in a
 * padded, evenly spaced column.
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
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.data.IndividualCalculation

/**
 * When this is called during composition, reading value makes the calling composable recompose
 * whenever the flag changes.
 */
private fun confirmedDeclarationValue(confirmedDeclaration: MutableState<Boolean>): Boolean {
    return confirmedDeclaration.value
}

/**
 * Writing value schedules recomposition of every composable that has read this state.
 */
private fun setConfirmedDeclaration(confirmedDeclaration: MutableState<Boolean>, value: Boolean) {
    confirmedDeclaration.value = value
}


@Composable
private fun IndividualTaxCalculationContent(
    isTestMode: Boolean,
    meta: IndividualCalculation.Metadata,
    messages: IndividualCalculation.Messages,
    calculation: IndividualCalculation.Calculation,
    incomeTax: IndividualCalculation.Calculation.TaxCalculation.IncomeTax,
    nics: IndividualCalculation.Calculation.TaxCalculation.Nics,
    cgt: IndividualCalculation.Calculation.TaxCalculation.CapitalGainsTax,
    taxCalc: IndividualCalculation.Calculation.TaxCalculation,
    incomeSources: IndividualCalculation.Inputs.IncomeSources,
    inputs: IndividualCalculation.Inputs,
    personal: IndividualCalculation.Inputs.PersonalInformation
) {
    // The scrollbar adapter below uses this same state, so dragging the thumb scrolls the list and
    // scrolling the list moves the thumb.
    val lazyListState = rememberLazyListState()

    Box(Modifier.fillMaxSize()) {
        // The end padding leaves room for the scrollbar drawn over the list
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(end = 12.dp)
                .padding(8.dp),
            state = lazyListState,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The arguments are passed by position, so their order must match taxCalculationItems'
            // own parameter list, which differs from this function's (meta comes after inputs).
            taxCalculationItems(
                isTestMode,
                messages,
                calculation,
                incomeTax,
                nics,
                cgt,
                taxCalc,
                incomeSources,
                inputs,
                meta,
                personal
            )
        }

        // The scrollbar is pinned to the box's centre-end and fills its height, so it sits in the
        // 12dp strip left free by the list's end padding.
        VerticalScrollbar(
            modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
            adapter = rememberScrollbarAdapter(lazyListState)
        )
    }
}


@Composable
private fun SectionCardBody(content: @Composable ColumnScope.() -> Unit) {
    // Top padding is 8dp against 16dp elsewhere, and children are spaced 8dp apart. Because
    // content runs in ColumnScope, callers can use weight or horizontal align.
    Column(
        modifier = Modifier
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content
    )
}
