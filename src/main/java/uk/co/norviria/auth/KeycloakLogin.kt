package uk.co.norviria.auth

/**
 * A signed-in user of the sign-in server: who it is, the tokens for the user API, and whether
 * the access token was found valid.
 */
data class KeycloakLogin(
    val email: String,
    val name: String,
    val token: Token?,
    val tokenValidationResult: TokenValidationResult
) {
    data class Token(val accessToken: String, val refreshToken: String?)

    data class TokenValidationResult(private val valid: Boolean, val error: String? = null) {
        fun isValid() = valid
    }
}
