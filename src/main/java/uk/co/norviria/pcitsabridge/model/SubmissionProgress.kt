/*
 * Models the stages of a submission as a closed set of states, each recording whether it ran in
 * test mode.
 */
package uk.co.norviria.pcitsabridge.model

import kotlin.time.Clock
import kotlin.time.Instant

sealed class SubmissionProgress(val isTestMode: Boolean) {
    data class UserWait(val testMode: Boolean) : SubmissionProgress(testMode)

    data class HmrcWait(val testMode: Boolean) : SubmissionProgress(testMode)

    data class Pending(val testMode: Boolean) : SubmissionProgress(testMode)

    /**
     * Success and Failure stamp the current time by default when no instant is supplied.
     */
    data class Success(val resultId: String, val testMode: Boolean, val instant: Instant = Clock.System.now()) :
        SubmissionProgress(testMode)

    data class Failure(val error: Throwable, val testMode: Boolean, val instant: Instant = Clock.System.now()) :
        SubmissionProgress(testMode)
}
