/*
 * Shows an InfoMessage in an 800 by 500 dp AppDialog: its markdown body is parsed and drawn as
 * rich text, followed by a "Don't show again" checkbox, all inside one scrolling column with a
 * scrollbar beside it. The checkbox state lives only in this composable and is read just once,
 * when the dialog is dismissed, to decide which id goes back to the caller.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.unit.dp

import com.halilibo.richtext.commonmark.CommonmarkAstNodeParser
import com.halilibo.richtext.markdown.BasicMarkdown
import com.halilibo.richtext.ui.RichTextStyle
import com.halilibo.richtext.ui.material3.RichText
import com.halilibo.richtext.ui.string.RichTextStringStyle

import uk.co.norviria.InfoMessage

/**
 * onDismiss gets msg.id when the box is ticked and -1 otherwise; for example, message 7 closed
 * with the box ticked reports 7, and closed unticked reports -1.
 */
@Composable
fun InfoMessageDialog(msg: InfoMessage, onDismiss: (Int) -> Unit) {

    // Keyed on msg, so the tick resets to unticked whenever a different message is shown instead
    // of carrying over.
    var dontShowAgain = remember(msg) { mutableStateOf(false) }
    // The dismiss lambda reads dontShowAgain.value at the moment of dismissal, so the latest tick
    // counts rather than the value captured at composition.
    AppDialog(title = msg.title,
        width = 800.dp,
        height = 500.dp,
        onDismiss = {
            val id = if (dontShowAgain.value) msg.id else -1
            onDismiss(id)
        }
    ) {

        val scrollState = rememberScrollState()


        Box(Modifier.fillMaxSize()) {

            // The end padding of 16 dp equals the scrollbar's width, so the text stays clear of
            // the scrollbar that the Box draws over its right edge.
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .padding(start = 30.dp, end = 16.dp)
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.SpaceBetween
            ) {


                // Turns the two-character sequence backslash-n into a real line break, so text
                // stored as "a\nb" renders on two lines.
                val markdown = msg.markdown.replace("\\n", "\n")

                // use a richtext component to render the markdown
                val parser = CommonmarkAstNodeParser()
                // Neither the parser nor the resulting node is remembered, so the markdown is
                // parsed again on every recomposition of this column.
                val astNode = parser.parse(markdown)

                // Only the link colour is changed here, to the theme's primary colour; all other
                // text styling keeps the RichTextStyle defaults.
                RichText(
                    style = RichTextStyle(
                        stringStyle = RichTextStringStyle(
                            linkStyle = TextLinkStyles(
                                style = SpanStyle(color = MaterialTheme.colorScheme.primary)
                            )
                        ),
                    ),
                ) {
                    BasicMarkdown(astNode)
                }

                Row (verticalAlignment = Alignment.CenterVertically) {
                    Text("Don't show again")
                    Spacer(modifier = Modifier.width(12.dp))
                    // The handler flips the stored value instead of using the boolean it receives,
                    // which gives the same result because checked is bound to that same state.
                    Checkbox(
                        checked = dontShowAgain.value,
                        onCheckedChange = {
                            dontShowAgain.value = !dontShowAgain.value
                        },
                    )
                }


            }

            // Shares scrollState with the column, so the thumb tracks the markdown and checkbox as
            // one scrolled block.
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
