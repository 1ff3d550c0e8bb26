package uk.co.norviria.pcitsabridge.network

import SelbeVan.AgentSettings
import SelbeVan.ClientSettings
import io.ktor.client.statement.HttpResponse
import kotlinx.serialization.json.Json
import uk.co.norviria.pcitsabridge.data.AgentInvitationPayload

class HMRCService {

    companion object {
        private const val clientId = "YOUR_CLIENT_ID"
    }

    suspend fun getAgentInvitations(agent: AgentSettings, apiVersion: String = "2.0", testScenario: String? = null): Result<HttpResponse> {
        // The base URL must end with a slash, because "agents/" is appended straight after it.
        val url = getBaseUrl() + "agents/" + agent.asn + "/invitations"
        return getJson(url, apiVersion, testScenario)
    }

    suspend fun getAgentInvitationById(agent: AgentSettings, inviteId: String, apiVersion: String = "2.0", testScenario: String? = null): Result<HttpResponse> {
        val url = getBaseUrl() + "agents/" + agent.asn + "/invitations/" + inviteId
        return getJson(url, apiVersion, testScenario)
    }

    suspend fun deleteAgentInvitationById(agent: AgentSettings, inviteId: String, apiVersion: String = "2.0", testScenario: String? = null): Result<String> {
        val url = getBaseUrl() + "agents/" + agent.asn + "/invitations/" + inviteId
        return deleteData(url, apiVersion, testScenario)
    }

    suspend fun checkAgentRelationship(agent: AgentSettings, client: ClientSettings, service: String, apiVersion: String = "2.0", testScenario: String? = null): Result<PostResult> {
        // When the client has no signup detail for this service, a failure is returned and no
        // request is sent.
        val promptDetail = client.signup_detail_map[service] ?: return Result.failure(Exception("No signup detail found for service: $service"))

        // MTD-IT clients are identified by NINO, all other services by VRN
        val clientID = if (service == "MTD-IT") client.nino else client.vrn

        // A blank agent_type is turned into null, so an empty string is never sent as that field.
        val clientDetails = AgentInvitationPayload( services = listOf(service), client_type = promptDetail.client_type, client_id_type = promptDetail.client_id_type, client_id = clientID, known_fact = promptDetail.known_fact, agent_type = promptDetail.agent_type.ifBlank { null })

        val url = getBaseUrl() + "agents/" + agent.asn + "/relationships"
        val json = Json.encodeToString(clientDetails)
        return postJson(url, json, apiVersion, testScenario)
    }

    /**
     * The same payload shape as the relationship check is sent here, using PUT, to the
     * deauthorise-client path.
     */
    suspend fun deauthoriseAgentRelationship(agent: AgentSettings, clientInvitationDetails: AgentInvitationPayload, apiVersion: String = "2.0", testScenario: String? = null): Result<String> {
        val url = getBaseUrl() + "agents/" + agent.asn + "/deauthorise-client"
        val json = Json.encodeToString(clientInvitationDetails)
        return putJson(url, json, apiVersion, testScenario)
    }
}
