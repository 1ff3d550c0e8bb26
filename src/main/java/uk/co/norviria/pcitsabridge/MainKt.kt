@file:JvmName("MainKt")

package uk.co.norviria.pcitsabridge

import SelbeVan.AppSettings
import SelbeVan.WindowParams
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.model.StartupModel
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.Toolkit

/**
 * Runs the app: the application body is the lambda held by MainApplication.
 */
fun main() = application(content = MainApplication.applicationContent())

@Composable
internal fun loadWindowSettings(startupSettings: AppSettings): WindowState {

    // Null means there is no usable saved window, either because none was stored or because
    // getSavedPos rejected it.
    val initialWindowState = getSavedPos(startupSettings)
    return if (initialWindowState != null) {
        val initialPosition =
            WindowPosition(initialWindowState.x_pos.dp, initialWindowState.y_pos.dp)
        // Saved values are applied as dp without further clamping, since getSavedPos has already
        // dropped off-screen ones.
        rememberWindowState(
            position = initialPosition,
            size = DpSize(initialWindowState.width.dp, initialWindowState.height.dp),
            placement = if (initialWindowState.full_screen) WindowPlacement.Maximized else WindowPlacement.Floating
        )
    } else { // If no saved position, use the default window size
        val screenSize = Toolkit.getDefaultToolkit().screenSize
        //default width and height, limited to the screen size
        val screenHeight = screenSize.height
        val screenWidth = screenSize.width
        val defaultWidth = 1280.coerceAtMost(screenWidth)
        val defaultHeight = 1010.coerceAtMost(screenHeight)
        val xPos = (screenWidth - 1280) / 2
        val yPos = (screenHeight - 1010) / 2
        if (xPos < 0 || yPos < 0) { // If the window does not fit on the screen, maximise it
            rememberWindowState(
                placement = WindowPlacement.Maximized
            )
        } else { // If the window fits on the screen, set it to the default size
            rememberWindowState(
                position = WindowPosition(xPos.dp, yPos.dp),
                size = DpSize(defaultWidth.dp, defaultHeight.dp),
            )
        }
    }
}

@Composable
internal fun getPreAppWindowState(): WindowState {
    val screenSize = Toolkit.getDefaultToolkit().screenSize
    //center the window on the screen with default width and height
    val screenHeight = screenSize.height
    val screenWidth = screenSize.width
    // The default 1020x720 is capped at the screen size and centred, so on a 1920x1080 screen it
    // sits at (450, 180).
    val defaultWidth = 1020.coerceAtMost(screenWidth)
    val defaultHeight = 720.coerceAtMost(screenHeight)
    val xPos = (screenWidth - defaultWidth) / 2
    val yPos = (screenHeight - defaultHeight) / 2
    // Pixel counts from the toolkit are used directly as dp values.
    return rememberWindowState(
        position = WindowPosition(xPos.dp, yPos.dp),
        size = DpSize(defaultWidth.dp, defaultHeight.dp),
    )
}

fun getSavedPos(appSettings: AppSettings): WindowParams? {
    // Get the total bounds of all screens combined
    var totalBounds = Rectangle()
    val ge = GraphicsEnvironment.getLocalGraphicsEnvironment()
    val screens = ge.screenDevices
    screens.forEach { screen ->
        val config = screen.configurations
        config.forEach { configItem ->
            Log.d { "Found screen device ${screen.iDstring} with bounds ${configItem.bounds}" }
            // Every configuration's bounds are merged so a saved position can be checked against
            // the combined area of all screens.
            totalBounds = totalBounds.union(configItem.bounds)
        }
    }
    Log.i { "Total virtual bounds are $totalBounds" }

    var initialWindowState: WindowParams? = appSettings.window_params

    if (initialWindowState != null) {

        // Saved parameters with a non-positive size, or lying outside the combined bounds, are
        // dropped so callers fall back to a computed default.
        if (initialWindowState.width <= 0 || initialWindowState.height <= 0 ||
            initialWindowState.x_pos >= totalBounds.x + totalBounds.width ||
            initialWindowState.x_pos + initialWindowState.width <= totalBounds.x ||
            initialWindowState.y_pos >= totalBounds.y + totalBounds.height ||
            initialWindowState.y_pos + initialWindowState.height <= totalBounds.y
        ) {
            // If the saved position is invalid or not visible on any screen, return null
            initialWindowState = null
        }
    }
    return initialWindowState
}

/**
 * Saves the main window's new size into AppSettings.window_params.
 */
internal fun windowSizeChanged(startupModel: StartupModel, windowState: WindowState) {
    Log.i { "saving new app window size ${windowState.size}" }
    startupModel.saveAppSettings(appSettingsFromWindowState(startupModel.appSettingsFlow.value, windowState))
}

/**
 * Saves the main window's new position into AppSettings.window_params.
 */
internal fun windowPositionChanged(startupModel: StartupModel, windowState: WindowState) {
    Log.i { "saving new app window position ${windowState.position}" }
    startupModel.saveAppSettings(appSettingsFromWindowState(startupModel.appSettingsFlow.value, windowState))
}

/**
 * The settings with the window's position and size (whole dp, as loadWindowSettings reads them).
 * A maximised or full-screen window keeps the floating position and size saved before.
 */
private fun appSettingsFromWindowState(appSettings: AppSettings, windowState: WindowState): AppSettings {
    val saved = appSettings.window_params ?: WindowParams()
    if (windowState.placement != WindowPlacement.Floating) {
        return appSettings.copy(window_params = saved.copy(full_screen = true))
    }
    val position = windowState.position
    val size = windowState.size
    return appSettings.copy(
        window_params = WindowParams(
            x_pos = if (position.isSpecified) position.x.value.toInt() else saved.x_pos,
            y_pos = if (position.isSpecified) position.y.value.toInt() else saved.y_pos,
            width = if (size.isSpecified) size.width.value.toInt() else saved.width,
            height = if (size.isSpecified) size.height.value.toInt() else saved.height,
            full_screen = false
        )
    )
}
