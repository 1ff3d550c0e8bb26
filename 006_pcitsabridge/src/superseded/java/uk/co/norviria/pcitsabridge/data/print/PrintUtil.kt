/*
 * Renders Compose content off-screen into fixed-size AWT images and prints lists of such images on
 * a system printer, one image per page. generateImage draws a composable into a BufferedImage.
 * printPages shows the print dialog on the main dispatcher, then runs the blocking print on the IO
 * dispatcher, scaling each image to fit the page's printable area. Failures from the dialog or
 * from printing go to an error callback, whose default logs a message built by
 * printerErrorMessage.
 */
package uk.co.norviria.pcitsabridge.data.print

import androidx.compose.runtime.Composable
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.Density

import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.awt.print.Printable
import java.awt.print.PrinterIOException
import java.awt.print.PrinterJob

import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import uk.co.norviria.common.log.Log

class PrintUtil {
    companion object {
        private val printModelScope = CoroutineScope(Dispatchers.Main.immediate)

        fun printerErrorMessage(e: Throwable): String =
            when (e) {
                is PrinterIOException -> {
                    // The wrapped IOException's message is preferred, then its class name, then
                    // the wrapper's own class name.
                    val io = e.ioException
                    "Print failed: ${io?.message ?: io?.javaClass?.simpleName ?: e.javaClass.simpleName}"
                }
                else -> e.message ?: e.javaClass.simpleName
            }

        fun printPages(
            images: List<BufferedImage>,
            onPrintError: (Throwable) -> Unit = { Log.e("Print Error: ${printerErrorMessage(it)}", it) },
        ) {
            printModelScope.launch(Dispatchers.Main) {
                val printerJob = PrinterJob.getPrinterJob()
                printerJob.setPrintable { graphics, pageFormat, pageIndex ->
                    if (pageIndex >= images.size) Printable.NO_SUCH_PAGE else {
                        val image = images[pageIndex]
                        val g = (graphics as Graphics2D)

                        g.setRenderingHint(
                            RenderingHints.KEY_INTERPOLATION,
                            RenderingHints.VALUE_INTERPOLATION_BICUBIC,
                        )

                        // Fit the image into the printable area, keeping its aspect ratio
                        g.translate(pageFormat.imageableX.toInt(), pageFormat.imageableY.toInt())
                        // The smaller ratio wins, so both sides fit. For example, a 2118x3020
                        // image on a 468x648 area gives min(0.221, 0.2146) = 0.2146.
                        val scale = min(
                            pageFormat.imageableWidth / image.width,
                            pageFormat.imageableHeight / image.height
                        )
                        g.scale(scale, scale)

                        g.drawImage(image, 0, 0, null)
                        Printable.PAGE_EXISTS
                    }
                }
                // Null marks a dialog failure that was already reported, and false means the
                // dialog was cancelled. Only true goes on to print.
                val canPrint: Boolean? =
                    try {
                        printerJob.printDialog()
                    } catch (t: Throwable) {
                        onPrintError(t)
                        null
                    }

                if (canPrint == true) {
                    withContext(Dispatchers.IO) {
                        try {
                            printerJob.print()
                        } catch (t: Throwable) {
                            onPrintError(t)
                        }
                    }
                }
            }
        }

        fun generateImage(content: @Composable () -> Unit): BufferedImage {
            val scene = ImageComposeScene(
                width = 2118,
                height = 3020,
                density = Density(2f),
                content = content
            )
            val image = scene.render()
            val bufferedImage = image.toComposeImageBitmap().toAwtImage()
            // The scene is closed only after rendering and conversion, so the returned image is
            // produced before the scene is released.
            scene.close()
            return bufferedImage
        }
    }
}
