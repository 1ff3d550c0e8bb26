package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import uk.co.norviria.pcitsabridge.model.AppMessage

/**
 * The toast currently shown and the callback that clears it, handed down so dialog windows can
 * show the same toast.
 */
data class ToastState(val message: AppMessage?, val onDismiss: () -> Unit)

val LocalToastState = staticCompositionLocalOf { ToastState(null) {} }

/**
 * Shows the message at the bottom of the window; it is dismissed on a click or after a few
 * seconds. Nothing is shown while the message is null.
 */
@Composable
fun ToastHost(message: AppMessage?, onDismiss: () -> Unit) {
    if (message == null) return
    // Keyed on the message, so a newer toast restarts the timer.
    LaunchedEffect(message) {
        delay(4000L)
        onDismiss()
    }
    Box(modifier = Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.BottomCenter) {
        Surface(
            modifier = Modifier.widthIn(max = 600.dp).clickable { onDismiss() },
            shape = RoundedCornerShape(8.dp),
            color = MaterialTheme.colorScheme.inverseSurface,
            contentColor = MaterialTheme.colorScheme.inverseOnSurface,
            tonalElevation = 6.dp,
            shadowElevation = 6.dp,
        ) {
            Text(message.message, modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp))
        }
    }
}
