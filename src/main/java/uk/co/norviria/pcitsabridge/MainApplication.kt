/*
 * Builds the desktop program's composable root. It logs the start, deletes leftover installer
 * executables from the settings folder, then starts Koin with the shared, platform and app modules
 * and shows one of two windows. A single-instance check runs first: if it reports another copy, a
 * notice is shown and the program exits; otherwise the startup model logs in the last user. The
 * main window appears only when the startup screen is dismissed, an account is named, no grant is
 * required and a user is active; otherwise the startup window is shown. Main window size and
 * position changes are debounced before being handed on with the startup model.
 */
package uk.co.norviria.pcitsabridge

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.ApplicationScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.jetbrains.compose.resources.painterResource
import mtd.composeapp.generated.resources.Res
import mtd.composeapp.generated.resources.app_100pc_mtd_filled
import org.koin.compose.KoinApplication
import org.koin.compose.koinInject
import org.koin.core.context.stopKoin
import org.koin.dsl.koinConfiguration
import uk.co.norviria.common.app.ApplicationSettings
import uk.co.norviria.common.app.appSettingsFolder
import uk.co.norviria.common.log.Log
import uk.co.norviria.di.platformModule
import uk.co.norviria.di.sharedModule
import uk.co.norviria.pcitsabridge.di.appModule
import uk.co.norviria.pcitsabridge.model.AppModel
import uk.co.norviria.pcitsabridge.model.StartupModel
import uk.co.norviria.pcitsabridge.ui.AppScreen
import uk.co.norviria.pcitsabridge.ui.StartupScreen
import uk.co.norviria.pcitsabridge.ui.AlreadyRunningPanel
import uk.co.norviria.pcitsabridge.ui.theme.AppTheme
import uk.co.norviria.pcitsabridge.util.SingleInstance
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.time.Duration.Companion.milliseconds

internal object MainApplication {
    private var applicationLambda: @Composable ApplicationScope.() -> Unit = {
        ApplicationSettings.configureAppName("100PcMTD")
        val runDir = java.nio.file.Paths.get("").toAbsolutePath()
        val sdf = java.text.SimpleDateFormat("dd-MMM-yyyy")
        Log.i { "100PcMTD version " + StartupModel.APP_VERSION + " is starting up on " + sdf.format(java.util.Date.from(java.time.Instant.now())) + " from " + runDir + "\"" }
        appSettingsFolder().listDirectoryEntries("100Pc*.exe").forEach {
            try {
                Log.i("Purging old installer file ${it.name}")
                java.nio.file.Files.delete(it)
            } catch (e: Exception) {
                Log.e("Failed to delete file ${it.name}: ${e.message}")
            }
        }
        KoinApplication(koinConfiguration { modules(sharedModule, platformModule(), appModule) }) {
            // Keyed on Unit, this registers once. Leaving composition stops the Koin context that
            // every koinInject below depends on.
            DisposableEffect(Unit) {
                onDispose {
                    stopKoin()
                }
            }
            val startupModel = koinInject<StartupModel>()
            // Compose runs onDispose callbacks in reverse order of registration, so the startup
            // model shuts down before Koin is stopped.
            DisposableEffect(Unit) {
                onDispose {
                    startupModel.shutdown()
                }
            }
            var alreadyRunning by remember { mutableStateOf(false) }
            // Kept in remembered state so the same SingleInstance object survives recompositions.
            val singleInstance = remember { mutableStateOf(SingleInstance()) }
            run {
                // Runs once. When another instance is detected, the flag switches the startup
                // window to AlreadyRunningPanel and the program exits after 2 seconds, normally
                // before that panel's own 8-second exit. Login of the last user happens only when
                // no other instance was found.
                LaunchedEffect(Unit) {
                    if (singleInstance.value.alreadyRunning(50551)) {
                        Log.e("Application is already running, so terminating this instance")
                        alreadyRunning = true
                        delay(2000.milliseconds)
                        exitApplication()
                        return@LaunchedEffect
                    }
                    startupModel.loginAsLastUser()
                }
            }
            var showStartUp by remember { mutableStateOf(true) }
            val appSettings by startupModel.appSettingsFlow.collectAsState()
            val onCloseRequest: () -> Unit = { exitApplication() }
            val hmrcAccess by startupModel.hmrcAccessFlow.collectAsState()
            val activeUser by startupModel.activeUserFlow.collectAsState()
            val activeAccount by startupModel.activeAccountFlow.collectAsState()
            // A blank or empty active_account_name counts as no account selected.
            val showSelectAccountDialog = appSettings.active_account_name.isBlank()
            val icon = painterResource(Res.drawable.app_100pc_mtd_filled)
            // With no active account, no grant is required.
            val requiresGrant = activeAccount?.requiresGrant(hmrcAccess) ?: false
            // All four conditions must hold. For example, with the startup screen dismissed, an
            // account named and no grant needed, a null active user still keeps the startup
            // window.
            if (!showStartUp && !requiresGrant && !showSelectAccountDialog && !((activeUser === null))) {
                // Resolved only in this branch, so the app model is created only once the main
                // window is first shown.
                val appModel = koinInject<AppModel>()
                val windowState = loadWindowSettings(appSettings)
                androidx.compose.ui.window.Window(onCloseRequest = { exitApplication() }, state = windowState, title = startupModel.title, icon = icon) {
                    LaunchedEffect(windowState) {
                        // Only after the size stays unchanged for 5000 ms is windowSizeChanged
                        // called, so a drag producing many sizes leads to one call. launchIn(this)
                        // ties both collectors to this effect, which cancels them when windowState
                        // changes or the window leaves composition.
                        snapshotFlow { windowState.size }.debounce(5000.milliseconds).onEach { windowSizeChanged(startupModel, windowState) }.launchIn(this)
                        // Unspecified positions, such as before the window is placed, are dropped
                        // before debouncing.
                        snapshotFlow { windowState.position }.filter { it.isSpecified }.debounce(5000.milliseconds).onEach { windowPositionChanged(startupModel, windowState) }.launchIn(this)
                    }
                    AppTheme {
                        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                            Log.i { "Showing app screen" }
                            AppScreen(appModel)
                        }
                    }
                }
            } else {
                Log.i { "in startup screen because showStartUp: " + showStartUp + ", requiresGrant: " + requiresGrant + ", hmrcAccess: " + hmrcAccess + ", showSelectAccountDialog: " + showSelectAccountDialog + ", activeUser: " + !((activeUser === null)) }
                // The startup window uses its own state, separate from the saved main-window
                // settings.
                val startupState = getPreAppWindowState()
                androidx.compose.ui.window.Window(onCloseRequest = onCloseRequest, state = startupState, title = startupModel.title, icon = icon) {
                    AppTheme {
                        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                            if (alreadyRunning) {
                                AlreadyRunningPanel()
                                run {
                                    LaunchedEffect(true) {
                                        delay(8000.milliseconds)
                                        exitApplication()
                                    }
                                }
                            } else {
                                Log.i { "Showing startup screen" }
                                // The first callback clears showStartUp, which recomposes into the
                                // main-window branch if the other conditions also hold. The second
                                // callback exits.
                                StartupScreen(startupModel, activeUser, activeAccount, hmrcAccess, { showStartUp = false }, { exitApplication() })
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Hands the composable content to the caller, which must run it inside an application scope so
     * exitApplication is available.
     */
    public fun applicationContent(): @Composable ApplicationScope.() -> Unit {
        return applicationLambda
    }
}
