/*
 * Keeps icon and button-label content as composable lambdas stored in object properties, so each
 * lambda is created once and can be handed to any slot that takes composable content.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable content used by the select data dialog.
internal object SelectDataDialogContent {
  /**
   * The content description is what accessibility services read out, since the icon has no visible
   * text of its own.
   */
  internal val moveUpIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.ArrowUpward, contentDescription = "Move Up")
  }

  internal val moveDownIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.ArrowDownward, contentDescription = "Move Down")
  }

  /**
   * The error tint comes from whatever MaterialTheme is active where the lambda is composed, so it
   * follows the theme's colours.
   */
  internal val removeFileIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Close, contentDescription = "Remove File", tint =
        MaterialTheme.colorScheme.error)
  }

  /**
   * The RowScope receiver means this can only run inside row-style content, such as a button's
   * content slot, where the icon, an 8 dp gap and the label sit side by side.
   */
  internal val browseButtonContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Default.Add, contentDescription = null)
    Spacer(modifier = Modifier.width(width = 8.dp))
    Text(text = "Browse...")
  }
}
