package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberDialogState
import java.awt.Dimension
import mtd.composeapp.generated.resources.Res
import mtd.composeapp.generated.resources.ok
import org.jetbrains.compose.resources.stringResource
import uk.co.norviria.pcitsabridge.ui.theme.AppTheme

// Default title control; when used, no title row is shown
private val NoTitleControl: @Composable () -> Unit = {}

/**
 * @param title The title of the dialog window
 * @param titleControl Composable that will wrap the title at the top of the dialog, can be used for example for a title and close X button
 * @param width The starting width of the dialog window
 * @param height The starting height of the dialog window
 * @param resizable Can the dialog be resized by the user
 * @param onDismiss Called when the dialog wants to be dismissed
 * @param controlRow Control row to add at the bottom of the dialog, defaults to an OK button row
 * @param content The content of the dialog in the main window
 */
@Composable
fun AppDialog(
    title: String,
    titleControl: (@Composable (() -> Unit)) = NoTitleControl,
    width: Dp? = null,
    height: Dp? = null,
    resizable: Boolean = true,
    onDismiss: () -> Unit,
    controlRow: (@Composable () -> Unit) = {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // The default OK button dismisses the same way as closing the window.
            DialogButton(stringResource(Res.string.ok), onClick = onDismiss)
        }
    },
    content: @Composable (() -> Unit),
) {
    // Create a state for the dialog window
    val dialogState = rememberDialogState(
        position = WindowPosition(Alignment.Center),
        width = width ?: 600.dp,
        height = height ?: 400.dp,
    )


    // Closing the window only calls onDismiss; the dialog stays open until the caller stops
    // composing AppDialog.
    DialogWindow(
        onCloseRequest = onDismiss,
        state = dialogState,
        title = title,
        resizable = resizable,
    ) {
        AppTheme {
            // Get the screen size
            val screenBounds = window.graphicsConfiguration.bounds
            // The window may take up to 95% of its screen, e.g. a 1920x1080 screen gives a maximum
            // of 1824x1026.
            val maxWidth = (screenBounds.width * 0.95).toInt()
            val maxHeight = (screenBounds.height * 0.95).toInt()

            // Keyed on Unit, this runs once while the dialog stays in composition, so the limits
            // come from the screen the window first opened on and are not recomputed if it moves.
            LaunchedEffect(Unit) {
                // Dialog Window MUST use AWT directly to set max size
                window.maximumSize = Dimension(maxWidth, maxHeight)

                // Clamp intial size if larger than max bounds
                if (window.width > maxWidth ||
                    window.height > maxHeight
                ) {
                    // Only the overflowing side shrinks; a side already within the limit keeps its
                    // size.
                    val newWidth = window.width.coerceAtMost(maxWidth)
                    val newHeight = window.height.coerceAtMost(maxHeight)
                    window.setSize(newWidth, newHeight)

                    // Also re-center the window
                    val centerX = screenBounds.x + (screenBounds.width - newWidth) / 2
                    // Adding the screen origin keeps the window on its own screen when that screen
                    // is not at 0,0, e.g. x 1920, width 1920 and newWidth 1824 give 1968.
                    val centerY = screenBounds.y + (screenBounds.height - newHeight) / 2
                    window.setLocation(centerX, centerY)
                }
            }

            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colorScheme.background,
            ) {
                Column(modifier = Modifier.fillMaxSize().padding(12.dp)) {
                    // Identity check against the shared default, so passing any other lambda, even
                    // an empty one, still adds the padded title row.
                    if (titleControl !== NoTitleControl) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) { titleControl() }
                    }

                    // weight(1f) gives this box all the height left over, so controlRow stays at
                    // the bottom.
                    Surface(
                        modifier = Modifier
                            .border(
                                width = 1.dp,
                                color = MaterialTheme.colorScheme.outline,
                                shape = RoundedCornerShape(12.dp),
                            )
                            .fillMaxWidth() // Ensure content box expands
                            .weight(1f), // Fill the space above the button row
                        shape = RoundedCornerShape(12.dp),
                        color = MaterialTheme.colorScheme.surface,
                    ) {
                        // The content lambda is executed here
                        Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                            content()
                        }
                    }

                    // Button Row at the bottom
                    controlRow()
                }
            }

            // Toasts are hosted inside this window, so they appear within the dialog.
            val toastState = LocalToastState.current
            ToastHost(message = toastState.message, toastState.onDismiss)
        }
    }
}

@Composable
fun DialogButton(title: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = { onClick() },
        enabled = enabled,
    ) {
        Text(title)
    }
}
