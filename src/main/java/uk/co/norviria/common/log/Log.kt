package uk.co.norviria.common.log

import co.touchlab.kermit.LogWriter
import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import co.touchlab.kermit.mutableLoggerConfigInit
import co.touchlab.kermit.platformLogWriter
import java.io.File
import java.time.LocalDateTime
import uk.co.norviria.common.app.ApplicationSettings
import uk.co.norviria.common.app.appSettingsFolder

/**
 * The shared logger: console output plus `<app name>.log` in the app settings folder once the
 * application name is configured, so the log goes into the app-data zip.
 */
object Log : Logger(mutableLoggerConfigInit(platformLogWriter(), FileLogWriter), ApplicationSettings.appName ?: "")

private object FileLogWriter : LogWriter() {
    private var file: File? = null

    override fun log(severity: Severity, message: String, tag: String, throwable: Throwable?) {
        val name = ApplicationSettings.appName ?: return
        runCatching {
            val logFile = file ?: appSettingsFolder().resolve("$name.log").toFile().also { file = it }
            synchronized(this) {
                logFile.appendText("${LocalDateTime.now()} ${severity.name.first()} $message\n")
                throwable?.let { logFile.appendText(it.stackTraceToString() + "\n") }
            }
        }
    }
}
