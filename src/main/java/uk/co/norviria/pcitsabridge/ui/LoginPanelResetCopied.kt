/*
 * If the login panel's copied flag is set, clears it two seconds later; an unset flag returns
 * without delay.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.runtime.MutableState
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay

internal suspend fun loginPanelResetCopied(showCopiedMessage: MutableState<Boolean>) {
    if (showCopiedMessage.value) {
        delay(2.toDuration(DurationUnit.SECONDS))
        showCopiedMessage.value = false
    }
}
