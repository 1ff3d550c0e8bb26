/*
 * Works out the starting position and size of the desktop window for a Compose app whose content
 * is mainComposeApp. loadWindowSettings first asks getSavedPos for stored window parameters.
 * getSavedPos accepts them only if they fall at least partly inside the combined area of all
 * attached screens. Otherwise loadWindowSettings builds a centred default window, or a maximized
 * one on small screens. getPreAppWindowState separately centres a smaller 1020x720 window.
 */
package uk.co.norviria.pcitsabridge

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import java.awt.GraphicsDevice
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.Toolkit

import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.data.AppSettings
import uk.co.norviria.pcitsabridge.data.WindowParams

/**
 * Starts the Compose desktop event loop and shows whatever windows mainComposeApp declares.
 */
fun main() = application {
    mainComposeApp()
}

@Composable
private fun loadWindowSettings(
    startupSettings: AppSettings,
    ): WindowState {
    // A null here means either nothing was saved or the saved rectangle lies entirely off every
    // screen, so the default layout is used instead.
    val savedSettings = getSavedPos(startupSettings)
    val windowState = if (savedSettings != null) {
        rememberWindowState(
            position = WindowPosition(
                x = savedSettings.xPos.dp,
                y = savedSettings.yPos.dp,
            ),
            size = DpSize(
                width = savedSettings.width.dp,
                height = savedSettings.height.dp,
            )
        )
    } else {
        val screenDimensions = Toolkit.getDefaultToolkit().screenSize
        val screenHeight = screenDimensions.height
        val screenWidth = screenDimensions.width
        val useWidth = 1280.coerceAtMost(screenWidth)
        val useHeight = 1010.coerceAtMost(screenHeight)
        // The offsets use the full 1280x1010 rather than the coerced size, so on a 1920x1080
        // screen this gives x 320 and y 35.
        val xpos = (screenWidth - 1280) / 2
        val ypos = (screenHeight - 1010) / 2
        // Any screen narrower than 1280 or shorter than 1010 makes an offset negative, e.g.
        // 1366x768 gives ypos -121, and the window opens maximized instead.
        val maximizeWindow = xpos < 0 || ypos < 0
        if (maximizeWindow)
        {
            rememberWindowState(placement = WindowPlacement.Maximized)
        } else
        {
            rememberWindowState(
                position = WindowPosition(
                    x = xpos.dp,
                    y = ypos.dp,
                ),
                size = DpSize(
                    width = useWidth.dp,
                    height = useHeight.dp,
                )
            )
        }
    }
    return windowState
}

@Composable
private fun getPreAppWindowState(): WindowState {
    val screenDimensions = Toolkit.getDefaultToolkit().screenSize
    val screenHeight = screenDimensions.height
    val screenWidth = screenDimensions.width
    val useWidth = 1020.coerceAtMost(screenWidth)
    val useHeight = 720.coerceAtMost(screenHeight)
    // The size is clamped to the screen first, so the offsets never go negative: 1920x1080 gives
    // 450,180 and an 800x600 screen gives 0,0.
    val xpos = (screenWidth - useWidth) / 2
    val ypos = (screenHeight - useHeight) / 2

    val windowState = rememberWindowState(
            position = WindowPosition(
                x = xpos.dp,
                y = ypos.dp,
            ),
            size = DpSize(
                width = useWidth.dp,
                height = useHeight.dp,
            )
        )
    return windowState
}

fun getSavedPos(appSettings: AppSettings): WindowParams? {
    var overallScreenBounds = Rectangle(0,0,0,0)
    val ge: GraphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment()
    val gs: Array<GraphicsDevice> = ge.screenDevices

    // Uniting the bounds of every configuration of every device yields one rectangle covering the
    // whole multi-monitor desktop.
    for (gd: GraphicsDevice in gs) {
        val gc = gd.configurations

        for (config in gc) {
            Log.d { "Found screen device ${gd.iDstring} with bounds ${config.bounds}" }
            overallScreenBounds = overallScreenBounds.union(config.bounds)
        }

    }
    Log.i { "Total virtual bounds are $overallScreenBounds" }
    // Check the bounds look sensible
    if (appSettings.windowParams != null) {
        // Requires a positive size and any overlap with the desktop rectangle, so a window at xPos
        // -100 with width 500 still passes because -100 + 500 exceeds an x origin of 0.
        if (appSettings.windowParams!!.width > 0
            && appSettings.windowParams!!.height > 0
            && appSettings.windowParams!!.xPos < overallScreenBounds.x + overallScreenBounds.width
            && appSettings.windowParams!!.xPos + appSettings.windowParams!!.width > overallScreenBounds.x
            && appSettings.windowParams!!.yPos < overallScreenBounds.y + overallScreenBounds.height
            && appSettings.windowParams!!.yPos + appSettings.windowParams!!.height > overallScreenBounds.y
        ) {
            return appSettings.windowParams
        }
    }
    return null
}
