// Stand-in for the maker's sign-in server (an OpenID Connect provider): the authorisation step
// redirects at once with a code, and the token step answers the code (checked against its PKCE
// challenge) or a refresh token with signed tokens that carry the user's name and email.
package standin

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * Unlike a real OpenID Connect provider, this stub never shows a sign-in page or checks who is
 * signing in, and it never validates the client. Codes and refresh tokens live only in in-memory
 * maps and can each be used once. Tokens are HS256-signed with a random key created per instance,
 * so userOf rejects any token issued before a restart.
 */
class SignInStandIn(private val baseUrl: () -> String) {
    data class SignedInUser(val email: String, val name: String)

    private class PendingCode(val user: SignedInUser, val challenge: String, val redirectUri: String, val clientId: String, val realm: String)

    private val random = SecureRandom()
    private val key = ByteArray(32).also { random.nextBytes(it) }
    private val codes = ConcurrentHashMap<String, PendingCode>()
    private val refreshTokens = ConcurrentHashMap<String, Pair<SignedInUser, String>>()

    /** Who signs in when the request names nobody (login_hint): set with -Dstandin.user.email / .name. */
    var defaultUser = SignedInUser(
        System.getProperty("standin.user.email", "test.user@example.com"),
        System.getProperty("standin.user.name", "Test User")
    )

    /** Lifetime of an access token in seconds. */
    var accessTokenSeconds = 300L

    val router = Router().apply {
        route("GET", "/realms/{realm}/protocol/openid-connect/auth") { authorize(it) }
        route("POST", "/realms/{realm}/protocol/openid-connect/token") { token(it) }
    }

    private fun newId(bytes: Int = 24) = ByteArray(bytes).also { random.nextBytes(it) }
        .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    private fun authorize(call: Call): Reply {
        val redirectUri = call.query["redirect_uri"] ?: return error(400, "invalid_request", "redirect_uri missing")
        val challenge = call.query["code_challenge"] ?: return error(400, "invalid_request", "code_challenge missing")
        if (call.query["code_challenge_method"] != "S256") return error(400, "invalid_request", "code_challenge_method must be S256")
        if (call.query["response_type"] != "code") return error(400, "unsupported_response_type", "response_type must be code")
        // The user is whoever login_hint names, if it contains @, with the part before the @ as
        // the name: "a.b@x" signs in a user named "a.b". Otherwise the user is defaultUser.
        // client_id is stored without any check.
        val user = call.query["login_hint"]?.takeIf { it.contains("@") }
            ?.let { SignedInUser(it, it.substringBefore("@")) } ?: defaultUser
        val code = newId()
        codes[code] = PendingCode(user, challenge, redirectUri, call.query["client_id"].orEmpty(), call.params.getValue("realm"))
        return codeRedirect(call, redirectUri, code)
    }

    private fun token(call: Call): Reply {
        val form = call.form()
        val realm = call.params.getValue("realm")
        return when (form["grant_type"]) {
            "authorization_code" -> {
                val pending = codes.remove(form["code"].orEmpty()) ?: return error(400, "invalid_grant", "Unknown or used code")
                val verifier = form["code_verifier"].orEmpty()
                val expected = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
                when {
                    expected != pending.challenge -> error(400, "invalid_grant", "PKCE verification failed")
                    form["redirect_uri"] != pending.redirectUri -> error(400, "invalid_grant", "redirect_uri differs")
                    pending.realm != realm -> error(400, "invalid_grant", "Code is for another realm")
                    else -> tokens(pending.user, realm, pending.clientId)
                }
            }
            "refresh_token" -> {
                val (user, tokenRealm) = refreshTokens.remove(form["refresh_token"].orEmpty())
                    ?: return error(400, "invalid_grant", "Unknown refresh token")
                if (tokenRealm != realm) error(400, "invalid_grant", "Token is for another realm")
                else tokens(user, realm, form["client_id"].orEmpty())
            }
            else -> error(400, "unsupported_grant_type", "grant_type ${form["grant_type"]}")
        }
    }

    private fun tokens(user: SignedInUser, realm: String, clientId: String): Reply {
        val now = System.currentTimeMillis() / 1000
        val issuer = "${baseUrl()}/realms/$realm"
        fun jwt(type: String, seconds: Long) = sign(buildJsonObject {
            put("iss", issuer); put("sub", user.email); put("typ", type); put("azp", clientId)
            put("iat", now); put("exp", now + seconds); put("jti", newId(9))
            put("email", user.email); put("name", user.name); put("preferred_username", user.email)
        }.toString())
        val refresh = newId()
        refreshTokens[refresh] = user to realm
        return json(200, buildJsonObject {
            put("access_token", jwt("Bearer", accessTokenSeconds))
            put("id_token", jwt("ID", accessTokenSeconds))
            put("refresh_token", refresh)
            put("token_type", "Bearer")
            put("expires_in", accessTokenSeconds)
        })
    }

    private fun sign(payload: String): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val unsigned = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." +
            encoder.encodeToString(payload.toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
        return unsigned + "." + encoder.encodeToString(mac.doFinal(unsigned.toByteArray()))
    }

    /** The user an unexpired access token of this server was issued to, or null. */
    fun userOf(accessToken: String): SignedInUser? {
        val parts = accessToken.split(".")
        if (parts.size != 3) return null
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
        val expected = Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal("${parts[0]}.${parts[1]}".toByteArray()))
        if (expected != parts[2]) return null
        val claims = Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))) as kotlinx.serialization.json.JsonObject
        if (claims.getValue("exp").jsonPrimitive.long < System.currentTimeMillis() / 1000) return null
        return SignedInUser(claims.getValue("email").jsonPrimitive.content, claims.getValue("name").jsonPrimitive.content)
    }
}
