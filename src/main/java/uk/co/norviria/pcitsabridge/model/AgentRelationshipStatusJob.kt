/*
 * Checks the agent's relationship for each service in a client's signup map and records true or
 * false per service. The whole map is published to the model once the loop ends. A successful
 * check on a detail not yet ACCEPTED saves the client with that detail marked ACCEPTED, but only
 * while an active account exists.
 */
package uk.co.norviria.pcitsabridge.model

import SelbeVan.AgentSettings
import SelbeVan.ClientSettings
import SelbeVan.SignupDetail

import uk.co.norviria.common.log.Log

class AgentRelationshipStatusJob(
    private val client: ClientSettings,
    private val model: AppModel,
    private val agent: AgentSettings
) {

    suspend operator fun invoke() {
        val authorisedServices = mutableMapOf<String, Boolean>()
        // Each ACCEPTED is saved on top of the ones before it, so a second service keeps the first's.
        var saved = client
        for ((service, detail) in client.signup_detail_map) {
            // Checks run one after another, in the map's iteration order.
            val result = model.hmrcService.checkAgentRelationship(agent, client, service)
            val e = result.exceptionOrNull()
            if (result.isSuccess) {
                val serviceType = buildString {
                    append(service)
                    if (detail.agent_type.isNotBlank()) {
                        append(" as ${detail.agent_type} agent")
                    }
                }
                Log.i("Agent is Authorised with ${client.name} for service $serviceType")
                authorisedServices[service] = true
                // if the signup detail is not ACCEPTED then set it to ACCEPTED since we
                // have relationship(!)
                if (detail.status != SignupDetail.SignupStatus.ACCEPTED) {
                    Log.i("Persisting ACCEPTED for ${client.name} for service $serviceType")
                    val activeAccount_ = model.activeAccountFlow.value
                    // With no active account, the ACCEPTED change is logged but not saved.
                    if (activeAccount_ != null) {
                        val updatedDetail = detail.copy(status = SignupDetail.SignupStatus.ACCEPTED)
                        // Built from saved rather than client. If MTD-IT and then MTD-VAT are both
                        // accepted, the second save still carries the first one's ACCEPTED status.
                        val updatedClient = saved.copy(signup_detail_map = saved.signup_detail_map + (service to updatedDetail)).also { saved = it }
                        model.settingsManager.saveClientSettings(activeAccount_.topLevelAccount, updatedClient)
                    }
                }
            }
            if (e != null) {
                Log.i { "Agent is not authorised for client ${client.name} for service $service : $e" }
                authorisedServices[service] = false
            }
        }
        // Replaces the whole map, so services outside the signup map are absent rather than false.
        model._authorisedServicesFlow.value = authorisedServices
    }

}
