/*
 * Lays out the agent's client list in a centred, width-capped, scrollable column. The add, select
 * and remove actions go to the same shared handlers that the agent account dialog uses, each given
 * the app model.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.norviria.pcitsabridge.model.ActiveAccount
import uk.co.norviria.pcitsabridge.model.AppModel

/**
 * Agent tab: the agent's clients, with adding, selecting and removing a client. The invitations
 * are refreshed whenever the account changes.
 */
@Composable
fun AgentTabPanel(
    appModel: AppModel,
    account: ActiveAccount?,
    testMode: Boolean
) {
    val availableClients by appModel.availableClientsFlow.collectAsState()
    // Keyed on the account, so the call runs once on entry and again, after the earlier run is
    // cancelled, each time a different account (null included) is passed in.
    LaunchedEffect(account) {
        appModel.getAgentInvitations()
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(12.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The 1200 dp cap with the Box's top-centre alignment keeps the panel centred on wide
        // windows; verticalScroll lets a long client list scroll.
        Column(
            modifier = Modifier
                .widthIn(max = 1200.dp)
                .fillMaxHeight()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // orEmpty shows a null client list as empty until the flow supplies one.
            AgentClientsPanel(
                account,
                availableClients.orEmpty(),
                testMode,
                onAddClient = { client -> onAddClientForAgent(appModel, client) },
                onSelectClient = { client -> onSelectClientAccount(appModel, client) },
                onRemoveClient = { client -> onRemoveClientFromAvailable(appModel, client) }
            )
        }
    }
}
