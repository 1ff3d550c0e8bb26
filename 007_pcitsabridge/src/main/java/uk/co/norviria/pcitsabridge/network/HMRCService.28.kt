package uk.co.norviria.pcitsabridge.network

import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders

class HMRCService {
    companion object

    private fun HmrcScope.oauthScopeText(): CharSequence = this.oauthScopes

    private fun HeadersBuilder.setJsonAccept() {
        // Adds an Accept value and keeps any already set.
        append(HttpHeaders.Accept, "application/json")
    }

    // True when the recorded request time lies before the current time.
    private fun Long.isBeforeNow(): Boolean = this < System.currentTimeMillis()

    /**
     * Strict comparison, so a time equal to now is not before it.
     */
    private fun Long.isBefore(now: Long): Boolean = this < now
}
