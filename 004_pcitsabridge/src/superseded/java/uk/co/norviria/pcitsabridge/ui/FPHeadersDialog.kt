/*
 * Shows a 600 by 600 dp dialog titled with the about string and holding one left-padded status
 * text, and starts a one-time effect that reads appModel.fraudPreventionHeaderResults; onDismiss
 * goes straight to AppDialog.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import mtd.composeapp.generated.resources.Res
import mtd.composeapp.generated.resources.about
import uk.co.norviria.pcitsabridge.model.AppModel

@Composable
fun FPHeadersDialog(
    appModel: AppModel,
    onDismiss: () -> Unit,
) {
    AppDialog(
        stringResource(Res.string.about),
        width = 600.dp,
        height = 600.dp,
        onDismiss = onDismiss,
    ) {
        // Only the Text takes up layout space, because LaunchedEffect draws nothing, so
        // SpaceAround over the full height centres it vertically.
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .padding(start = 30.dp),
            verticalArrangement = Arrangement.SpaceAround,
            horizontalAlignment = Alignment.Start
        ) {
            Text("Doing it")
            // Keyed on Unit, the effect starts once when the dialog enters composition, survives
            // recomposition, and is cancelled when the dialog leaves.
            LaunchedEffect(Unit) {
                appModel.fraudPreventionHeaderResults
            }
        }
    }
}
