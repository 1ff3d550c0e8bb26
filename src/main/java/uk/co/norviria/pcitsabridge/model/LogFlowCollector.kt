/*
 * Receives AppMessages and routes each one by severity to the platform log and to a timestamped,
 * colour-coded line appended to the StartupModel log flow. ALERT, WARN and ERROR messages are also
 * added to the model's alert list, and TOAST messages are re-emitted on the toast flow. The
 * collector holds no state of its own and writes only into the StartupModel it was given.
 */
package uk.co.norviria.pcitsabridge.model

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle

import kotlinx.coroutines.flow.FlowCollector

import uk.co.norviria.common.log.Log
import uk.co.norviria.pcitsabridge.ui.theme.Amber
import uk.co.norviria.pcitsabridge.ui.theme.Black
import uk.co.norviria.pcitsabridge.ui.theme.LighterGray
import uk.co.norviria.pcitsabridge.ui.theme.MediumGray
import uk.co.norviria.pcitsabridge.ui.theme.PaleRed
import uk.co.norviria.pcitsabridge.ui.theme.Red
import uk.co.norviria.pcitsabridge.util.Util

class LogFlowCollector(private val startupModel: StartupModel) : FlowCollector<AppMessage> {
    override suspend fun emit(msg: AppMessage) {
        // Newlines are flattened to spaces so each message takes one line in the log view, while
        // the platform log keeps the original text.
        val logMsg = "${Util.getLocalDateTimeString(msg.instant)} ${msg.message.replace("\n", " ")}"
        when (msg.severity) {
            AppMessage.Severity.DEBUG -> {
                Log.d(msg.message)
                // A one-letter prefix marks the severity in the log view, for example "D" here and
                // "P" for toasts.
                startupModel._logFlow.value += AnnotatedString("D $logMsg", SpanStyle(color = MediumGray))
            }
            AppMessage.Severity.INFO -> {
                Log.i(msg.message)
                startupModel._logFlow.value += AnnotatedString("I $logMsg", SpanStyle(color = Black))
            }
            AppMessage.Severity.ALERT -> {
                // Alerts go to the platform log at info level but are still added to the alert
                // list.
                Log.i(msg.message)
                startupModel.alertMessages.add(msg)
                startupModel._logFlow.value += AnnotatedString("A $logMsg", SpanStyle(color = PaleRed))
            }
            AppMessage.Severity.WARN -> {
                Log.w(msg.message)
                startupModel._logFlow.value += AnnotatedString("W $logMsg", SpanStyle(color = Amber))
                startupModel.alertMessages.add(msg)
            }
            AppMessage.Severity.ERROR -> {
                Log.e(msg.message)
                startupModel.alertMessages.add(msg)
                startupModel._logFlow.value += AnnotatedString("E $logMsg", SpanStyle(color = Red))
            }
            AppMessage.Severity.TOAST -> {
                Log.i(msg.message)
                // Toasts are logged at info level and sent to the toast flow before they are
                // written to the log view.
                startupModel._toastMessageFlow.emit(msg)
                startupModel._logFlow.value += AnnotatedString("P $logMsg", SpanStyle(color = Black))
            }
            else -> {
                Log.v { msg.message }
                startupModel._logFlow.value += AnnotatedString("V $logMsg", SpanStyle(color = LighterGray))
            }
        }
    }
}
