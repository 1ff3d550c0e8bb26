/*
 * Waits 20 seconds, then sets the shared timedOut state to true; cancelling the wait first leaves
 * it untouched.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

internal class TabsPanelTimeout(val timedOut: MutableState<Boolean>) {
    suspend operator fun invoke() {
        delay(20.seconds)
        timedOut.value = true
    }
}
