package uk.co.norviria.updater

/**
 * What an update check of the app works with: the update server ([updateUrl], APP_UPDATER_URL
 * by default), the name the app's installers are published under ([appName]) and the version
 * that is running ([currentVersion]). Koin builds it per use from those three parameters.
 */
class AppUpdater(
    val updateUrl: String,
    val appName: String,
    val currentVersion: String
)
