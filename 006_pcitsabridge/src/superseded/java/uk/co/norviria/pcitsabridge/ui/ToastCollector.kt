/*
 * Bridges a flow of optional app messages into Compose state: each emitted message, including
 * null, replaces the current toast value.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import uk.co.norviria.pcitsabridge.model.AppMessage

class ToastCollector(
    private val currentToast: MutableState<AppMessage?>,
) : FlowCollector<AppMessage?> {
    override suspend fun emit(toast: AppMessage?) {
        currentToast.value = toast
    }
}
