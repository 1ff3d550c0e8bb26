package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import mtd.composeapp.generated.resources.Res
import mtd.composeapp.generated.resources.about
import org.jetbrains.compose.resources.stringResource
import uk.co.norviria.pcitsabridge.model.AppModel

@Composable
fun FPHeadersDialog(appModel: AppModel,
                    onDismiss: () -> Unit) {

    AppDialog(
        title = stringResource(Res.string.about),
        width = 600.0f.dp,
        height = 600.0f.dp,
        onDismiss = onDismiss
    ) {
        // The column fills the dialog height, and SpaceAround spreads the text evenly.
        Column(modifier = Modifier
            .fillMaxHeight()
            .padding(start = 30.dp),
            verticalArrangement = Arrangement.SpaceAround) {

            Text("Doing it")

            // Keyed on Unit, so the effect runs once when the dialog enters composition.
            // Recomposition does not restart it, and dismissing the dialog cancels it.
            LaunchedEffect(Unit) {
                appModel.getFraudPreventionHeaderResults()
            }
        }
    }
}
