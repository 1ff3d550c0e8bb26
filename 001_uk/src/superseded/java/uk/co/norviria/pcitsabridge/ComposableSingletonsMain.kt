/*
 * Starts the desktop app: it names the app, logs the version, start date and working directory,
 * then opens a Koin container with the shared, platform and app modules. Inside it, each
 * recomposition picks one of two windows from collected StartupModel flows. The startup window
 * shows while startup is unfinished, the account needs a grant, no account name is set or no user
 * is active. Otherwise the main window opens and saves its size and position. A one-time effect
 * exits a second instance or logs in the last user, and StartupModel is stopped on dispose.
 */
package uk.co.norviria.pcitsabridge

import SelbeVan.AppSettings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import java.time.Instant
import java.util.Date
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import mtd.composeapp.generated.resources.Res
import mtd.composeapp.generated.resources.app_100pc_mtd_filled
import org.jetbrains.compose.resources.painterResource
import org.koin.compose.KoinApplication
import org.koin.compose.koinInject
import org.koin.dsl.koinConfiguration
import uk.co.norviria.common.app.ApplicationSettings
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

object ComposableSingletonsMainKt {
  internal val `lambda$-280106991`: @Composable ApplicationScope.() -> Unit = {
    ApplicationSettings.configureAppName("100PcMTD")
    val running = java.nio.file.Paths.get(String()).toAbsolutePath()
    val sdf = java.text.SimpleDateFormat("dd-MMM-yyyy")
    Log.i { "100PcMTD version ${StartupModel.APP_VERSION} is starting up on ${sdf.format(Date.from(Instant.now()))} from $running\"" }
    KoinApplication(koinConfiguration {
      modules(
        sharedModule,
        platformModule(),
        appModule,
      )
    }) {
      DisposableEffect(Unit) {
        onDispose { }
      }
      val startupModel = koinInject<StartupModel>()
      // stopModel runs once, when the Koin composition leaves, for example on application exit.
      DisposableEffect(Unit) {
        onDispose {
          startupModel.stopModel()
        }
      }
      // Set from the launched effect below; a true value swaps the startup window's content for
      // AlreadyRunningPanel.
      var already_running by remember { mutableStateOf(false) }
      val singleInstance = remember { mutableStateOf(SingleInstance()) }
      // Keyed on Unit, so it runs once per composition. If alreadyRunning reports true, the flag
      // is set and the app exits after 2 seconds; the return skips loginAsLastUser.
      LaunchedEffect(Unit) {
        if (singleInstance.value.alreadyRunning(50551)) {
          Log.e("Application is already running, so terminating this instance")
          already_running = true
          delay(2000.milliseconds)
          exitApplication()
          return@LaunchedEffect
        }
        startupModel.loginAsLastUser()
      }
      var showStartUp by remember { mutableStateOf(true) }
      // collectAsState recomposes on every settings emission, so a blank active_account_name
      // immediately forces the startup window back.
      val appSettings: AppSettings by startupModel.appSettingsFlow.collectAsState()
      val exitAppFun: () -> Unit = {
        exitApplication()
      }
      val activeHmrcAccess by startupModel.hmrcAccessFlow.collectAsState()
      val activeUser by startupModel.activeUserFlow.collectAsState()
      val activeAccount by startupModel.activeAccountFlow.collectAsState()
      val showSelectAccountDialog = appSettings.active_account_name.isBlank()
      val icon = painterResource(Res.drawable.app_100pc_mtd_filled)
      // Any one condition is enough. Example: after onContinue clears showStartUp, a later
      // requiresGrant of true switches back to the startup window.
      if (showStartUp || activeAccount?.requiresGrant(activeHmrcAccess) == true || showSelectAccountDialog || activeUser == null) {
        val startupWindowState = getPreAppWindowState(appSettings)
        Window(onCloseRequest = exitAppFun, state = startupWindowState, title = startupModel.title, icon = icon) {
          if (already_running) {
            AlreadyRunningPanel()
            // A second exit after 8 seconds; the 2-second exit in the earlier effect normally
            // fires first.
            LaunchedEffect(true) {
              delay(8000.milliseconds)
              exitApplication()
            }
          } else {
            StartupScreen(
              startupModel,
              activeUser,
              activeAccount,
              activeHmrcAccess,
              { showStartUp = false },
              { exitApplication() },
            )
          }
        }
      } else {
        // AppModel is only injected once the main branch is reached.
        val appModel = koinInject<AppModel>()
        val windowState = loadWindowSettings(appSettings)
        Window(onCloseRequest = { exitApplication() }, state = windowState, title = startupModel.title, icon = icon) {
          // Both collectors use this effect's scope, so they are cancelled when the main window
          // leaves composition.
          LaunchedEffect(windowState) {
            // With a 5000 ms debounce, a drag that emits many sizes saves settings only once, 5
            // seconds after the last change.
            snapshotFlow { windowState.size }.debounce(5000.milliseconds).onEach { newSize ->
              val newAppSettings = appSettingsFromWindowState(windowState)
              Log.i { "saving new app window size $newSize" }
              startupModel.saveAppSettings(newAppSettings)
            }.launchIn(this)
            // Only Absolute positions pass the filter; other WindowPosition kinds are never saved.
            snapshotFlow { windowState.position }.filter { it is WindowPosition.Absolute }.debounce(5000.milliseconds).onEach {
              val newAppSettings = appSettingsFromWindowState(windowState)
              Log.i { "saving new app window position $newAppSettings" }
              startupModel.saveAppSettings(newAppSettings)
            }.launchIn(this)
          }
          AppTheme {
            AppScreen(appModel)
          }
        }
      }
    }
  }
}
