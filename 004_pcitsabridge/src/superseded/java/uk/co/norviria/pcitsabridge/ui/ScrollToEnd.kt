package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.ScrollState
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay

suspend fun scrollToEnd(scrollState: ScrollState) {
    // Make sure it has time to draw a new height in.
    delay(100.toDuration(DurationUnit.MILLISECONDS))
    // maxValue is read after the delay, so it includes the newly drawn height.
    scrollState.animateScrollTo(scrollState.maxValue)
}
