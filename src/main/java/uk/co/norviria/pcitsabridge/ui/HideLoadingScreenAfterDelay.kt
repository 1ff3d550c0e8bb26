/*
 * Waits six seconds, then clears the loading flag so the screen depending on it can hide.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay

private suspend fun hideLoadingScreenAfterDelay(showLoadingScreen: MutableState<Boolean>) {
    delay(6.toDuration(DurationUnit.SECONDS))
    showLoadingScreen.value = false
}
