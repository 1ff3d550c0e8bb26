/*
 * Collects app messages from a flow into shared Compose state, where each newly emitted message
 * overwrites the one shown before.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import uk.co.norviria.pcitsabridge.model.AppMessage

class ToastCollector(private val currentToast: MutableState<AppMessage>) : FlowCollector<AppMessage> {
    override suspend fun emit(toast: AppMessage) {
        currentToast.value = toast
    }
}
