package uk.co.norviria.pcitsabridge.ui

import java.awt.image.BufferedImage
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import uk.co.norviria.pcitsabridge.StandInFixture
import uk.co.norviria.pcitsabridge.model.AppMessage

/** A print that reaches no printer (here there is none, nor a display) is shown as an error alert. */
class PrintTest {
    @Test
    fun printWithoutPrinterIsShownAsAnErrorAlert() = runBlocking(Dispatchers.Main) {
        val appModel = StandInFixture.appModel()

        printPagesAction(appModel, listOf(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)))

        withTimeout(10.seconds) { while (appModel.alertMessages.isEmpty()) delay(20) }
        assertEquals(AppMessage.Severity.ERROR, appModel.alertMessages.single().severity)
        appModel.startupModel.shutdown()
    }
}
