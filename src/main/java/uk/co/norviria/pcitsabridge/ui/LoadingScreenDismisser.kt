package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

class LoadingScreenDismisser(private val showLoadingScreen: MutableState<Boolean>) {
    // Hides the loading screen once a fixed delay has passed.
    suspend fun dismiss() {
        // Suspends rather than blocks; if cancelled first, the loading screen stays shown.
        delay(6000.milliseconds)
        showLoadingScreen.value = false
    }
}
