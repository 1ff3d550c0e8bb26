package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import uk.co.norviria.pcitsabridge.model.AppMessage

/**
 * The constructor.
 * @property currentToast Current toast mutable state.
 */
internal class ToastCollector(private val currentToast: MutableState<AppMessage?>) : FlowCollector<AppMessage?> {

    /**
     * Message emit function.
     * @param value AppMessage
     */
    override suspend fun emit(value: AppMessage?) {
        // Each emission replaces the shown message, and a null emission clears the toast state.
        currentToast.value = value
    }
}
