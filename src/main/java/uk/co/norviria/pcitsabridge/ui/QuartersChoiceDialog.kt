/*
 * Shows a dialog in which the user picks Standard or Calendar quarterly period dates for one
 * business. The highlighted choice starts from the business's recorded quarterly period type and
 * is kept in local remembered state. Picking the other option moves the highlight and passes the
 * lowercase label to onSelectNewQuarterChoice. A check icon marks the recorded period on its own,
 * apart from which button is highlighted.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import uk.co.norviria.pcitsabridge.data.BusinessDetail
import uk.co.norviria.pcitsabridge.data.ReportingType

/**
 * The callback only ever receives "standard" or "calendar", and onDismiss is handed straight to
 * AppDialog.
 */
@Composable
fun QuartersChoiceDialog(
    bd: BusinessDetail,
    onSelectNewQuarterChoice: (String) -> Unit,
    onDismiss: () -> Unit
) {
    AppDialog(
        title = "Change Accounting Period ${bd.typeOfBusiness}",
        onDismiss = onDismiss,
        width = 700.dp,
        height = 500.dp
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {

            // This is remembered without keys, so it keeps its first value while the dialog stays
            // in composition even if bd changes. When nothing is recorded it is null, toString
            // gives "null", and neither button is filled.
            var selectedPeriodType:String? by remember{mutableStateOf(bd.quarterlyTypeChoice?.quarterlyPeriodType) }
            TitleMedium("Select your accounting periods")

            Text("Since this is the first quarterly update for the tax year, you may elect to use either Calendar or Standard period dates to align with your accounts data.")
            Text("Standard dates: 6th April to the 5th day of every 3rd Month.")
            Text("Calendar dates: 1st April to the day before the 1st day of every 3rd Month.")
            Row(
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This is read from bd rather than from selectedPeriodType, so the check mark
                // stays on the stored period while the highlight moves.
                val reportingType= ReportingType.find(bd.quarterlyTypeChoice?.quarterlyPeriodType)
                Text("Make your choice here:")
                // Each label serves as both button text and, lowercased, the value sent out, for
                // example "Calendar" becomes "calendar".
                listOf("Standard", "Calendar").forEach { s ->
                    // The choice has been made, if the selectedPeriodType matches s.
                    val isMade = selectedPeriodType.toString().equals(s,true)

                    // Shows the check next to the period already recorded for the business.
                     val prevPeriod = reportingType.toString().equals(s,true)


                    // Only the current pick gets a filled Button, and the other option is outlined
                    // and clickable.
                    if (isMade) {
                        Button(
                            onClick = remember { {} }, // Already selected: clicking does nothing
                            modifier = Modifier.width(220.dp)
                        ) {
                            if (prevPeriod) {
                                Icon(Icons.Default.Check, null, Modifier.size(18.dp))
                                Spacer(Modifier.width(6.dp))
                            }
                            Text(s, fontSize = 14.sp)
                        }
                    } else {
                        OutlinedButton(
                            onClick = remember(s,onSelectNewQuarterChoice) { {
                                selectedPeriodType = s
                                onSelectNewQuarterChoice(s.lowercase())
                            } },
                            modifier = Modifier.width(220.dp)
                        ) {
                            if (prevPeriod) {
                                Icon(Icons.Default.Check, null, Modifier.size(18.dp))
                                Spacer(Modifier.width(6.dp))
                            }
                            Text(s,fontSize = 14.sp)
                        }
                    }
                }

            }

            Text("Note. Once you have submitted a quarterly update, you cannot change this choice until the next tax year. Also, the start of this year will align with the previous year's choice and end date.")


        }
    }
}
