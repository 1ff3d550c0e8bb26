package uk.co.norviria.common.app

import io.github.vinceglb.filekit.FileKit
import io.github.vinceglb.filekit.createDirectories
import io.github.vinceglb.filekit.filesDir
import io.github.vinceglb.filekit.resolve

import java.nio.file.Path

/**
 * Returns the platform app settings folder path ensuring the application name must be configured
 * by the application before calling.
 */
fun appSettingsFolder(childFolder: String = ""): Path {
    val app = ApplicationSettings.appName
    // Throws IllegalArgumentException when no app name is configured.
    require(app != null) {
        "Application name is not configured. Call ApplicationSettings.configureAppName(...) in your app before using logging/settings."
    }
    // An empty child name means the files folder itself.
    val base = if (childFolder.isEmpty()) FileKit.filesDir else FileKit.filesDir.resolve(childFolder)
    // Created before returning so callers can write straight away.
    base.createDirectories()
    return base.file.toPath()
}
