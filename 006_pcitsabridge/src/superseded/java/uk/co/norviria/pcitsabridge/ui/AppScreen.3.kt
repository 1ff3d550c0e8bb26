/*
 * Private composables that render a source-data error's title and message as plain text, plus a
 * button that runs the caller's dismiss callback; none holds state.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import uk.co.norviria.pcitsabridge.model.AppModel

@Composable
private fun DismissButton(onDismiss: () -> Unit) {
    // The click runs the caller's callback directly, so the caller decides what dismissing does.
    Button(onClick = onDismiss) {
        Text("Dismiss")
    }
}

@Composable
private fun ErrorTitle(error: AppModel.SourceDataError) {
    Text(text = error.title)
}

@Composable
private fun ErrorMessage(error: AppModel.SourceDataError) {
    Text(text = error.message)
}
