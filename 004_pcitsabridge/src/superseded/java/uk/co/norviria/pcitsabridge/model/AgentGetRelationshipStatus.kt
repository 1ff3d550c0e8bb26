/*
 * Checks, one service at a time, whether the agent has a relationship with the client for each
 * entry in the client's signup detail map. Each check builds an invitation payload, awaits
 * hmrcService.checkAgentRelationship and adds an Authorised or Not authorised line. The list is
 * published to _authorisedServicesFlow only after every check has finished, so observers get it in
 * one update.
 */
package uk.co.norviria.pcitsabridge.model

import SelbeVan.AgentSettings
import SelbeVan.ClientSettings

import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.AgentInvitationPayload

internal suspend fun AppModel.agentGetRelationshipStatus(client: ClientSettings, agent: AgentSettings) {
    val authorisedServices = mutableListOf<String>()

    client.signup_detail_map.forEach { (key, detail) ->
        val clientId: String = when (key) {
            "MTD-IT" -> client.nino
            else -> client.vrn
        }

        // A blank agent_type is sent as null rather than as an empty string.
        val clientDetails = AgentInvitationPayload(
            serviceIds = listOf(key),
            clientType = detail.client_type,
            clientIdType = detail.client_id_type,
            clientId = clientId,
            knownFact = detail.known_fact,
            agentType = detail.agent_type.ifBlank { null }
        )

        // For example, key MTD-IT with agent_type supporting gives "MTD-IT as supporting agent"; a
        // blank agent_type leaves just the key.
        val srv: String = buildString {
            append(key)
            if (detail.agent_type.isNotBlank()) {
                append(" as ${detail.agent_type} agent")
            }
        }

        val result = hmrcService.checkAgentRelationship(agent, clientDetails)

        result.onSuccess {
            Log.i("Agent is Authorised with ${client.name} for service $srv")
            authorisedServices.add("Authorised for $srv")
        }

        result.onFailure {
            Log.i { "Agent is not authorised for client ${client.name} for service $key : $it" }
            authorisedServices.add("Not authorised for $srv")
        }
    }

    _authorisedServicesFlow.value = authorisedServices
}
