/*
 * Shows all the given application messages in one dialog, rendered as markdown. The messages are
 * joined into a single markdown string, and the most severe level present picks the dialog's title
 * and icon. The text sits in a scrollable, selectable area beside a scrollbar that uses the same
 * scroll state. Dismissal goes straight to the caller through onDismiss, and this composable never
 * changes the set itself.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.halilibo.richtext.commonmark.CommonmarkAstNodeParser
import com.halilibo.richtext.markdown.BasicMarkdown
import com.halilibo.richtext.markdown.node.AstNode
import com.halilibo.richtext.ui.RichTextScope
import mtd.composeapp.generated.resources.Res
import mtd.composeapp.generated.resources.error
import mtd.composeapp.generated.resources.information
import mtd.composeapp.generated.resources.warning
import org.jetbrains.compose.resources.stringResource
import uk.co.norviria.pcitsabridge.model.AppMessage
import androidx.compose.runtime.snapshots.SnapshotStateSet

/**
 * Because the set is snapshot state and is read during composition, adding or removing messages
 * recomposes the dialog with the new text and severity.
 */
@Composable
fun DisplayAlertMessages(
    alertMessages: SnapshotStateSet<AppMessage>,
    onDismiss: () -> Unit
) {
    // Each message becomes its own markdown paragraph
    val markDown = buildString {
        // Two newlines leave a blank line between messages, so markdown does not merge them into
        // one paragraph. An empty set gives an empty string and an empty body.
        alertMessages.forEach { append(it.message).append('\n').append('\n') }
    }

    // The branches are checked in order, so ERROR outranks WARN. For example, one WARN plus one
    // ERROR gives the error title and icon. A set with neither, including an empty set, falls to
    // information.
    val (title, icon) = when {
        alertMessages.any { it.severity == AppMessage.Severity.ERROR } ->
            stringResource(Res.string.error) to Icons.Default.Error
        alertMessages.any { it.severity == AppMessage.Severity.WARN } ->
            stringResource(Res.string.warning) to Icons.Default.Warning
        else ->
            stringResource(Res.string.information) to Icons.Default.Info
    }


    AppDialog(
        title = title,
        titleContent = {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The title doubles as the icon's content description, giving accessibility
                    // tools the same label.
                    Icon(
                        imageVector = icon,
                        contentDescription = title,
                        tint = MaterialTheme.colorScheme.primary
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleLarge,
                    )
                }
            },
        width = 900.dp,
        height = 400.dp,
        onDismiss = onDismiss,
        scrollableContent = {
            val scrollState = rememberScrollState()
            SelectionContainer() {
                // The Box overlays the scrollbar on the text column instead of placing them side
                // by side.
                Box(modifier = Modifier.fillMaxSize()) {

                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(scrollState),
                        verticalArrangement = Arrangement.SpaceAround,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The parser runs inside the scrollable content, so the markdown is parsed
                        // again each time this content recomposes.
                        val parser = CommonmarkAstNodeParser()
                        val astNode: AstNode = parser.parse(markDown)
                        RichTextScope.BasicMarkdown(astNode)
                    }
                    // The scrollbar is built from the column's scrollState, so its thumb follows
                    // the text and dragging it scrolls the column.
                    VerticalScrollbar(
                        adapter = rememberScrollbarAdapter(scrollState),
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .width(16.dp)
                            .fillMaxHeight()
                    )
                }
            }
        }
    )
}
