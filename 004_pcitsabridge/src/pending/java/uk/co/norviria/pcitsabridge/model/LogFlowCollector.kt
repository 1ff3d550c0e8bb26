package uk.co.norviria.pcitsabridge.model

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle

import kotlinx.coroutines.flow.FlowCollector

import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.ui.theme.amber
import uk.co.norviria.pcitsabridge.ui.theme.black
import uk.co.norviria.pcitsabridge.ui.theme.lighterGray
import uk.co.norviria.pcitsabridge.ui.theme.mediumGray
import uk.co.norviria.pcitsabridge.ui.theme.paleRed
import uk.co.norviria.pcitsabridge.ui.theme.red
import uk.co.norviria.pcitsabridge.util.Util

/**
 * Turns each AppMessage into a platform log entry plus a colour-coded line appended to
 * startupModel._logFlow, with a one-letter severity prefix.
 */
class LogFlowCollector(private val startupModel: StartupModel) : FlowCollector<AppMessage> {
    override suspend fun emit(msg: AppMessage) {
        // Newlines are flattened to spaces so each message stays on one line in the shown log; the
        // platform log still gets the raw text.
        val logMsg = "${Util.getLocalDateTimeString(msg.instant)} ${msg.message.replace("\n", " ")}"
        when (msg.severity) {
            AppMessage.Severity.DEBUG -> {
                Log.d(msg.message)
                startupModel._logFlow.value += AnnotatedString("D $logMsg", SpanStyle(color = mediumGray))
            }
            AppMessage.Severity.INFO -> {
                Log.i(msg.message)
                startupModel._logFlow.value += AnnotatedString("I $logMsg", SpanStyle(color = black))
            }
            AppMessage.Severity.ALERT -> {
                Log.i(msg.message)
                // ALERT, WARN and ERROR are also queued in alertMessages.
                startupModel.alertMessages.add(msg)
                startupModel._logFlow.value += AnnotatedString("A $logMsg", SpanStyle(color = paleRed))
            }
            AppMessage.Severity.WARN -> {
                Log.w(msg.message)
                startupModel._logFlow.value += AnnotatedString("W $logMsg", SpanStyle(color = amber))
                startupModel.alertMessages.add(msg)
            }
            AppMessage.Severity.ERROR -> {
                Log.e(msg.message)
                startupModel.alertMessages.add(msg)
                startupModel._logFlow.value += AnnotatedString("E $logMsg", SpanStyle(color = red))
            }
            AppMessage.Severity.TOAST -> {
                Log.i(msg.message)
                // TOAST uses the "P" prefix and also goes to the toast flow.
                startupModel._toastMessageFlow.emit(msg)
                startupModel._logFlow.value += AnnotatedString("P $logMsg", SpanStyle(color = black))
            }
            else -> {
                Log.v { msg.message }
                startupModel._logFlow.value += AnnotatedString("V $logMsg", SpanStyle(color = lighterGray))
            }
        }
    }
}
