/*
 * Builds timestamped messages with a severity and pushes them onto a shared flow through companion
 * helpers, each suspending on emit until the flow accepts the message.
 */
package uk.co.norviria.pcitsabridge.model

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlin.time.Clock
import kotlin.time.Instant

data class AppMessage(
    val message: String,
    val severity: Severity,
    val instant: Instant = Clock.System.now()
) {
    /**
     * Enums compare by declaration order, so this order ranks TRACE lowest and ERROR highest, with
     * TOAST and ALERT between INFO and WARN.
     */
    enum class Severity {
        TRACE,
        DEBUG,
        INFO,
        TOAST,
        ALERT,
        WARN,
        ERROR
    }

    companion object {
        /**
         * The helpers cover five severities; TRACE and DEBUG have none.
         */
        suspend fun info(flow: MutableSharedFlow<AppMessage>, msg: String) = flow.emit(AppMessage(msg, Severity.INFO))
        suspend fun toast(flow: MutableSharedFlow<AppMessage>, msg: String) = flow.emit(AppMessage(msg, Severity.TOAST))
        suspend fun warn(flow: MutableSharedFlow<AppMessage>, msg: String) = flow.emit(AppMessage(msg, Severity.WARN))
        suspend fun alert(flow: MutableSharedFlow<AppMessage>, msg: String) = flow.emit(AppMessage(msg, Severity.ALERT))
        suspend fun error(flow: MutableSharedFlow<AppMessage>, msg: String) = flow.emit(AppMessage(msg, Severity.ERROR))
    }
}
