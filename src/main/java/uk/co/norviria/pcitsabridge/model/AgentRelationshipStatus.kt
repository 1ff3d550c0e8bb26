/*
 * Checks each service in the client's signup details for an agent relationship and publishes a
 * service-to-true/false map through the authorised-services flow.
 */
package uk.co.norviria.pcitsabridge.model

import SelbeVan.AgentSettings
import SelbeVan.ClientSettings
import uk.co.norviria.common.log.Log

internal suspend fun AppModel.agentGetRelationshipStatus(client: ClientSettings, agent: AgentSettings) {
    val authorisedServices: MutableMap<String, Boolean> = mutableMapOf()

    client.signup_detail_map.forEach { (service, detail) ->
        val result = hmrcService.checkAgentRelationship(agent, client, service)
        result.onSuccess {
            val serviceType = buildString {
                append(service)
                // With a blank agent type, the log shows only the bare service name.
                if (detail.agent_type.isNotBlank()) {
                    append(" as ${detail.agent_type} agent")
                }
            }
            Log.i("Agent is Authorised with ${client.name} for service $serviceType")
            authorisedServices[service] = true
        }
        result.onFailure { e ->
            Log.i("Agent is not authorised for client ${client.name} for service $service : $e")
            authorisedServices[service] = false
        }
    }
    // This is set once, after every service is checked, so this call publishes the complete map
    // rather than per-service updates.
    _authorisedServicesFlow.value = authorisedServices
}
