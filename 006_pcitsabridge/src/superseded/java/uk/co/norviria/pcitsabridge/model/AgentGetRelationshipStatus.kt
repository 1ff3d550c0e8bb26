/*
 * For each service in the client's signup map, asks hmrcService whether the agent holds that
 * relationship and records true or false per service. It then publishes the whole result map to
 * the authorised-services flow. Confirmed services not yet marked ACCEPTED are saved as ACCEPTED
 * under the active account.
 */
package uk.co.norviria.pcitsabridge.model

import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.AgentSettings
import uk.co.norviria.pcitsabridge.data.ClientSettings
import uk.co.norviria.pcitsabridge.data.SignupDetail

suspend fun AppModel.agentGetRelationshipStatus(client: ClientSettings, agent: AgentSettings) {
    val authorisedServices = mutableMapOf<String, Boolean>()
    // Starts from the stored map and gains each accepted entry in turn, so every save writes all
    // acceptances found so far, not just the latest.
    var updatedDetailMap = client.signupDetailMap
    client.signupDetailMap.forEach { (service, detail)->
        hmrcService.checkAgentRelationship(agent, client, service)
            .onSuccess {
                val serviceType = service + if (detail.agentType.isNotBlank()) " as ${detail.agentType} agent" else ""
                Log.i("Agent is Authorised with ${client.name} for service $serviceType")
                authorisedServices[service] = true
                if (detail.status != SignupDetail.SignupStatus.ACCEPTED) {
                    Log.i("Persisting ACCEPTED for ${client.name} for service $serviceType")
                    // With no active account the status is logged but not saved, though the
                    // service still counts as authorised.
                    activeAccountFlow.value?.let { activeAccount ->
                        val newDetail = detail.copy(status = SignupDetail.SignupStatus.ACCEPTED)
                        updatedDetailMap = updatedDetailMap + (service to newDetail)
                        settingsManager.saveClientSettings(
                            activeAccount.topLevelAccount,
                            client.copy(signupDetailMap = updatedDetailMap)
                        )
                    }
                }

            }
            .onFailure {
                Log.i { "Agent is not authorised for client ${client.name} for service $service : $it" }
                authorisedServices[service] = false
            }
    }
    // Set once, after every service has been checked, replacing the previous value rather than
    // merging with it; an empty signup map publishes an empty map.
    _authorisedServicesFlow.value = authorisedServices
}
