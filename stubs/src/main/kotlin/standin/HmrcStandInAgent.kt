// Stand-in for HMRC's MTD APIs, agents: invitations, relationships, deauthorise, test-support accept/reject.
// Part of HmrcStandIn; state is held in memory.
//
// Agent Authorisation API 2.0: an agent (a test agent's ARN) invites a test user for MTD-IT (NINO,
// known fact the postcode of the test user's address) or MTD-VAT (VRN, known fact the VAT
// registration date); the invitation is Pending until the client accepts or rejects it (Agent
// Authorisation Test Support API 1.0), the agent cancels it, or 21 days pass (Expired). An accepted
// invitation is the relationship, until the agent deauthorises the client (Deauthorised).
package standin

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class AgentStandIn(private val hmrc: HmrcStandIn) {
    /** An invitation as sent: its service and client, and its state as HMRC names it. */
    private class Invitation(
        val id: String, val arn: String, val service: String, val clientId: String, val agentType: String?,
        val created: Instant, var status: String = "Pending", var updated: Instant = created,
    ) {
        val expiresOn: Instant get() = created.plus(21, ChronoUnit.DAYS)
    }

    /** The invitations each agent (ARN) has sent, oldest first. */
    private val invitations = ConcurrentHashMap<String, MutableList<Invitation>>()

    /** The VAT registration date of every test user (as vatInformation and the created test user give it). */
    private val vatRegistrationDate = "2020-01-01"

    fun register(router: Router) = with(router) {
        route("GET", "/agents/{arn}/invitations") { call -> agentCall(call, "read:sent-invitations") { list(it) } }
        route("POST", "/agents/{arn}/invitations") { call -> agentCall(call, "write:sent-invitations") { invite(call, it) } }
        route("GET", "/agents/{arn}/invitations/{inviteId}") { call -> agentCall(call, "read:sent-invitations") { byId(call, it) } }
        route("DELETE", "/agents/{arn}/invitations/{inviteId}") { call -> agentCall(call, "write:cancel-invitations") { cancel(call, it) } }
        route("POST", "/agents/{arn}/relationships") { call -> agentCall(call, "read:check-relationship") { relationship(call, it) } }
        route("PUT", "/agents/{arn}/deauthorise-client") { call -> agentCall(call, "write:cancel-invitations") { deauthorise(call, it) } }
        route("PUT", "/agent-authorisation-test-support/invitations/{inviteId}") { call -> hmrc.protected(call) { respond(call, "Accepted") } }
        route("DELETE", "/agent-authorisation-test-support/invitations/{inviteId}") { call -> hmrc.protected(call) { respond(call, "Rejected") } }
    }

    /** Forgets everything held for the NINO (test support's vendor-state delete). */
    fun forget(nino: String) {
        val ids = setOfNotNull(nino, hmrc.testUser(nino)?.vrn)
        synchronized(this) { invitations.values.forEach { sent -> sent.removeAll { it.clientId in ids } } }
    }

    /** [HmrcStandIn.protected] with [scope], then the ARN of a known test agent (403 otherwise), one call at a time. */
    private fun agentCall(call: Call, scope: String, handler: (String) -> Reply): Reply = hmrc.protected(call, scope) {
        val arn = call.params.getValue("arn")
        if (!hmrc.testAgents.containsKey(arn)) error(403, "NO_PERMISSION_ON_AGENCY", "The user that is signed in cannot access this agency")
        else synchronized(this) { hmrc.answer { handler(arn) } }
    }


    /** The invitation's state now: a Pending one past its expiry date is Expired. */
    private fun Invitation.current(): Invitation = apply {
        if (status == "Pending" && Instant.now() > expiresOn) { status = "Expired"; updated = expiresOn }
    }

    private fun Invitation.toJson() = buildJsonObject {
        putJsonObject("_links") { putJsonObject("self") { put("href", "/agents/$arn/invitations/$id") } }
        put("service", buildJsonArray { add(JsonPrimitive(service)) })
        put("arn", arn)
        put("created", created.toString())
        if (status == "Pending") {
            put("expiresOn", expiresOn.toString())
            put("clientActionUrl", "https://www.tax.service.gov.uk/invitations/${if (service == "MTD-VAT") "business" else "personal"}/$id")
        } else put("updated", updated.toString())
        put("status", status)
        agentType?.let { put("agentType", it) }
    }

    /** The agent's invitations; 204 without a body when there are none. */
    private fun list(arn: String): Reply {
        val sent = invitations[arn].orEmpty().map { it.current() }
        return if (sent.isEmpty()) Reply(204) else json(200, JsonArray(sent.map { it.toJson() }))
    }

    private fun invitationOf(call: Call, arn: String): Invitation =
        invitations[arn].orEmpty().firstOrNull { it.id == call.params.getValue("inviteId") }?.current()
            ?: throw HmrcStandIn.BadRequest(error(404, "INVITATION_NOT_FOUND", "The invitation cannot be found"))

    private fun byId(call: Call, arn: String) = json(200, invitationOf(call, arn).toJson())

    /** The agent cancels a Pending invitation. */
    private fun cancel(call: Call, arn: String): Reply {
        val invitation = invitationOf(call, arn)
        if (invitation.status != "Pending") return error(403, "INVALID_INVITATION_STATUS", "The invitation cannot be cancelled as it is ${invitation.status}")
        invitation.status = "Cancelled"; invitation.updated = Instant.now()
        return Reply(204, headers = correlationId())
    }

    /** The client answers a Pending invitation (test support): [status] is Accepted or Rejected. */
    private fun respond(call: Call, status: String) = synchronized(this) {
        val invitation = invitations.values.flatten().firstOrNull { it.id == call.params.getValue("inviteId") }?.current()
        when {
            invitation == null -> error(404, "INVITATION_NOT_FOUND", "The invitation cannot be found")
            invitation.status != "Pending" -> error(403, "INVALID_INVITATION_STATUS", "The invitation is ${invitation.status}, not Pending")
            else -> {
                invitation.status = status; invitation.updated = Instant.now()
                Reply(204, headers = correlationId())
            }
        }
    }

    /** What an invitation, relationship check or deauthorisation names: service, client and agent type. */
    private class Request(val service: String, val clientId: String, val agentType: String?)

    /**
     * The request body as HMRC checks it: one supported service with its client type and id type,
     * a well-formed client id and known fact (400), a client HMRC holds for the service (403
     * CLIENT_REGISTRATION_NOT_FOUND) whose known fact matches (403 POSTCODE_DOES_NOT_MATCH /
     * VAT_REG_DATE_DOES_NOT_MATCH).
     */
    private fun request(call: Call): Request {
        fun refuse(status: Int, code: String, message: String): Nothing = throw HmrcStandIn.BadRequest(error(status, code, message))
        val body = runCatching { call.json() }.getOrElse { refuse(400, "INVALID_PAYLOAD", "The payload is invalid") }
        fun text(key: String) = runCatching { body[key]?.jsonPrimitive?.content }.getOrNull()
        val service = runCatching { body["service"]?.jsonArray?.map { it.jsonPrimitive.content } }.getOrNull()?.singleOrNull()
        val clientType = text("clientType")
        val clientId = text("clientId")?.replace(" ", "").orEmpty()
        val knownFact = text("knownFact").orEmpty()
        val agentType = text("agentType")
        when (service) {
            "MTD-IT" -> {
                if (clientType != "personal") refuse(400, "CLIENT_TYPE_NOT_SUPPORTED", "The client type is not supported for MTD-IT")
                if (text("clientIdType") != "ni") refuse(400, "CLIENT_ID_DOES_NOT_MATCH_SERVICE", "MTD-IT takes a NINO (clientIdType ni)")
                if (!hmrc.ninoFormat.matches(clientId.uppercase())) refuse(400, "CLIENT_ID_FORMAT_INVALID", "The NINO is invalid")
                if (!Regex("^[A-Z]{1,2}[0-9][0-9A-Z]? ?[0-9][A-Z]{2}$").matches(knownFact.trim().uppercase()))
                    refuse(400, "POSTCODE_FORMAT_INVALID", "The postcode is invalid")
                if (agentType != null && agentType !in setOf("main", "supporting")) refuse(400, "AGENT_TYPE_INVALID", "agentType must be main or supporting")
                val user = hmrc.testUser(clientId)?.takeIf { "mtd-income-tax" in it.services }
                    ?: refuse(403, "CLIENT_REGISTRATION_NOT_FOUND", "The details provided for this client do not match HMRC's records")
                if (user.postcode.replace(" ", "") != knownFact.replace(" ", "").uppercase())
                    refuse(403, "POSTCODE_DOES_NOT_MATCH", "The postcode provided does not match HMRC's record for the client")
            }
            "MTD-VAT" -> {
                if (clientType != "personal" && clientType != "business") refuse(400, "CLIENT_TYPE_NOT_SUPPORTED", "The client type is not supported for MTD-VAT")
                if (text("clientIdType") != "vrn") refuse(400, "CLIENT_ID_DOES_NOT_MATCH_SERVICE", "MTD-VAT takes a VRN (clientIdType vrn)")
                if (!Regex("^\\d{9}$").matches(clientId)) refuse(400, "CLIENT_ID_FORMAT_INVALID", "The VRN is invalid")
                if (hmrc.date(knownFact) == null) refuse(400, "VAT_REG_DATE_FORMAT_INVALID", "The VAT registration date is invalid")
                hmrc.testUsers.values.firstOrNull { it.vrn == clientId }
                    ?: refuse(403, "CLIENT_REGISTRATION_NOT_FOUND", "The details provided for this client do not match HMRC's records")
                if (knownFact != vatRegistrationDate)
                    refuse(403, "VAT_REG_DATE_DOES_NOT_MATCH", "The VAT registration date provided does not match HMRC's record for the client")
            }
            else -> refuse(400, "SERVICE_NOT_SUPPORTED", "The service requested is not supported")
        }
        return Request(service, clientId.uppercase(), agentType)
    }

    /** The agent's invitations for the request's service and client. */
    private fun sentFor(arn: String, request: Request) =
        invitations[arn].orEmpty().map { it.current() }.filter { it.service == request.service && it.clientId == request.clientId }

    /** A new Pending invitation: 204 with its Location; refused while one is Pending or the relationship stands. */
    private fun invite(call: Call, arn: String): Reply {
        val request = request(call)
        val sent = sentFor(arn, request)
        if (sent.any { it.status == "Pending" }) return error(403, "DUPLICATE_AUTHORISATION_REQUEST", "An authorisation request for this service has already been created and is awaiting the client's response")
        if (sent.any { it.status == "Accepted" }) return error(403, "ALREADY_AUTHORISED", "The client has already authorised the agent for this service")
        val id = hmrc.newId(8).uppercase().filter { it.isLetterOrDigit() }.take(13)
        invitations.computeIfAbsent(arn) { mutableListOf() } +=
            Invitation(id, arn, request.service, request.clientId, if (request.service == "MTD-IT") request.agentType ?: "main" else null, Instant.now())
        return Reply(204, headers = correlationId() + ("Location" to "/agents/$arn/invitations/$id"))
    }

    /** 204 when the client has accepted an invitation of the agent for the service (and it was not deauthorised since). */
    private fun relationship(call: Call, arn: String): Reply =
        if (sentFor(arn, request(call)).any { it.status == "Accepted" }) Reply(204)
        else error(404, "RELATIONSHIP_NOT_FOUND", "The relationship between the agent and client does not exist")

    /** Ends the relationship: the accepted invitation becomes Deauthorised. */
    private fun deauthorise(call: Call, arn: String): Reply {
        val accepted = sentFor(arn, request(call)).filter { it.status == "Accepted" }
        if (accepted.isEmpty()) return error(404, "RELATIONSHIP_NOT_FOUND", "The relationship between the agent and client does not exist")
        accepted.forEach { it.status = "Deauthorised"; it.updated = Instant.now() }
        return Reply(204, headers = correlationId())
    }
}
