/*
 * Pushes each message from the startup model's toast flow into currentToast; the call suspends
 * while the flow keeps emitting.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import uk.co.norviria.pcitsabridge.model.AppMessage
import uk.co.norviria.pcitsabridge.model.StartupModel

private suspend fun collectToastMessages(
    startupModel: StartupModel, currentToast: MutableState<AppMessage?>
) {
    startupModel.toastMessageFlow.collect(ToastMessageCollector(currentToast))
}
