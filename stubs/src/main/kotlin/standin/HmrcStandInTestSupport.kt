// Stand-in for HMRC's MTD APIs, sandbox test support: vendor-state delete, ITSA status amend, fraud-prevention header validation.
// Part of HmrcStandIn; state is held in memory.
package standin

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put

class TestSupportStandIn(private val hmrc: HmrcStandIn) {
    /** A request the HMRC stand-in received: its API (null outside the validated ones), method, path and headers (names in lower case). */
    class Received(val api: String?, val method: String, val path: String, val at: Instant, val headers: Map<String, String>)

    /** The requests of the last 24 hours, oldest first. */
    val received = ConcurrentLinkedDeque<Received>()

    /** The APIs whose fraud-prevention headers HMRC validates, by the start of their paths. */
    private val apis = listOf(
        "/individuals/business/details/" to "business-details-mtd",
        "/individuals/self-assessment/adjustable-summary/" to "business-source-adjustable-summary-mtd",
        "/individuals/calculations/" to "individual-calculations-mtd",
        "/individuals/losses/" to "individual-losses-mtd",
        "/obligations/details/" to "obligations-mtd",
        "/individuals/business/property/" to "property-business-mtd",
        "/individuals/business/self-employment/" to "self-employment-business-mtd",
        "/organisations/vat/" to "vat-mtd",
        "/individuals/person/itsa-status/" to "self-assessment-individual-details-mtd",
    )

    /** The headers required of a desktop app connecting directly (Gov-Client-Multi-Factor only where the user signed in with it). */
    private val required = listOf(
        "Gov-Client-Connection-Method", "Gov-Client-Device-ID", "Gov-Client-Local-IPs", "Gov-Client-Local-IPs-Timestamp",
        "Gov-Client-MAC-Addresses", "Gov-Client-Screens", "Gov-Client-Timezone", "Gov-Client-User-Agent", "Gov-Client-User-IDs",
        "Gov-Client-Window-Size", "Gov-Vendor-License-IDs", "Gov-Vendor-Product-Name", "Gov-Vendor-Version",
    )

    private val statuses = setOf("No Status", "MTD Mandated", "MTD Voluntary", "Annual", "Non Digital", "Dormant", "MTD Exempt")
    private val statusReasons = setOf(
        "Sign up - return available", "Sign up - no return available", "ITSA final declaration", "ITSA Q4 declaration",
        "CESA SA return", "Complex", "Ceased income source", "Reinstated income source", "Rollover",
        "Income Source Latency Changes", "MTD ITSA Opt-Out", "MTD ITSA Opt-In", "Digitally Exempt",
    )

    fun register(router: Router) = with(router) {
        route("DELETE", "/individuals/self-assessment-test-support/vendor-state") { call -> hmrc.checked(call, "write:self-assessment") { deleteVendorState(call) } }
        route("POST", "/individuals/self-assessment-test-support/itsa-status/{nino}/{taxYear}") { call -> hmrc.checked(call, "write:self-assessment") { amendItsaStatus(call) } }
        route("GET", "/test/fraud-prevention-headers/{api}/validation-feedback") { call -> hmrc.protected(call) { feedback(call) } }
    }

    /** Forgets everything held for the NINO (test support's vendor-state delete); test support holds nothing per NINO. */
    fun forget(nino: String) {
    }

    /** Keeps a request the HMRC stand-in received ([path] without the /hmrc prefix), and drops those older than 24 hours. */
    fun record(method: String, path: String, headers: Map<String, String>) {
        val now = Instant.now()
        received += Received(apis.firstOrNull { path.startsWith(it.first) }?.second, method, path, now, headers)
        while (received.peekFirst()?.at?.isBefore(now.minus(24, ChronoUnit.HOURS)) == true) received.pollFirst()
    }


    /** Deletes the test data of the NINO in the query (of every test user without one): businesses, submissions, calculations, adjustments, ITSA statuses; 204. */
    private fun deleteVendorState(call: Call): Reply {
        val nino = call.query["nino"]?.uppercase()
        if (nino != null && !hmrc.ninoFormat.matches(nino)) return hmrc.invalid("FORMAT_NINO", "The provided NINO is invalid")
        (nino?.let { listOf(it) } ?: hmrc.testUsers.keys.toList()).forEach { held ->
            listOf(hmrc.businesses, hmrc.cumulativeSubmissions, hmrc.calculations, hmrc.taxLiabilityAdjustments, hmrc.itsaStatuses).forEach { it.remove(held) }
            listOf(hmrc.business::forget, hmrc.endOfYear::forget, hmrc.individual::forget, hmrc.agents::forget).forEach { it(held) }
        }
        return Reply(204, headers = correlationId())
    }

    /** Sets the NINO's ITSA status details for the tax year, as the ITSA status GET then shows them; 204. */
    private fun amendItsaStatus(call: Call): Reply {
        val empty = hmrc.invalid("RULE_INCORRECT_OR_EMPTY_BODY_SUBMITTED", "An empty or non-matching body was submitted")
        val details = runCatching { call.json()["itsaStatusDetails"] as? JsonArray }.getOrNull()?.takeIf { it.isNotEmpty() } ?: return empty
        details.forEachIndexed { i, element ->
            val detail = element as? JsonObject ?: return empty
            fun text(key: String) = (detail[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
            if (text("submittedOn")?.let { runCatching { Instant.parse(it) }.isSuccess } != true)
                return hmrc.invalid("FORMAT_SUBMITTED_ON", "/itsaStatusDetails/$i/submittedOn is not a timestamp")
            if (text("status") !in statuses) return hmrc.invalid("FORMAT_STATUS", "/itsaStatusDetails/$i/status is invalid")
            if (detail["statusReason"].let { it != null && it != JsonNull } && text("statusReason") !in statusReasons)
                return hmrc.invalid("FORMAT_STATUS_REASON", "/itsaStatusDetails/$i/statusReason is invalid")
            detail["businessIncome2YearsPrior"]?.takeUnless { it == JsonNull }?.let { income ->
                if (((income as? JsonPrimitive)?.doubleOrNull ?: -1.0) !in 0.0..99999999999.99)
                    return hmrc.invalid("FORMAT_BUSINESS_INCOME_2_YEARS_PRIOR", "/itsaStatusDetails/$i/businessIncome2YearsPrior is invalid")
            }
        }
        hmrc.itsaStatuses.computeIfAbsent(call.params.getValue("nino")) { ConcurrentHashMap() }[call.params.getValue("taxYear")] =
            details.map { it as JsonObject }
        return Reply(204, headers = correlationId())
    }

    /**
     * The validation of the fraud-prevention headers in the latest ten requests to the API in the
     * last 24 hours: per request, the required headers that were missing or empty. 404 for an
     * unknown API or one that received no request.
     */
    private fun feedback(call: Call): Reply {
        val api = call.params.getValue("api")
        if (apis.none { it.second == api }) return hmrc.notFound()
        val requests = received.filter { it.api == api }.takeLast(10).reversed()
        if (requests.isEmpty()) return error(404, "NO_DATA_FOUND", "No requests to $api in the last 24 hours")
        return json(200, buildJsonObject {
            put("api", api)
            put("connectionMethod", requests.first().headers["gov-client-connection-method"].orEmpty())
            put("requests", buildJsonArray {
                requests.forEach { request ->
                    val faults = required.mapNotNull { name ->
                        when (request.headers[name.lowercase()]?.isNotBlank()) { null -> name to "MISSING_HEADER"; false -> name to "EMPTY_HEADER"; true -> null }
                    }
                    addJsonObject {
                        put("method", request.method); put("path", request.path); put("requestTimestamp", request.at.toString())
                        put("code", if (faults.isEmpty()) "VALID_HEADERS" else "INVALID_HEADERS")
                        put("headers", buildJsonArray {
                            faults.forEach { (name, code) ->
                                addJsonObject {
                                    put("header", name.lowercase()); put("code", code)
                                    put("message", if (code == "MISSING_HEADER") "Header required" else "Header value is empty")
                                }
                            }
                        })
                    }
                }
            })
        })
    }
}
