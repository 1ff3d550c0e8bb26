package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import mtd.composeapp.generated.resources.Res
import mtd.composeapp.generated.resources.validate_fp
import org.jetbrains.compose.resources.stringResource
import uk.co.norviria.pcitsabridge.model.AppModel

@Composable
fun FPHeadersDialog(appModel: AppModel,
                    onDismiss: () -> Unit) {
    val results by appModel.fpHeaderResultsFlow.collectAsState()

    AppDialog(
        title = stringResource(Res.string.validate_fp),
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

            // One entry per API as its feedback arrives: the API's name, then HMRC's answer.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                results.forEach { (api, feedback) ->
                    Text(api, fontWeight = FontWeight.Bold)
                    Text(feedback)
                }
            }

            // Keyed on Unit, so the effect runs once when the dialog enters composition.
            // Recomposition does not restart it; the check runs on in the app model's scope.
            LaunchedEffect(Unit) {
                fpHeadersEffect(appModel)
            }
        }
    }
}

/** Starts the check of every API's fraud-prevention headers; the results arrive in fpHeaderResultsFlow. */
private fun fpHeadersEffect(appModel: AppModel) = appModel.getFraudPreventionHeaderResults()
