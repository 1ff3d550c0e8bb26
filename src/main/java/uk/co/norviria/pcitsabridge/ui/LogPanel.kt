/*
 * Shows log lines in a card with a header row of controls above a scrollable list. The caller
 * supplies the lines as styled text. The Clear button asks the model to empty the log, and the
 * list redraws from whatever list the caller passes in next. One list state is shared by the
 * auto-scroll effect, the list and the scrollbar, so all three follow the same scroll position.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.norviria.pcitsabridge.model.AppModel
import uk.co.norviria.pcitsabridge.ui.theme.LighterGray

@Composable
fun LogPanel(appModel: AppModel, logs: List<AnnotatedString>) {
    Card(modifier = Modifier.fillMaxSize().padding(6.dp)) {
        // The state is remembered across recompositions, so the scroll position survives each
        // redraw.
        val listState: LazyListState = rememberLazyListState()
        // Keep the newest log line in view whenever the log list changes
        LaunchedEffect(logs) {
            // An empty list has lastIndex -1, so this check skips scrolling when there are no
            // lines.
            if(logs.isNotEmpty()) {
                listState.animateScrollToItem(logs.lastIndex)
            }
        }
        Row (
            Modifier
                .fillMaxWidth()
                .background(color = LighterGray)
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(32.dp)
        ) {
            Text("Log Window", fontSize = 18.sp)
            OutlinedButton(
                onClick = {
                    appModel.postAlertMessage("Log Print TBD")
                },
                modifier = Modifier.widthIn(min = 100.dp)
            ) {
                Text("Print")
            }
            OutlinedButton(
                onClick = {
                    appModel.startupModel.clearLog()
                },
                modifier = Modifier.widthIn(min = 100.dp)
            ) {
                Text("Clear")
            }
        }
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(12.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .padding(8.dp),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Lines are drawn by index in list order; for three logs, indices 0 to 2 are drawn
                // top to bottom.
                items(logs.size) { index ->
                    Text(
                        text = logs[index],
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            VerticalScrollbar(
                modifier = Modifier
                    .width(16.dp)
                    .fillMaxHeight(),
                adapter = rememberScrollbarAdapter(listState)
            )
        }
    }
}
