/*
 * Wires StartupModel's toast flow through ToastMessageCollector into a state that ToastHost reads,
 * as the main window does. The test then posts a toast, shows it and dismisses it.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import kotlin.test.Test
import uk.co.norviria.pcitsabridge.StandInFixture
import uk.co.norviria.pcitsabridge.model.AppMessage

/** A posted toast shows in the toast host, as the main window collects it, and a click dismisses it. */
@OptIn(ExperimentalTestApi::class)
class ToastHostTest {
    @Test
    fun postedToastShowsAndIsDismissedByAClick() = runComposeUiTest {
        val startupModel = StandInFixture.startupModel()
        val currentToast = mutableStateOf<AppMessage?>(null)
        setContent {
            LaunchedEffect(Unit) { startupModel.toastMessageFlow.collect(ToastMessageCollector(currentToast)) }
            ToastHost(currentToast.value) { currentToast.value = null }
        }
        // With auto-advance off, frames move only when the test advances them.
        mainClock.autoAdvance = false
        waitForIdle()

        startupModel.postToastMessage("Saved")
        // The toast arrives through the collecting coroutine, so the test waits for the state to
        // be set before drawing a frame.
        waitUntil(timeoutMillis = 5000) { currentToast.value != null }
        mainClock.advanceTimeByFrame()
        onNodeWithText("Saved").performClick()
        // The dismiss lambda clears the state, and one more frame removes the text.
        mainClock.advanceTimeByFrame()
        onNodeWithText("Saved").assertDoesNotExist()
        startupModel.shutdown()
    }
}
