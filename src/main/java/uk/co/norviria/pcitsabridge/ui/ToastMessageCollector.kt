/*
 * A flow collector that stores each emitted message in shared state, so the newest message
 * replaces any earlier one.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import uk.co.norviria.pcitsabridge.model.AppMessage

internal class ToastMessageCollector(
    private val currentToast: MutableState<AppMessage?>
) : FlowCollector<AppMessage> {
    override suspend fun emit(value: AppMessage) {
        currentToast.value = value
    }
}
