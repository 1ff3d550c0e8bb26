package uk.co.norviria.pcitsabridge.data

import kotlinx.serialization.Serializable

/**
 * Decoding fails if any field without a default is missing; an absent messages list decodes as
 * null, not as empty.
 */
@Serializable
data class HMRCAssist (
    val reportId: String,           // Report identifier
    val nino: String,               // National Insurance Number
    val taxYear: String,            // Tax year
    val calculationId: String,       // Calculation identifier
    val correlationId: String,      // Correlation identifier
    val messages: List<HMRCAssist.Message>? = null, // Messages
) {

    /**
     * Only title and body are required; the other fields may be omitted.
     */
    @Serializable
    data class Message(
        val title: String, // Title
        val body: String, // Body
        val action: String? = null, // Action
        val links: List<HMRCAssist.Message.Link>? = null, // Links
        val path: String? = null // Path
    ) {
        @Serializable
        data class Link(
            val title: String, // Title
            val url: String // URL
        )
    }
}
