package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.ScrollState
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay

/**
 * Scroll to the end of a scrollable container.
 *
 * This function is used to scroll to the end of a scrollable container, such as a scrollable column.
 *
 * @param scrollState The scroll state of the scrollable container.
 */
suspend fun scrollToEnd(scrollState: ScrollState) {
    // Wait briefly before scrolling
    delay(100.toDuration(DurationUnit.MILLISECONDS))
    // The delay gives layout time to update maxValue, otherwise the scroll could stop short of
    // newly added content.
    scrollState.animateScrollTo(scrollState.maxValue)
}
