// Stand-in for the maker's user API: users kept by email (login counts and times updated at
// each login), the app's HMRC client secrets (encrypted as the app encrypts them) and the
// service status it holds. Every call needs a sign-in token from the sign-in stand-in. Licence
// fields are never granted here: a user keeps whatever licence the server already holds (none).
package standin

import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import uk.co.norviria.AppLoginConfig
import uk.co.norviria.ServiceStatus
import uk.co.norviria.User

class UserApiStandIn(private val signIn: SignInStandIn) {
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }
    private val users = ConcurrentHashMap<String, User>()

    /** Encrypts the client secrets for `config`; set to the app's own Encryptor. */
    var encrypt: (String) -> String = { it }

    /** The HMRC client secrets handed out in `config` (live, sandbox). */
    var clientSecrets: Pair<String, String> = "" to ""

    /** The downtime notice and information bulletins served by `service_status`. */
    @Volatile var serviceStatus = ServiceStatus()

    val router = Router().apply {
        route("GET", "/byEmail/{email}") { call -> signedIn(call) { users[call.params.getValue("email")]?.let { Reply(200, json.encodeToString(it)) } ?: error(404, "NOT_FOUND", "No such user") } }
        route("POST", "/login") { call -> signedIn(call) { login(json.decodeFromString<User>(call.body)) } }
        route("POST", "/updateUser") { call -> signedIn(call) { update(json.decodeFromString<User>(call.body)) } }
        route("GET", "/users") { call -> signedIn(call) { Reply(200, json.encodeToString(users.values.toList())) } }
        route("DELETE", "/users/{email}") { call -> signedIn(call) { if (users.remove(call.params.getValue("email")) != null) Reply(204) else error(404, "NOT_FOUND", "No such user") } }
        route("GET", "/config") { call -> signedIn(call) { Reply(200, json.encodeToString(AppLoginConfig(encrypt(clientSecrets.first), encrypt(clientSecrets.second)))) } }
        route("GET", "/service_status") { call -> signedIn(call) { Reply(200, json.encodeToString(serviceStatus)) } }
        route("PUT", "/service_status") { call -> serviceStatus = json.decodeFromString(call.body); Reply(204) }
    }

    private fun signedIn(call: Call, handler: () -> Reply): Reply {
        val token = call.header("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        val user = signIn.userOf(token) ?: return error(401, "UNAUTHORIZED", "Sign-in token missing, invalid or expired")
        val email = call.params["email"]
        return if (email != null && email != user.email) error(403, "FORBIDDEN", "Token is for another user") else handler()
    }

    /** The stored user, or null. */
    fun user(email: String): User? = users[email]

    private fun login(sent: User): Reply {
        val now = System.currentTimeMillis() / 1000
        users.compute(sent.email) { _, old ->
            (old ?: sent.copy(creationTime = now, loginCount = 0, paidLicenceExpiry = 0, freeLicenceExpiry = 0, paidLicenceType = "", freeLicenceType = ""))
                .let { it.copy(loginCount = it.loginCount + 1, lastLoginTime = now) }
        }
        return Reply(204)
    }

    private fun update(sent: User): Reply {
        val old = users[sent.email] ?: User(sent.email, creationTime = System.currentTimeMillis() / 1000)
        users[sent.email] = sent.copy(
            loginCount = old.loginCount, creationTime = old.creationTime, lastLoginTime = old.lastLoginTime,
            paidLicenceExpiry = old.paidLicenceExpiry, paidLicenceType = old.paidLicenceType,
            freeLicenceExpiry = old.freeLicenceExpiry, freeLicenceType = old.freeLicenceType
        )
        return Reply(204)
    }
}
