/*
 * Compose UI for a tabbed panel: a centred loading screen pairs a spinner with a status message
 * chosen from the model's loading state, and tab items are built from observed title and selection
 * state. Tab clicks go to the model's selectTab, and password edits are stored in state and then
 * sent, with the protected file's name, to the source data model. Small private helpers read or
 * write the state holders' values.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LeadingIconTab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.norviria.pcitsabridge.model.AppModel

/**
 * Fills the available space and centres a row holding a progress spinner, a 48 dp gap and the
 * status message.
 */
@Composable
fun LoadingScreen(loadingState: AppModel.LoadingState) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            CircularProgressIndicator()
            Spacer(Modifier.width(48.dp))
            // Each listed loading state maps to a fixed message; any other state falls through to
            // a message naming the state itself.
            when (loadingState) {
                AppModel.LoadingState.START_UP -> StatusText("Account loading...")
                AppModel.LoadingState.WAITING_DETAILS -> StatusText("Waiting for business details...")
                AppModel.LoadingState.LOADING_SE -> StatusText("Fetching Self-Employment data...")
                AppModel.LoadingState.LOADING_UKP -> StatusText("Fetching UK Property data...")
                AppModel.LoadingState.LOADING_FP -> StatusText("Fetching Foreign Property data...")
                else -> StatusText(
                    "Unknown loading state " + loadingState + "..."
                )
            }
        }
    }
}

/**
 * Emits one leading-icon tab per title, reading both the titles and the selection from State
 * holders so a change to either recomposes the tabs.
 */
@Composable
private fun TabItems(
    tabTitlesDelegate: State<List<String>>,
    appModel: AppModel,
    selectedTabDelegate: State<String>
) {
    tabTitles(tabTitlesDelegate).forEachIndexed { index, title ->
        val selected = selectedTab(selectedTabDelegate) == title
        LeadingIconTab(
            text = {
                Text(
                    text = title,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
            },
            selected = selected,
            onClick = { appModel.selectTab(title) },
            icon = {
                if (index == 0)
                    Icon(
                        Icons.Default.AccountCircle,
                        contentDescription = null
                    )
                else
                    Icon(
                        Icons.Default.Person,
                        contentDescription = null
                    )
            }
        )
    }
}

/**
 * Forwards the chosen view mode to setViewMode.
 */
private fun onViewModeSelected(viewModeDelegate: MutableIntState, value: Int) {
    setViewMode(viewModeDelegate, value)
}

// Stores the entered password and applies it to the password-protected source file.
private fun onPasswordChanged(
    appModel: AppModel,
    passwordDelegate: MutableState<String>,
    passwordProtectedFileDelegate: State<String>,
    value: String
) {
    // The new value is written first so that the read just below passes it, not the old password,
    // to setExcelPassword.
    setPassword(passwordDelegate, value)
    appModel.sourceDataModel.setExcelPassword(
        passwordProtectedFile(
            passwordProtectedFileDelegate
        ), password(passwordDelegate)
    )
}

private fun tabTitles(tabTitles: State<List<String>>): List<String> = tabTitles.value

private fun selectedTab(selectedTab: State<String>): String = selectedTab.value

private fun passwordProtectedFile(passwordProtectedFile: State<String>): String = passwordProtectedFile.value

private fun password(password: MutableState<String>): String = password.value

private fun setPassword(password: MutableState<String>, value: String) {
    password.value = value
}
