package uk.co.norviria.pcitsabridge.model

import SelbeVan.AgentSettings
import SelbeVan.ClientSettings
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.AgentInvitation
import uk.co.norviria.pcitsabridge.network.HMRCService

class AppModel(
    private val appModelScope: CoroutineScope,
    private val hmrcService: HMRCService,
) {
    private val _activeAccountFlow = MutableStateFlow<ActiveAccount?>(null)
    private val activeAccountFlow: StateFlow<ActiveAccount?> = _activeAccountFlow.asStateFlow()

    private val _availableClientsFlow = MutableStateFlow<List<ClientSettings>>(emptyList())
    val availableClientsFlow: StateFlow<List<ClientSettings>> = _availableClientsFlow.asStateFlow()

    fun addClientForAgent(newClient: ClientSettings, testMode: Boolean) {
        // Without an active account or an agent on it, the call does nothing and reports nothing.
        val activeAccount = activeAccountFlow.value ?: return
        val agent = activeAccount.agent ?: return
        // The account and agent are read before launch, so the task uses them even if the active
        // account changes later.
        appModelScope.launch {
            addClientForAgentTask(newClient, testMode, activeAccount, agent)
        }
    }

    fun inviteClientForITSA(client: ClientSettings) {
        val activeAccount = activeAccountFlow.value ?: return
        val agent = activeAccount.agent ?: return
        appModelScope.launch {
            inviteClientForITSATask(client, agent, activeAccount)
        }
    }

    fun inviteClientForVAT(client: ClientSettings) {
        val activeAccount = activeAccountFlow.value ?: return
        val agent = activeAccount.agent ?: return
        appModelScope.launch {
            inviteClientForVATTask(client, agent, activeAccount)
        }
    }

    fun getAgentInvitations() {
        val tag = "getAgentInvitations"
        val activeAccount = activeAccountFlow.value ?: return
        val agent = activeAccount.agent ?: return
        Log.i("Get Agent invitations for ${activeAccount.name}")
        appModelScope.launch {
            // Failures from the request, a non-success status and JSON decoding all end up in
            // onFailure, which posts a warning instead of throwing.
            hmrcService.getAgentInvitations(agent).mapCatching { response ->
                if (response.status.isSuccess()) {
                    val jsonTxt = response.bodyAsText()
                    // A blank body counts as no invitations, so it is not passed to the decoder.
                    if (jsonTxt.isBlank()) {
                        listOf<AgentInvitation>()
                    } else {
                        Json.decodeFromString<ArrayList<AgentInvitation>>(jsonTxt)
                    }
                } else {
                    val body = response.bodyAsText()
                    throw Exception("$tag:\n${response.status}\n$body")
                }
            }.onSuccess { availableInvitations ->
                // Save any client whose signup status differs from its invitation's status
                availableClientsFlow.value?.forEach { client ->
                    var clientHasChanged = false
                    // Every key is kept. An entry changes only when an invitation with its request
                    // id exists and reports a different signupStatus.
                    val signup_detail_map = client.signup_detail_map.mapValues {
                            val invite =
                                availableInvitations.find { invitation -> invitation.inviteId == it.value.invitation_request_id }
                            if (invite != null && invite.signupStatus != it.value.status) {
                                Log.i("Invitation for ${client.name} changed to ${invite.status}")
                                clientHasChanged = true
                                it.value.copy(status = invite.signupStatus)
                            } else {
                                it.value
                            }
                        }
                    // Only clients with at least one changed entry are saved, so unchanged clients
                    // cause no writes.
                    if (clientHasChanged) {
                        val updatedClient = client.copy(signup_detail_map = signup_detail_map)
                        settingsManager.saveClientSettings(activeAccount.topLevelAccount, updatedClient)
                    }
                }
            }.onFailure { ee ->
                postWarningMessage(
                    "Failed to get agent invitation requests for " +
                            "'${activeAccount.topLevelAccount.name}' : $ee"
                )
            }
        }
    }

    /**
     * This uses the agent passed in, which need not be the active account's agent.
     */
    fun getAgentInvitationById(agent: AgentSettings, client: ClientSettings) {
        val activeAccount = activeAccountFlow.value ?: return
        appModelScope.launch {
            getAgentInvitationByIdTask(client, agent, activeAccount)
        }
    }

    fun agentDeletesInvitationById(agent: AgentSettings, inviteId: String) {
        val clients = availableClientsFlow.value ?: return
        // Only the first client holding this invitation id is used. If none holds it, the delete
        // request is never sent.
        val client = clients.find { client ->
            client.signup_detail_map.values.find { signupDetail ->
                signupDetail.invitation_request_id == inviteId
            } != null
        } ?: return
        appModelScope.launch {
            val deleteJob = hmrcService.deleteAgentInvitationById(agent, inviteId)

            deleteJob.onSuccess {
                Log.i("Deleted Agent invitation for ${client.name} for invitation request $inviteId")
                // After a successful delete, the invitation is fetched again so the client's
                // stored state can follow the new status.
                getAgentInvitationById(agent, client)
            }

            deleteJob.onFailure {
                postWarningMessage("Failed to delete agent invitation request for client '${client.name}' : $it")
            }
        }
    }
}
