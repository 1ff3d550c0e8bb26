package uk.co.norviria.pcitsabridge.model

import SelbeVan.AgentSettings
import SelbeVan.ClientSettings

import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.SourceDataModel
import uk.co.norviria.pcitsabridge.network.HMRCService

class AppModel {
    private val sourceDataModel = SourceDataModel()
    private val appModelScope: CoroutineScope = CoroutineScope(Dispatchers.Default)
    private val availableClientsFlow = sourceDataModel.availableClientsFlow
    private val activeAccountFlow = sourceDataModel.activeAccountFlow
    private val hmrcService = HMRCService()

    fun agentGetRelationshipStatus(
        agent: AgentSettings,
        client: ClientSettings
    ) {
        // Runs asynchronously and returns at once. Results reach callers only through
        // relationshipStatusUpdate.
        appModelScope.launch {
            relationshipStatusUpdate(
                client,
                this@AppModel,
                agent
            )
        }
    }

    fun agentDeauthorisesClient(service: String, agent: AgentSettings, clientId: String) {
        // Without an active account, a client whose NINO or VRN matches, or a sign-up entry for
        // this service, nothing is launched and no warning is posted.
        val activeAccount = activeAccountFlow.value ?: return
        // MTD-IT clients are identified by NINO, other services by VRN
        val clientSettings =
            availableClientsFlow.value?.find { client -> clientId == (if (service == "MTD-IT") client.nino else client.vrn) }
                ?: return
        val clientSignUpDetail = clientSettings.signup_detail_map[service] ?: return

        appModelScope.launch {
            deauthoriseClientUpdate(
                service,
                clientSignUpDetail,
                clientId,
                this@AppModel,
                agent,
                clientSettings,
                activeAccount
            )
        }
    }

    fun actionTestModeInviteResponse(inviteId: String, accepted: Boolean) {
        // The client may be null when no sign-up detail carries this invitation id. The response
        // is still sent and the logs show a null name.
        val client =
            availableClientsFlow.value?.find { client -> client.signup_detail_map.values.any { it.invitation_request_id == inviteId } }
        Log.i { "Action Test mode invite response for client ${client?.name} : $inviteId : $accepted" }
        appModelScope.launch {
            hmrcService.actionTestModeInviteResponse(inviteId, accepted)
                .onSuccess {
                    Log.i { "Success doing Test mode invite response for client ${client?.name} : $inviteId : $accepted" }
                    getAgentInvitations()
                }
                .onFailure {
                    postWarningMessage(
                        "Failed to action invite response for '${client?.name}' : $inviteId : $accepted : $it"
                    )
                }
        }
    }

    fun getFraudPreventionHeaderResults() {
        appModelScope.launch {
            val collection = mutableListOf<String>()
            val listOfApis = listOf(
                "business-details-mtd",
                "business-source-adjustable-summary-mtd",
                "individual-calculations-mtd",
                "individual-losses-mtd",
                "obligations-mtd",
                "property-business-mtd",
                "self-employment-business-mtd",
                "vat-mtd",
                "self-assessment-individual-details-mtd"
            )
            // APIs are queried one after another. A failure only posts a warning and the loop
            // moves on, so the collection holds successful bodies alone and may be empty.
            for (api in listOfApis) {
                hmrcService.getFraudPreventionHeaderResults(api)
                    .onSuccess {

                        val foo = it.bodyAsText()
                        Log.i { "Success got fp result $foo" }
                        collection.add(foo)
                    }
                    .onFailure {
                        postWarningMessage(
                            "Failed to get fraud prevention header results : $it"
                        )
                    }
            }
            val joined = collection.joinToString("\n")
            // Only the combined length is logged here. Each body was already logged on success.
            Log.i {
                "All fraud prevention results:\n${joined.length}"
            }
        }

    }

    private val _dataSourceErrorFlow = MutableStateFlow<SourceDataError?>(null)

    class SourceDataError(exception: SourceDataException)

    fun clearDataError() {
        _dataSourceErrorFlow.value = null
    }

    fun checkForAnyData(
        onSelectDataSource: () -> Unit
    ): Boolean {
        // The return inside onFailure leaves checkForAnyData itself, so the data source picker is
        // requested first and false follows. Any success gives true.
        sourceDataModel.checkForAnyData().onFailure {
            onSelectDataSource()
            return false
        }
        return true
    }
}
