/*
 * Shows an agent's client list in a fixed 1000 by 700 dp dialog whose body scrolls.
 * AgentClientsPanel draws one AgentClientRow per ClientSettings and ends with AddClientCard.
 * AddClientCard keeps its form fields in remembered state and builds a ClientSettings with a map
 * of signup details keyed by service name. Every change leaves through the callbacks; nothing here
 * edits availableClients, so the rows change only when the caller passes in a new list.
 */
package uk.co.norviria.pcitsabridge.ui

import SelbeVan.ClientSettings
import SelbeVan.SignupDetail
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import mtd.composeapp.generated.resources.Res
import mtd.composeapp.generated.resources.ok
import org.jetbrains.compose.resources.stringResource
import uk.co.norviria.pcitsabridge.data.getItsaSignupDetails
import uk.co.norviria.pcitsabridge.data.getVatSignupDetails
import uk.co.norviria.pcitsabridge.model.ActiveAccount

/**
 * The agent's client list: add a client, work on one (it becomes the active account), manage its
 * invitations, or remove it from the list. "Change Account" leaves the agent account.
 */
@Composable
fun ManageAgentAccountDialog(
    activeAccount: ActiveAccount?,
    availableClients: List<ClientSettings>,
    isTestMode: Boolean,
    onAddClient: (ClientSettings) -> Unit,
    onSelectClient: (ClientSettings) -> Unit,
    onRemoveClient: (ClientSettings) -> Unit,
    onManageClient: (ClientSettings) -> Unit,
    onChangeAccount: () -> Unit,
    onDismiss: () -> Unit
) {
    AppDialog(
        title = "Manage Agent Clients",
        width = 1000.dp,
        height = 700.dp,
        onDismiss = onDismiss,
        controlRow = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
                    .padding(end = 24.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                DialogButton("Change Account", onClick = onChangeAccount)
                Spacer(Modifier.width(24.dp))
                // OK runs onDismiss, the same callback the dialog gets, so both ways of closing
                // end in one handler.
                DialogButton(stringResource(Res.string.ok), onClick = onDismiss)
            }
        }
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(8.dp),
            contentAlignment = Alignment.TopCenter
        ) {
            // The scroll state is remembered, so the scroll position survives recomposition, and a
            // long client list scrolls inside the fixed dialog height.
            Column(
                modifier = Modifier
                    .widthIn(max = 1200.dp)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // This call passes onManageClient, so Manage buttons appear; the panel's default
                // of null would hide them.
                AgentClientsPanel(
                    activeAccount, availableClients, isTestMode,
                    onAddClient, onSelectClient, onRemoveClient, onManageClient
                )
            }
        }
    }
}

/**
 * The agent's clients, one row each, followed by the card to add a client.
 */
@Composable
fun AgentClientsPanel(
    activeAccount: ActiveAccount?,
    availableClients: List<ClientSettings>,
    isTestMode: Boolean,
    onAddClient: (ClientSettings) -> Unit,
    onSelectClient: (ClientSettings) -> Unit,
    onRemoveClient: (ClientSettings) -> Unit,
    onManageClient: ((ClientSettings) -> Unit)? = null,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A null active account, or one with no agent, shows "-" in place of the name or ARN.
        TitleLarge("Agent: ${activeAccount?.topLevelAccount?.name ?: "-"} (ARN ${activeAccount?.agent?.asn ?: "-"})")
        // The empty-list notice sits above the divider, and the add card below it is drawn either
        // way.
        if (availableClients.isEmpty()) {
            Text("No clients yet, add one below.")
        }
        // A row is bolded by name match, so every client whose name equals selected_client_name is
        // bolded, and none is if the agent has no selection.
        availableClients.forEach { client ->
            AgentClientRow(
                client,
                client.name == activeAccount?.agent?.selected_client_name,
                onSelectClient, onRemoveClient, onManageClient
            )
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
        AddClientCard(isTestMode, onAddClient)
    }
}

@Composable
private fun AgentClientRow(
    client: ClientSettings,
    isSelected: Boolean,
    onSelectClient: (ClientSettings) -> Unit,
    onRemoveClient: (ClientSettings) -> Unit,
    onManageClient: ((ClientSettings) -> Unit)?,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Weighted columns share the width the buttons leave over, in proportion: 0.25, 0.15, 0.15
        // and 0.25 give the name and status columns 5/16 each and NINO and VRN 3/16 each.
        Text(client.name, modifier = Modifier.weight(0.25f),
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal)
        // ifBlank also catches whitespace-only values, so "  " shows as "-" like an empty string.
        Text("NINO ${client.nino.ifBlank { "-" }}", modifier = Modifier.weight(0.15f))
        Text("VRN ${client.vrn.ifBlank { "-" }}", modifier = Modifier.weight(0.15f))
        // Each service's status falls back to "-" when that client has no signup detail for it.
        Text(
            "ITSA ${getItsaSignupDetails(client)?.status ?: "-"} / VAT ${getVatSignupDetails(client)?.status ?: "-"}",
            modifier = Modifier.weight(0.25f)
        )
        Button(onClick = { onSelectClient(client) }) { Text("Select") }
        // The Manage button exists only when a callback is given.
        onManageClient?.let { onManage ->
            Button(onClick = { onManage(client) }) { Text("Manage") }
        }
        Button(onClick = { onRemoveClient(client) }) { Text("Remove") }
    }
}

/**
 * A new client with the services the agent acts for. In test mode a blank name asks for a new
 * sandbox client to be created for the chosen services.
 */
@Composable
private fun AddClientCard(isTestMode: Boolean, onAddClient: (ClientSettings) -> Unit) {
    // Form fields live in remembered state, so they persist across recomposition but reset when
    // the card leaves composition.
    var name by remember { mutableStateOf("") }
    var nino by remember { mutableStateOf("") }
    var vrn by remember { mutableStateOf("") }
    var postcode by remember { mutableStateOf("") }
    var vatRegistrationDate by remember { mutableStateOf("") }
    // The form starts with Income Tax ticked, VAT unticked and the main agent type.
    var forItsa by remember { mutableStateOf(true) }
    var forVat by remember { mutableStateOf(false) }
    var agentType by remember { mutableStateOf("main") }
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            TitleMedium("Add Client")
            if (isTestMode) {
                Text("Test mode: leave the name blank to create a new sandbox client for the chosen services.")
            }
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                OutlinedTextField(name, { name = it }, Modifier.weight(1f), singleLine = true, label = { Text("Client name") })
                // NINO and postcode are uppercased as typed; VRN and the VAT date are kept as
                // entered.
                OutlinedTextField(nino, { nino = it.uppercase() }, Modifier.weight(1f), singleLine = true, label = { Text("NINO") })
                OutlinedTextField(vrn, { vrn = it }, Modifier.weight(1f), singleLine = true, label = { Text("VRN") })
            }
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                OutlinedTextField(postcode, { postcode = it.uppercase() }, Modifier.weight(1f), singleLine = true,
                    label = { Text("Postcode (Income Tax known fact)") })
                // The date is not parsed or checked here; the raw text becomes the VAT known fact.
                OutlinedTextField(vatRegistrationDate, { vatRegistrationDate = it }, Modifier.weight(1f), singleLine = true,
                    label = { Text("VAT registration date (YYYY-MM-DD)") })
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = forItsa, onCheckedChange = { forItsa = it })
                Text("Income Tax (MTD-IT)")
                Spacer(Modifier.width(24.dp))
                Checkbox(checked = forVat, onCheckedChange = { forVat = it })
                Text("VAT (MTD-VAT)")
                Spacer(Modifier.width(48.dp))
                // One agent type covers both services, so every signup detail built on submit
                // shares it.
                RadioButton(selected = agentType == "main", onClick = { agentType = "main" })
                Text("Main agent")
                Spacer(Modifier.width(24.dp))
                RadioButton(selected = agentType == "supporting", onClick = { agentType = "supporting" })
                Text("Supporting agent")
            }
            // Clicking passes the new client on, then clears the text fields; the service boxes
            // and agent type keep their values for the next entry. Enabled needs at least one
            // service and a non-blank name, or test mode. For example, in test mode with a blank
            // name and only VAT ticked, the button is enabled and sends a client with an empty
            // name.
            Button(
                onClick = {
                    val signupDetails = buildMap {
                        // The ITSA entry uses the postcode as its known fact and always marks the
                        // client as personal, identified by NINO.
                        if (forItsa) put("MTD-IT", SignupDetail(
                            agent_type = agentType, known_fact = postcode,
                            client_type = "personal", client_id_type = "ni"
                        ))
                        // The VAT client type follows the NINO field: a blank NINO gives
                        // "business", any NINO gives "personal". The registration date is its
                        // known fact.
                        if (forVat) put("MTD-VAT", SignupDetail(
                            agent_type = agentType, known_fact = vatRegistrationDate,
                            client_type = if (nino.isBlank()) "business" else "personal", client_id_type = "vrn"
                        ))
                    }
                    onAddClient(ClientSettings(name = name.trim(), nino = nino.trim(), vrn = vrn.trim(), signup_detail_map = signupDetails))
                    name = ""
                    nino = ""
                    vrn = ""
                    postcode = ""
                    vatRegistrationDate = ""
                },
                enabled = (forItsa || forVat) && (name.isNotBlank() || isTestMode)
            ) { Text("Add Client") }
        }
    }
}
