package uk.co.norviria.pcitsabridge.data.print

import androidx.compose.runtime.Composable
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.Density
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.awt.print.PrinterException
import java.awt.print.Printable
import java.awt.print.PrinterJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.co.norviria.common.log.Log

class PrintUtil {
    companion object {
        private val printModelScope: CoroutineScope = CoroutineScope(Dispatchers.Main.immediate)
        fun printPages(
            images: List<BufferedImage>,
            onPrintError: (Throwable) -> Unit = { Log.e(messageString = "Print Error!", throwable = it) }
        ) {
            // The dialog runs on the main thread. Only the actual print moves to IO, so spooling
            // does not block the UI.
            printModelScope.launch(Dispatchers.Main) {
                try {
                    val job = PrinterJob.getPrinterJob()
                    // With no printer there is nothing to print to: a failure, not a cancelled dialog.
                    if (job.printService == null) throw PrinterException("No printer found")

                    // The print system calls this per page index, possibly repeatedly for one index,
                    // until NO_SUCH_PAGE comes back. An empty list prints nothing.
                    job.setPrintable { g, pf, pi ->
                        if (pi >= images.size) {
                            return@setPrintable Printable.NO_SUCH_PAGE
                        }

                        val image = images[pi]
                        val g2 = g as Graphics2D

                        // Set high quality rendering hints
                        g2.setRenderingHint(
                            RenderingHints.KEY_INTERPOLATION,
                            RenderingHints.VALUE_INTERPOLATION_BICUBIC
                        )

                        // Calculate scaling
                        val scale = minOf(
                            pf.imageableWidth / image.width,
                            pf.imageableHeight / image.height,
                        )

                        // Translate to imageable area origin before applying scale
                        g2.translate(pf.imageableX.toInt(), pf.imageableY.toInt())
                        // Translating before scaling keeps the offset in page points. Taking the
                        // smaller ratio keeps the aspect ratio: a 2118x3020 image on a 468x648 area
                        // gives min(0.221, 0.215) = 0.215, so height is the limit.
                        g2.scale(scale, scale)

                        // Draw the image directly (no additional translations)
                        g2.drawImage(image, 0, 0, null)

                        Printable.PAGE_EXISTS
                    }

                    // A cancelled dialog returns false, and nothing is printed.
                    if (job.printDialog()) {
                        withContext(Dispatchers.IO) {
                            job.print()
                        }
                    }
                } catch (e: Throwable) {
                    // Failures of the dialog (no display, no printer) and of print() reach this callback.
                    onPrintError(e)
                }
            }
        }

        fun generateImage(content: @Composable () -> Unit): BufferedImage {
            // At density 2, the 2118x3020 pixel canvas gives the content 1059x1510 dp to lay out.
            val imageComposeScene = ImageComposeScene(
                width = 2118, // TODO: figure this out from content
                height = 3020,
                density = Density(2f),
                content = content,
            )

            // The bitmap is converted before the scene is closed.
            val img = imageComposeScene.render().toComposeImageBitmap().toAwtImage()

            // Always close the scene when done
            imageComposeScene.close()

            return img
        }
    }
}
