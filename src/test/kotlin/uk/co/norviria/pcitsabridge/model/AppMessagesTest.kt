/*
 * Checks how the startup model turns posted messages into what the screens read. Info, warning and
 * error posts become log lines coloured by level until the log is cleared. Alerts collect in a
 * list until they are cleared, and toasts reach only their own flow. Each test runs on the Main
 * dispatcher against a model made for that test instance and shut down after it.
 */
package uk.co.norviria.pcitsabridge.model

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import uk.co.norviria.pcitsabridge.StandInFixture
import uk.co.norviria.pcitsabridge.ui.theme.Amber
import uk.co.norviria.pcitsabridge.ui.theme.Black
import uk.co.norviria.pcitsabridge.ui.theme.Red

/** The log window's lines, the alerts and the toasts, as the screens read them. */
class AppMessagesTest {
    /**
     * Each test instance starts its own model, and stop shuts it down after the test.
     */
    private val model = StandInFixture.startupModel()

    @AfterTest
    fun stop() = model.shutdown()

    @Test
    fun postedMessagesBecomeLogLinesColouredByLevelUntilCleared() = runBlocking(Dispatchers.Main) {
        model.postInfoMessage("one")
        model.postWarningMessage("two")
        model.postErrorMessage("three")

        // The posts land asynchronously, so the test waits for the line of the last post, "three",
        // before it reads the log. It gives up after ten seconds.
        val lines = withTimeout(10.seconds) { model.logFlow.first { log -> log.any { it.text.endsWith("three") } } }
        // Each line starts with its level letter and a space and ends with its text. The inner
        // single() also requires exactly one span style on the line.
        val colours = listOf("I" to "one", "W" to "two", "E" to "three").map { (level, text) ->
            lines.single { it.text.startsWith("$level ") && it.text.endsWith(text) }.spanStyles.single().item.color
        }
        assertEquals(listOf(Black, Amber, Red), colours)
        model.clearLog()
        assertTrue(model.logFlow.value.isEmpty())
    }

    @Test
    fun alertsStayUntilDismissedAndToastsReachTheToastFlow() = runBlocking(Dispatchers.Main) {
        // UNDISPATCHED starts the collector at once, so first() is already waiting when the toast
        // is posted.
        val toast = async(start = CoroutineStart.UNDISPATCHED) { model.toastMessageFlow.first() }
        model.postAlertMessage("Zipped")
        model.postToastMessage("Saved")

        assertEquals("Saved", withTimeout(10.seconds) { toast.await() }.message)
        // The alerts are read from a plain list rather than a flow, so the test polls every 20 ms
        // until "Zipped" appears.
        withTimeout(10.seconds) { while (model.alertMessages.none { it.message == "Zipped" }) delay(20) }
        assertTrue(model.alertMessages.none { it.message == "Saved" })
        model.clearPersistWarning()
        assertTrue(model.alertMessages.isEmpty())
    }
}
