package uk.co.norviria.common.app

import io.github.vinceglb.filekit.FileKit

/**
 * Names the application for the shared library: the name picks the app's settings folder
 * (appSettingsFolder) and its log file. Set once at start-up, before settings or logs are used.
 */
object ApplicationSettings {
    var appName: String? = null
        private set

    fun configureAppName(name: String) {
        appName = name
        FileKit.init(appId = name)
    }
}
