// Stand-in for HMRC's MTD APIs (sandbox): OAuth 2.0 (authorisation redirects at once with a
// code; tokens for authorization_code, refresh_token and client_credentials), protected
// endpoints that answer 401 without a valid bearer token, and test users and agents with
// generated ids. Everything is held in memory.
package standin

import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class HmrcStandIn {
    private class Grant(val scopes: Set<String>, val expiresAt: Long, val appOnly: Boolean)
    private class PendingCode(val scopes: Set<String>, val redirectUri: String)

    private val random = SecureRandom()
    private val codes = ConcurrentHashMap<String, PendingCode>()
    private val accessTokens = ConcurrentHashMap<String, Grant>()
    private val refreshTokens = ConcurrentHashMap<String, Set<String>>()

    /** The client secret the app must present; the user API hands it out (encrypted) in `config`. */
    val clientSecret: String = newId(16)

    /** Lifetime of an access token in seconds (HMRC: 4 hours). */
    var accessTokenSeconds = 14400L

    /** Test individuals by NINO, and test agents by ARN, as created. */
    val testUsers = ConcurrentHashMap<String, TestIndividual>()
    val testAgents = ConcurrentHashMap<String, String>()

    data class TestIndividual(val userId: String, val nino: String, val vrn: String?, val services: List<String>, val created: String)

    /** ITSA status details stored per NINO and tax year (amended through test support). */
    val itsaStatuses = ConcurrentHashMap<String, MutableMap<String, List<JsonObject>>>()

    val router = Router().apply {
        route("GET", "/oauth/authorize") { authorize(it) }
        route("POST", "/oauth/token") { token(it) }
        route("POST", "/create-test-user/individuals") { call -> protected(call) { createIndividual(call) } }
        route("POST", "/create-test-user/agents") { call -> protected(call) { createAgent(call) } }
        route("GET", "/individuals/person/itsa-status/{nino}/{taxYear}") { call -> protected(call, "read:self-assessment") { itsaStatus(call) } }
        route("GET", "/organisations/vat/{vrn}/information") { call -> protected(call, "read:vat") { vatInformation(call) } }
        route("GET", "/agents/{arn}/invitations") { call -> protected(call, "read:sent-invitations") { invitations(call) } }
    }

    private fun newId(bytes: Int = 20) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    private fun digits(count: Int) = (1..count).joinToString("") { random.nextInt(10).toString() }

    private fun authorize(call: Call): Reply {
        val redirectUri = call.query["redirect_uri"] ?: return error(400, "invalid_request", "redirect_uri missing")
        if (call.query["response_type"] != "code") return error(400, "unsupported_response_type", "response_type must be code")
        if (call.query["client_id"].isNullOrBlank()) return error(400, "invalid_request", "client_id missing")
        val code = newId()
        codes[code] = PendingCode(call.query["scope"].orEmpty().split(" ").filter { it.isNotBlank() }.toSet(), redirectUri)
        val separator = if (redirectUri.contains("?")) "&" else "?"
        return Reply(302, headers = mapOf("Location" to "$redirectUri${separator}code=$code"))
    }

    private fun token(call: Call): Reply {
        val form = call.form()
        if (form["client_secret"] != clientSecret) return error(401, "invalid_client", "Unknown client or secret")
        return when (form["grant_type"]) {
            "authorization_code" -> {
                val pending = codes.remove(form["code"].orEmpty()) ?: return error(400, "invalid_grant", "Unknown or used code")
                if (pending.redirectUri != form["redirect_uri"]) return error(400, "invalid_grant", "redirect_uri differs")
                tokens(pending.scopes, withRefresh = true)
            }
            "refresh_token" -> {
                val scopes = refreshTokens.remove(form["refresh_token"].orEmpty()) ?: return error(400, "invalid_grant", "Unknown refresh token")
                tokens(scopes, withRefresh = true)
            }
            "client_credentials" -> tokens(emptySet(), withRefresh = false)
            else -> error(400, "unsupported_grant_type", "grant_type ${form["grant_type"]}")
        }
    }

    private fun tokens(scopes: Set<String>, withRefresh: Boolean): Reply {
        val access = newId()
        accessTokens[access] = Grant(scopes, System.currentTimeMillis() / 1000 + accessTokenSeconds, appOnly = !withRefresh)
        val refresh = if (withRefresh) newId().also { refreshTokens[it] = scopes } else null
        return json(200, buildJsonObject {
            put("access_token", access)
            refresh?.let { put("refresh_token", it) }
            put("expires_in", accessTokenSeconds)
            put("scope", scopes.joinToString(" "))
            put("token_type", "bearer")
        })
    }

    /** Answers 401 without a valid, unexpired bearer token and 403 without [scope] (user tokens only). */
    fun protected(call: Call, scope: String? = null, handler: () -> Reply): Reply {
        val header = call.header("Authorization") ?: return error(401, "MISSING_CREDENTIALS", "Authentication information is not provided")
        val grant = accessTokens[header.removePrefix("Bearer ").trim()]
            ?: return error(401, "INVALID_CREDENTIALS", "Invalid Authentication information provided")
        if (grant.expiresAt < System.currentTimeMillis() / 1000) return error(401, "INVALID_CREDENTIALS", "Access token expired")
        if (scope != null && (grant.appOnly || scope !in grant.scopes)) return error(403, "INVALID_SCOPE", "Token lacks scope $scope")
        return handler()
    }

    private fun newNino(): String {
        val first = "ABCEGHJKLMNPRSTWXYZ"
        val second = "ABCEGHJKLMNPRSTWXYZ"
        while (true) {
            val prefix = "${first[random.nextInt(first.length)]}${second[random.nextInt(second.length)]}"
            if (prefix in setOf("BG", "GB", "NK", "KN", "TN", "NT", "ZZ")) continue
            val nino = prefix + digits(6) + "ABCD"[random.nextInt(4)]
            if (!testUsers.containsKey(nino)) return nino
        }
    }

    /** A VRN whose last two digits are the mod-97 check value of the first seven. */
    private fun newVrn(): String {
        val first = digits(7)
        var remainder = first.mapIndexed { i, c -> c.digitToInt() * (8 - i) }.sum()
        while (remainder > 0) remainder -= 97
        return first + "%02d".format(-remainder)
    }

    private fun createIndividual(call: Call): Reply {
        val services = call.json()["serviceNames"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList()
        val known = setOf("national-insurance", "self-assessment", "mtd-income-tax", "customs-services", "goods-vehicle-movements", "mtd-vat", "common-transit-convention-traders", "common-transit-convention-traders-legacy")
        services.firstOrNull { it !in known }?.let { return error(400, "SERVICE_NAMES_INVALID", "Unknown service name $it") }
        val userId = digits(12)
        val nino = if (services.isEmpty() || "mtd-income-tax" in services || "national-insurance" in services) newNino() else null
        val vrn = if ("mtd-vat" in services) newVrn() else null
        if (nino != null) testUsers[nino] = TestIndividual(userId, nino, vrn, services, java.time.Instant.now().toString())
        val first = listOf("Ida", "Tom", "Mia", "Sam")[random.nextInt(4)]
        val last = listOf("Walker", "Hughes", "Patel", "Reid")[random.nextInt(4)]
        return json(201, buildJsonObject {
            put("userId", userId)
            put("password", newId(6))
            put("userFullName", "$first $last")
            put("emailAddress", "${first.lowercase()}.${last.lowercase()}@example.com")
            putJsonObject("individualDetails") {
                put("firstName", first); put("lastName", last); put("dateOfBirth", "1980-0${1 + random.nextInt(9)}-1${random.nextInt(10)}")
                putJsonObject("address") { put("line1", "${1 + random.nextInt(99)} High Street"); put("line2", "Telford"); put("postcode", "TF3 4ER") }
            }
            nino?.let { put("nino", it); put("mtdItId", "XAIT" + digits(11)) }
            vrn?.let { put("vrn", it); put("vatRegistrationDate", "2020-01-01") }
            put("groupIdentifier", digits(12))
        })
    }

    private fun createAgent(call: Call): Reply {
        val services = call.json()["serviceNames"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList()
        if (services.any { it != "agent-services" }) return error(400, "SERVICE_NAMES_INVALID", "Agents take only agent-services")
        val userId = digits(12)
        val arn = "${"ABCDEFGHIJKLMNOPQRSTUVWXYZ"[random.nextInt(26)]}ARN${digits(7)}"
        testAgents[arn] = userId
        return json(201, buildJsonObject {
            put("userId", userId)
            put("password", newId(6))
            put("userFullName", "Agent ${digits(3)}")
            put("emailAddress", "agent.$userId@example.com")
            put("agentServicesAccountNumber", arn)
            put("groupIdentifier", digits(12))
        })
    }

    private fun testUser(nino: String): TestIndividual? = testUsers[nino.uppercase()]

    /**
     * A test user's ITSA status for the tax year (and later years with futureYears=true): the
     * stored status, else "MTD Voluntary" for a user signed up to mtd-income-tax, else "No Status".
     */
    private fun itsaStatus(call: Call): Reply {
        val user = testUser(call.params.getValue("nino")) ?: return error(404, "MATCHING_RESOURCE_NOT_FOUND", "No ITSA status for this NINO")
        val first = call.params.getValue("taxYear")
        val startYear = first.take(4).toIntOrNull() ?: return error(400, "FORMAT_TAX_YEAR", "The provided tax year is invalid")
        val lastYear = if (call.query["futureYears"] == "true") maxOf(startYear, java.time.LocalDate.now().year) else startYear
        val stored = itsaStatuses[user.nino].orEmpty()
        return json(200, buildJsonObject {
            put("itsaStatuses", buildJsonArray {
                for (year in startYear..lastYear) {
                    val taxYear = "%d-%02d".format(year, (year + 1) % 100)
                    addJsonObject {
                        put("taxYear", taxYear)
                        put("itsaStatusDetails", stored[taxYear]?.let { JsonArray(it) } ?: buildJsonArray {
                            addJsonObject {
                                put("submittedOn", user.created)
                                put("status", if ("mtd-income-tax" in user.services) "MTD Voluntary" else "No Status")
                                put("statusReason", "Sign up - return available")
                            }
                        })
                    }
                }
            })
        })
    }

    /** The VAT customer information of a test user's VRN. */
    private fun vatInformation(call: Call): Reply {
        val vrn = call.params.getValue("vrn")
        testUsers.values.firstOrNull { it.vrn == vrn } ?: return error(404, "NOT_FOUND", "The remote endpoint has indicated that no data can be found")
        return json(200, buildJsonObject {
            putJsonObject("customerDetails") { put("effectiveRegistrationDate", "2020-01-01") }
        })
    }

    /** The invitations an agent has sent (agent authorisation API). */
    private fun invitations(call: Call): Reply {
        if (!testAgents.containsKey(call.params.getValue("arn"))) return error(403, "NO_PERMISSION_ON_AGENCY", "Not this agent's invitations")
        return Reply(204)
    }
}
