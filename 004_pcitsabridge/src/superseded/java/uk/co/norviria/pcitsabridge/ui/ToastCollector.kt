/*
 * Copies each message a flow emits into a Compose state, so the newest value, null included,
 * replaces the last one.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import uk.co.norviria.pcitsabridge.model.AppMessage

private class ToastCollector(private val currentToast: MutableState<AppMessage?>) : FlowCollector<AppMessage?> {
    override suspend fun emit(toast: AppMessage?) {
        currentToast.value = toast
    }
}
