/*
 * Reads the saved window settings from preferences, turns them into two window states, and shows a
 * smaller pre-application window and the main application window in the same Compose application.
 * Both window states go through getSavedPos. It keeps the stored position only if it still
 * overlaps the union of all screens' bounds. Otherwise each window is centred on the default
 * screen.
 */
package uk.co.norviria.pcitsabridge

import SelbeVan.AppSettings
import SelbeVan.WindowParams

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import java.awt.GraphicsConfiguration
import java.awt.GraphicsDevice
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.Toolkit

import uk.co.norviria.common.log.Log

fun main() {

    application {
        // If nothing is stored under "window_pos", a default AppSettings is decoded instead.
        val savedPosData = preferences.decodeValue(AppSettings.serializer(), "window_pos", AppSettings())
        // The pre-app state is built from the same settings as the main window, so it can sit
        // centred over where the main window will appear.
        val startPos = getPreAppWindowState(savedPosData)
        uk.co.norviria.pcitsabridge.ui.PreApplication(
            appName= BuildConfig.APP_NAME,
            operation= { deleteLogsFunc() },
            preferences = preferences,
            winPosState = startPos,
            close = { exitApplication() }
        )

        val windowState = loadWindowSettings(savedPosData)
        App(
            operation = { deleteLogsFunc() },
            logWriter = prefLogWriter,
            preferences = preferences,
            winPosState = windowState,
            closeApp = { exitApplication() }
        )
    }
}

@Composable
internal fun loadWindowSettings(startupSettings: AppSettings): WindowState {
    val savedPos = getSavedPos(startupSettings)
    return if (savedPos != null) {
        val wPos = WindowPosition(savedPos.x_pos.dp, savedPos.y_pos.dp)
        rememberWindowState(position = wPos, size = DpSize(savedPos.width.dp, savedPos.height.dp),
            placement = if (savedPos.full_screen) WindowPlacement.Maximized else WindowPlacement.Floating)
    } else {
        // With no usable saved position, the window opens at 1280 by 1010 centred on the default
        // screen.
        val defSize = Toolkit.getDefaultToolkit().screenSize
        val scrHeight: Int = defSize.height
        val scrWidth: Int = defSize.width

        val appWidth = 1280.coerceAtMost(scrWidth)
        val appHeight = 1010.coerceAtMost(scrHeight)

        // The edge sizes are taken from the fixed 1280 and 1010, not the coerced sizes. For
        // example, a 1920x1080 screen gives 320 and 35, but a 1366x768 screen gives a negative Y
        // edge.
        val edgeSizeX = (scrWidth - 1280) / 2
        val edgeSizeY = (scrHeight - 1010) / 2
        // A screen smaller than 1280 by 1010 in either direction gets a maximized window instead
        // of a centred one.
        if (edgeSizeX < 0 || edgeSizeY < 0) {
            rememberWindowState(placement = WindowPlacement.Maximized)
        } else {
            rememberWindowState(position = WindowPosition(edgeSizeX.dp, edgeSizeY.dp), size = DpSize(appWidth.dp, appHeight.dp))
        }
    }
}

@Composable
internal fun getPreAppWindowState(currentSettings: AppSettings): WindowState {
    val defSize = Toolkit.getDefaultToolkit().screenSize
    val scrHeight: Int = defSize.height
    val scrWidth: Int = defSize.width
    // The pre-app window is 1020 by 720, clipped to the screen size.
    val appWidth = 1020.coerceAtMost(scrWidth)
    val appHeight = 720.coerceAtMost(scrHeight)
    val savedPos = getSavedPos(currentSettings)
    return if (savedPos != null) {
        // centre the pre-app window over the saved main window
        val createdAtX: Int = savedPos.x_pos + (savedPos.width - appWidth) / 2
        val createdAtY: Int = savedPos.y_pos + (savedPos.height - appHeight) / 2
        val preAppWinPos = WindowPosition(createdAtX.dp, createdAtY.dp)
        rememberWindowState(position = preAppWinPos, size = DpSize(appWidth.dp, appHeight.dp))
    } else {
        val edgeSizeX = (scrWidth - appWidth) / 2
        val edgeSizeY = (scrHeight - appHeight) / 2
        val preAppWinPos = WindowPosition(edgeSizeX.dp, edgeSizeY.dp)
        rememberWindowState(position = preAppWinPos, size = DpSize(appWidth.dp, appHeight.dp))
    }
}

fun getSavedPos(appSettings: AppSettings): WindowParams? {
    // The union starts from an empty Rectangle and grows to cover every configuration of every
    // screen device.
    var virtualBounds = Rectangle()
    val ge: GraphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment()
    val gs: Array<out GraphicsDevice> = ge.screenDevices
    for (gd in gs) {
        val gc: Array<out GraphicsConfiguration> = gd.configurations
        for (i in gc.indices) {
            Log.d { "Found screen device ${gd.getIDstring()} with bounds ${gc[i].bounds}" }
            virtualBounds = virtualBounds.union(gc[i].bounds)
        }
    }
    Log.i { "Total virtual bounds are $virtualBounds" }
    // The saved position is kept if it overlaps the union's bounding box at all. For a union
    // spanning x 0 to 1920, x -200 with width 300 passes because -200 < 1920 and 100 > 0.
    appSettings.window_params?.let { savedPos ->
        // ensure that the saved position is actually still on a real screen and the window is a sensible size
        if (savedPos.width > 0 && savedPos.height > 0
            && savedPos.x_pos < virtualBounds.x + virtualBounds.width && (savedPos.x_pos + savedPos.width) > virtualBounds.x
            && savedPos.y_pos < virtualBounds.y + virtualBounds.height && (savedPos.y_pos + savedPos.height) > virtualBounds.y
        ) {
            return savedPos
        }
    }
    // Null is also returned when no window_params were saved.
    return null
}
