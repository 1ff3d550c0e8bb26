/*
 * Supplies reusable composable lambdas for a data-selection dialog: arrow icons for reordering, a
 * close icon for removing a file, and browse-button content, each created once as an object field.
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

@kotlin.Suppress("unused")
internal object SelectDataDialogContent {

  @JvmField
  val moveUpIcon: @Composable () -> Unit = { Icon(Icons.Default.ArrowUpward, "Move Up") }

  @JvmField
  val moveDownIcon: @Composable () -> Unit = { Icon(Icons.Default.ArrowDownward, "Move Down") }

  /**
   * The tint is read from the surrounding MaterialTheme when composed.
   */
  @JvmField
  val removeFileIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Close,
      contentDescription = "Remove File",
      tint = MaterialTheme.colorScheme.error
    )
  }

  /**
   * The RowScope receiver lets this fill a button's row content; the icon has no description
   * because the text labels it.
   */
  @JvmField
  val browseButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Add, null)
    Spacer(modifier = Modifier.width(8.dp))
    Text("Browse...")
  }
}
