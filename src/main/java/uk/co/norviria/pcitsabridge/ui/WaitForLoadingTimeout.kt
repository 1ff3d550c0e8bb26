/*
 * Suspends for twenty seconds, then sets the caller's timed-out flag; cancelling the coroutine
 * during the delay leaves the flag unset.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.model.AppModel

internal suspend fun waitForLoadingTimeout(
    timedOut: MutableState<Boolean>,
    loadingState: State<AppModel.LoadingState>
) {
    delay(20.seconds)
    timedOut.value = true

    // The flag is set even if loading has finished; only a state other than LOADED is logged.
    if (loadingState.value != AppModel.LoadingState.LOADED) {
        Log.i { "timedOut with loadingState: ${loadingState.value}" }
    }
}
