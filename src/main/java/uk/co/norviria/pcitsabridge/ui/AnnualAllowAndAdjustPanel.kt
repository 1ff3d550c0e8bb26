/*
 * Shows one tax year's annual allowances and adjustments as a card holding a title and a small
 * table. The panel passes its inputs to the table. The table draws a header row and then either
 * the given invalid-reason message or a single data row. In the data row, hasPrevious chooses the
 * status text and the button label, and the button calls the caller's callback.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Stateless: every value shown and the click handler come from the caller, so the panel redraws
 * only when these parameters change.
 */
@Composable
fun AnnualAllowAndAdjustPanel(
    taxYear: String,
    hasPrevious: Boolean,
    onSelectAllowAndAdjust: () -> Unit,
    invalidReason: String?
) {
    Card(
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
        modifier = Modifier.fillMaxWidth()

    ) {
        Column(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp), // space between TitleLarge and AAATable
            horizontalAlignment = Alignment.Start // aligns children to the start
        ) {
            // 1️⃣ Title
            TitleLarge("Annual Allowances and Adjustments")

            // 2️⃣ Table directly below title
            AAATable(taxYear, hasPrevious, onSelectAllowAndAdjust, invalidReason)
        }
    }
}

/**
 * Any non-null invalidReason takes the place of the data row, so the action button is not shown
 * until the caller passes null.
 */
@Composable
fun AAATable(taxYear: String, hasPrevious: Boolean, onSelectAAA: () -> Unit, invalidReason: String?) {
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart
    )
    {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        )
        {
            AAATitleRow()
            if(invalidReason != null)
            {
                Text(invalidReason)
            }
            else
            {
                AAARow(taxYear, hasPrevious, onSelectAAA)
            }
        }
    }
}

@Composable
fun AAATitleRow(){
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ){
        // The Row measures the fixed 200dp Action column first and splits the rest equally among
        // the four 0.2-weight slots; on a 1000dp row, each slot gets (1000 − 200) / 4 = 200dp.
        Text(text = "Tax Year", modifier = Modifier.weight(0.2f), fontWeight = FontWeight.Bold)
        // The header and data rows use the same weights and spacer, so their columns line up;
        // changing one layout needs the same change in the other.
        Spacer(Modifier.weight(0.2f))
        Text(text = "Status", modifier = Modifier.weight(0.2f), fontWeight = FontWeight.Bold)
        Text(
            text = "Action",
            modifier = Modifier.width(200.dp),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
fun AAARow(taxYear: String, hasPrevious: Boolean, onSelectAAA: () -> Unit){
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ){
        Text(text = taxYear, modifier = Modifier.weight(0.2f))
        Spacer(Modifier.weight(0.2f))
        // The status text and the button label both follow hasPrevious, so they always agree.
        val status = if (hasPrevious) "Declared" else "Undeclared"
        Text(text = status, modifier = Modifier.weight(0.2f))
        val buttonText = if (hasPrevious) "View / Amend" else "Prepare"
        // The callback is the same whichever label is shown, so the caller must tell preparing
        // apart from viewing or amending.
        Button(onClick = onSelectAAA, modifier = Modifier.width(200.dp)) { Text(buttonText) }
    }
}
