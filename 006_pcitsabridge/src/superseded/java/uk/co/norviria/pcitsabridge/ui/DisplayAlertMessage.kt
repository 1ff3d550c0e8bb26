/*
 * Shows a set of app messages in one dialog, with the messages written as Markdown. The messages
 * are joined into one Markdown string, and the most severe message picks the dialog's title and
 * icon. The text is then parsed with the commonmark parser and drawn with RichText inside a
 * scrollable, selectable column. A vertical scrollbar shares the column's scroll state.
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
import androidx.compose.runtime.snapshots.SnapshotStateSet
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.unit.dp
import com.halilibo.richtext.commonmark.CommonmarkAstNodeParser
import com.halilibo.richtext.markdown.BasicMarkdown
import com.halilibo.richtext.ui.material3.RichText
import com.halilibo.richtext.ui.RichTextStyle
import com.halilibo.richtext.ui.string.RichTextStringStyle
import mtd.composeapp.generated.resources.Res
import mtd.composeapp.generated.resources.error
import mtd.composeapp.generated.resources.information
import mtd.composeapp.generated.resources.warning
import org.jetbrains.compose.resources.stringResource
import uk.co.norviria.pcitsabridge.model.AppMessage

/**
 * Reading the SnapshotStateSet here subscribes this composable to it, so adding or removing a
 * message rebuilds the text, title and icon on recomposition.
 */
@Composable
fun DisplayAlertMessages(alertMessages: SnapshotStateSet<AppMessage>, onDismiss: () -> Unit) {
    // Iteration order of the set decides the order of messages in the dialog, and an empty set
    // yields an empty body.
    val markDown = buildString {
        alertMessages.forEach {
            // Markdown treats a single newline as a soft break, so doubling it keeps each line
            // apart. For example "a\nb" becomes "a\n\nb", which renders as two paragraphs instead
            // of "a b".
            val msg = it.message.replace("\n", "\n\n")
            // The trailing blank line ends the message's last paragraph, so the next message
            // starts a new one.
            append(msg).append('\n').append('\n')
        }
    }
    // Both vals are assigned exactly once in every branch of the when below, which the else makes
    // exhaustive.
    val title: String
    val icon: ImageVector

    // Branch order sets the priority: a set holding both ERROR and WARN messages gets the error
    // title. A set with neither, including an empty one, falls through to information.
    when {
        alertMessages.any { it.severity == AppMessage.Severity.ERROR } -> {
            title = stringResource(Res.string.error)
            icon = Icons.Default.Error
        }
        alertMessages.any { it.severity == AppMessage.Severity.WARN } -> {
            title = stringResource(Res.string.warning)
            icon = Icons.Default.Warning
        }
        else -> {
            title = stringResource(Res.string.information)
            icon = Icons.Default.Info
        }
    }

    AppDialog(title,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(imageVector = icon, contentDescription = title,
                    tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(8.dp))
                Text(text = title, style = MaterialTheme.typography.titleLarge)
            }
        },
        minWidth = 900.dp, minHeight = 400.dp,
        onDismiss = onDismiss,
    ) {
        // The same state drives the column's scrolling and the scrollbar's adapter, so the thumb
        // tracks the content.
        val scrollState = rememberScrollState()
        SelectionContainer {
            Box(modifier = Modifier.fillMaxSize()) {
                Column(modifier = Modifier.fillMaxSize().verticalScroll(scrollState),
                    verticalArrangement = Arrangement.SpaceAround
                ) {
                    val parser = CommonmarkAstNodeParser()
                    val astNode = parser.parse(markDown)
                    RichText(style = RichTextStyle(stringStyle = RichTextStringStyle(
                        linkStyle = TextLinkStyles(style = SpanStyle(color = MaterialTheme.colorScheme.primary)))
                    )) {
                        BasicMarkdown(astNode)
                    }
                }
                // Aligned to the Box's right edge, the scrollbar overlays the content rather than
                // taking its own column.
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(scrollState),
                    modifier = Modifier.align(Alignment.CenterEnd).width(16.dp).fillMaxHeight(),
                )
            }
        }
    }
}
