package uk.co.norviria.pcitsabridge.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The token response returned by HMRC's OAuth authorization servers. This is a
 * representation of the JSON response format.
 *
 * @param accessToken allows access to other endpoints.
 *
 * @param expiresIn the lifetime of the access token.
 */
@Serializable
data class HmrcTokenResponse(
    @SerialName("access_token")
    val accessToken: String,

    @SerialName("refresh_token")
    val refreshToken: String? = null,

    @SerialName("expires_in")
    val expiresIn: Int,

    @SerialName("token_type")
    val tokenType: String
)
