/*
 * Renders a card reporting the losses-and-claims status for the year, with a title, a status line
 * and one action button laid out in a single row. The status text and the button label are both
 * taken from the optional LossesAndClaims value. Whether the button is enabled depends only on
 * whether all quarters are complete.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.norviria.pcitsabridge.data.LossesAndClaims

@Composable
fun LossesAndClaimsCard(
    lossesAndClaims: LossesAndClaims?,
    allQuartersComplete: Boolean,
    onCreateLossClaim: () -> Unit
) {
    Card {
        Column(
            modifier = Modifier.padding(top = 8.dp, bottom = 16.dp, start = 16.dp, end = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // SpaceBetween on a full-width row spreads the title, the status text and the button
            // across the card.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                TitleLarge("Losses and Claims")

                // Incomplete quarters are checked first, so a non-null claim with
                // allQuartersComplete false still shows the "not available" message.
                val txt = if (!allQuartersComplete) "Losses and Claims not available until all quarters are fulfilled"
                else if (lossesAndClaims == null) "No Losses and Claims declared"
                else "Submitted ${lossesAndClaims.submittedOnTimeDate}"
                Text(txt, fontSize = 18.sp)

                // A non-empty submission date means a claim was already submitted
                val hasPrevious = lossesAndClaims?.submittedOn?.isNotEmpty() == true
                val buttonText = if (hasPrevious) "View / Amend" else "Prepare"
                // Both labels call the same callback, and the button stays disabled until the
                // quarters are complete, even when a claim was already submitted.
                Button(
                    onClick = onCreateLossClaim,
                    modifier = Modifier.width(200.dp),
                    enabled = allQuartersComplete
                ) {
                    Text(buttonText)
                }
            }
        }
    }
}
