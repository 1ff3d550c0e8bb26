package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * UI state shared by the test frames: the frame that may scroll back to its start.
 */
class MutableUIState {
    var scrollHomeFrame: Any? by mutableStateOf(null)
        private set

    fun allowScrollHome(frame: Any) {
        scrollHomeFrame = frame
    }
}
