/*
 * Wraps a POST response's headers, body and URL, and exposes three header lookups.
 */
package uk.co.norviria.pcitsabridge.network

import io.ktor.http.Headers

data class PostResult(
    val headers: Headers,
    val bodyText: String,
    val url: String
) {
    /**
     * Each getter rereads its header on every access and returns fixed text instead of null when
     * the header is absent.
     */
    val correlationId: String
        get() = headers["X-CorrelationId"] ?: "No correlation id returned"

    val location: String
        get() = headers["Location"] ?: "No location returned"

    val receiptId: String
        get() = headers["Receipt-ID"] ?: "No receipt id returned"
}
