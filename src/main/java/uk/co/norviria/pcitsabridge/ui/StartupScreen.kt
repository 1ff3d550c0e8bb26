/*
 * Shows the start window and walks the user through sign-in, account choice and HMRC authority
 * before Continue is enabled. StartupScreen collects the settings, account list and login data
 * from StartupModel, then picks one of four panels from the user, the account and whether that
 * account needs a grant. Around the panels it lays out the footer buttons, the account dialog, and
 * either the downtime notice or the next unread bulletin. LoginPanel and HmrcGrantPanel each read
 * their own StartupModel flows and call back into it. Each shares a remembered copied flag with
 * CopyLinkRow and with its own LaunchedEffect, which restarts whenever that flag changes.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

import kotlinx.coroutines.launch

import mtd.composeapp.generated.resources.Res
import mtd.composeapp.generated.resources.app_100pc_mtd_filled
import mtd.composeapp.generated.resources.app_name
import mtd.composeapp.generated.resources.cancel
import mtd.composeapp.generated.resources.logout_app
import mtd.composeapp.generated.resources.manage_accounts

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

import uk.co.norviria.pcitsabridge.model.ActiveAccount
import uk.co.norviria.pcitsabridge.model.StartupModel
import uk.co.norviria.pcitsabridge.model.UserModel
import uk.co.norviria.pcitsabridge.network.HmrcAccessScope
import uk.co.norviria.pcitsabridge.network.requiredScopes

/**
 * The start window: sign in, choose the account, grant HMRC authority, then continue to the app.
 * The service status and the info bulletins from the sign-in are shown over it.
 */
@Composable
fun StartupScreen(
    startupModel: StartupModel,
    activeUser: UserModel?,
    activeAccount: ActiveAccount?,
    hmrcAccess: HmrcAccessScope?,
    onContinue: () -> Unit,
    onExit: () -> Unit
) {
    // Each collectAsState recomposes the screen when its flow emits. appSettings supplies
    // active_account_name, is_test_mode and bulletin_version to the code below.
    val appSettings by startupModel.appSettingsFlow.collectAsState()
    val availableAccounts by startupModel.settingsManager.availableAccountsFlow.collectAsState()
    val loginData by startupModel.loginDataFlow.collectAsState()
    // Drives the dialog further down. It is set by the LaunchedEffect, the panel button and the
    // manage accounts button, and cleared on dismiss, on selection and on logout.
    var showSelectAccount by remember { mutableStateOf(false) }
    // The downtime notice shows once per sign-in, the bulletins once per run unless ticked away.
    var downtimeSeen by remember(loginData) { mutableStateOf(false) }
    // Holds no key, so ids closed here stay hidden for as long as this composition lives, even
    // across new login data.
    val dismissedInfoIds = remember { mutableStateListOf<Int>() }
    val scope = rememberCoroutineScope()
    // Holds in the same case as the else branch of the panel choice below, so Continue is enabled
    // only while ReadyPanel is showing.
    val ready = activeUser != null && activeAccount != null && !activeAccount.requiresGrant(hmrcAccess)

    // A signed-in user without an account is asked for one straight away.
    LaunchedEffect(activeUser, appSettings.active_account_name) {
        // Only ever opens the dialog. Once the user dismisses it, it reopens only when the user or
        // the account name changes, for example to a signed-in user with an empty account name.
        if (activeUser != null && appSettings.active_account_name.isBlank()) showSelectAccount = true
    }

    // The content Box takes weight(1f), which pushes the footer row to the bottom of the window.
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painterResource(Res.drawable.app_100pc_mtd_filled),
                contentDescription = "logo",
                modifier = Modifier.size(100.dp).padding(end = 32.dp)
            )
            Column {
                Text(stringResource(Res.string.app_name), fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Text("Version ${StartupModel.APP_VERSION}")
            }
        }

        // The order matters: each branch relies on the earlier ones having ruled out a null, so
        // activeAccount is smart-cast to non-null in the third and fourth branches.
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            when {
                activeUser == null -> LoginPanel(startupModel)
                activeAccount == null -> AccountPanel(activeUser) { showSelectAccount = true }
                activeAccount.requiresGrant(hmrcAccess) -> HmrcGrantPanel(startupModel, activeAccount, hmrcAccess)
                else -> ReadyPanel(activeUser, activeAccount, appSettings.is_test_mode)
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The account and logout buttons appear only for a signed-in user.
            if (activeUser != null) {
                OutlinedButton(onClick = { showSelectAccount = true }) {
                    Text(stringResource(Res.string.manage_accounts))
                }
                // Clears the account selection before logging out, the same order that onLogout
                // uses in the dialog.
                OutlinedButton(onClick = {
                    startupModel.settingsManager.selectAccount("")
                    startupModel.logout()
                }) {
                    Text(stringResource(Res.string.logout_app))
                }
            }
            // Takes up all the free width, so Exit and Continue sit at the right end.
            Spacer(modifier = Modifier.weight(1f))
            OutlinedButton(onClick = onExit) { Text("Exit") }
            Button(onClick = onContinue, enabled = ready) { Text("Continue") }
        }
    }

    // Shown only while the flag is set and a user is signed in. If the user signs out, the dialog
    // disappears without clearing the flag.
    if (showSelectAccount && activeUser != null) {
        // onCreateTestAccount alone runs inside scope.launch. Its work belongs to this screen's
        // coroutine scope and is cancelled when the screen leaves composition.
        SelectAccountDialog(
            appSettings.active_account_name,
            availableAccounts,
            appSettings.is_test_mode,
            onDismiss = { showSelectAccount = false },
            onAccountDeleted = { startupModel.deleteAccount(it) },
            onAccountSelected = {
                startupModel.settingsManager.selectAccount(it)
                showSelectAccount = false
            },
            onCreateAccount = { startupModel.addAccount(it) },
            onCreateTestAccount = { scope.launch { startupModel.createTestUser(it) } },
            onCreateTestAgent = { startupModel.createTestAgent() },
            onTestModeSelected = {
                // The account selection is reset before the test mode is switched.
                startupModel.settingsManager.selectAccount("")
                startupModel.configureTestMode(it)
            },
            onLogout = {
                showSelectAccount = false
                startupModel.settingsManager.selectAccount("")
                startupModel.logout()
            }
        )
    }

    // An unseen downtime notice takes priority: no bulletin is shown until it is closed.
    val downtime = loginData?.serviceStatus?.downtime
    if (downtime != null && !downtimeSeen) {
        // Closing the notice sets downtimeSeen. That flag is remembered with loginData as its key,
        // so new login data shows the notice again.
        ServiceStatusDialog(downtime) { downtimeSeen = true }
    } else {
        // Bulletins up to bulletin_version were ticked "don't show again" before.
        val info = loginData?.serviceStatus?.infoMessages
            ?.sortedBy { it.id }
            ?.firstOrNull { it.id > appSettings.bulletin_version && it.id !in dismissedInfoIds }
        // Example: bulletin_version 3, ids 5, 2 and 4, and 4 already closed this run. Sorting
        // gives 2, 4, 5; 2 is not above 3 and 4 is closed, so 5 shows. Closing 5 leaves no match,
        // so no dialog shows.
        if (info != null) {
            // The bulletin is always hidden for this run. It is passed to dismissInfoMessage only
            // when the callback gives an id of zero or more, so a negative id closes it without
            // calling the model.
            InfoMessageDialog(info) { id ->
                dismissedInfoIds += info.id
                if (id >= 0) startupModel.dismissInfoMessage(id)
            }
        }
    }
}

@Composable
private fun LoginPanel(startupModel: StartupModel) {
    val loginState by startupModel.loginStateFlow.collectAsState()
    val failure by startupModel.loginFailureFlow.collectAsState()
    val loginUrl by startupModel.loginUrlFlow.collectAsState()
    val showCopiedMessage = remember { mutableStateOf(false) }
    // Keyed on the flag's value, so every change restarts the effect, which hands the same state
    // object to loginPanelResetCopied.
    LaunchedEffect(showCopiedMessage.value) { loginPanelResetCopied(showCopiedMessage) }

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        TitleLarge("Sign in")
        TitleMedium("Sign in with your app account. The sign-in page opens in your browser; return here once you have signed in.")
        // While signing in, the text depends on whether the sign-in URL is known yet. The copy
        // link and cancel controls appear only once it is.
        if (loginState == StartupModel.LoginState.SIGNING_IN) {
            WaitingRow(if (loginUrl != null) "Waiting for you to sign in in your browser..." else "Signing in...")
            loginUrl?.let { url ->
                CopyLinkRow("Copy sign-in link", url, showCopiedMessage)
                OutlinedButton(onClick = { startupModel.cancelLogin() }) { Text(stringResource(Res.string.cancel)) }
            }
        } else {
            Button(onClick = { startupModel.login() }) { Text("Sign in") }
        }
        // A login failure shows under both the waiting state and the sign-in button.
        failure?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
private fun AccountPanel(activeUser: UserModel, onSelectAccount: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        TitleLarge("Signed in as ${activeUser.name} (${activeUser.email})")
        TitleMedium("No account is selected. Choose or create the account to work with.")
        Button(onClick = onSelectAccount) { Text("Select account") }
    }
}

@Composable
private fun HmrcGrantPanel(startupModel: StartupModel, activeAccount: ActiveAccount, hmrcAccess: HmrcAccessScope?) {
    val accessCheck by startupModel.hmrcAccessCheckFlow.collectAsState()
    val grantUrl by startupModel.hmrcGrantUrlFlow.collectAsState()
    val failure by startupModel.hmrcGrantFailureFlow.collectAsState()
    val showCopiedMessage = remember { mutableStateOf(false) }
    // Same pattern as LoginPanel: the effect restarts on each change of the copied flag and calls
    // hmrcGrantPanelResetCopied.
    LaunchedEffect(showCopiedMessage.value) { hmrcGrantPanelResetCopied(showCopiedMessage) }

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        TitleLarge("HMRC authority for ${activeAccount.name}")
        when {
            // A running access check takes precedence over any grant URL.
            accessCheck == StartupModel.HMRCAccessCheck.CHECKING ->
                WaitingRow("Checking the HMRC authority of this account...")
            grantUrl != null -> {
                WaitingRow("Waiting for you to grant the authority at HMRC in your browser...")
                // grantUrl is a delegated property, so it can't be smart-cast after the null
                // check; orEmpty() gives the String that CopyLinkRow needs.
                CopyLinkRow("Copy HMRC link", grantUrl.orEmpty(), showCopiedMessage)
                OutlinedButton(onClick = { startupModel.cancelHmrcGrant() }) { Text(stringResource(Res.string.cancel)) }
            }
            else -> {
                // Joins the names of the account's required scopes, so two scopes named A and B
                // read as "A, B" in the text below.
                val services = requiredScopes(activeAccount).joinToString(", ") { it.name }
                TitleMedium("The app needs your authority to use HMRC's $services services for this account. HMRC's sign-in page opens in your browser; sign in with the Government Gateway account of ${activeAccount.name} and grant the authority.")
                Button(onClick = { startupModel.grantHmrcAuthority() }) { Text("Grant HMRC Authority") }
            }
        }
        // The failure from hmrcAccess and the failure from the grant flow are separate and can
        // both show at once.
        hmrcAccess?.failureMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        failure?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
private fun ReadyPanel(activeUser: UserModel, activeAccount: ActiveAccount, isTestMode: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        TitleLarge("Signed in as ${activeUser.name} (${activeUser.email})")
        TitleMedium("Licence: ${activeUser.licenceType}")
        // The if-expression is the right operand of +, so in test mode this reads "Account: <name>
        // (HMRC sandbox)", and otherwise just the name.
        TitleMedium("Account: ${activeAccount.name}" + if (isTestMode) " (HMRC sandbox)" else "")
        TitleMedium("HMRC authority is in place. Continue to open the account.")
    }
}

@Composable
private fun WaitingRow(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        CircularProgressIndicator(modifier = Modifier.size(24.dp))
        TitleMedium(text)
    }
}

/**
 * For a browser that did not open: the link is copied to the clipboard, and "Copied" shows for
 * two seconds.
 */
@Composable
private fun CopyLinkRow(label: String, url: String, showCopiedMessage: MutableState<Boolean>) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        // Puts the URL on the system clipboard with no clipboard owner, then sets the flag that
        // both shows "Copied" and restarts the caller's reset effect.
        OutlinedButton(onClick = {
            Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(url), null)
            showCopiedMessage.value = true
        }) { Text(label) }
        if (showCopiedMessage.value) Text("Copied")
    }
}
