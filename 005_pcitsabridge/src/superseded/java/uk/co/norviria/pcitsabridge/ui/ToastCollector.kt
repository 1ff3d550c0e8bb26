/*
 * Feeds each collected AppMessage into a Compose MutableState, overwriting the previous value, so
 * only the latest message remains.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import uk.co.norviria.pcitsabridge.model.AppMessage

class ToastCollector(
    private val currentToast: MutableState<AppMessage>
) : FlowCollector<AppMessage> {
    override suspend fun emit(value: AppMessage) {
        currentToast.value = value
    }
}
