/*
 * Shows a dialog for choosing and ordering the data files. It reads the saved list from the
 * model's data source flow, copies it into a working list and lets the rows and the Browse button
 * edit only that copy. Save hands a snapshot of the working list to the settings manager and
 * closes the dialog. Cancel closes it without storing, so unsaved edits are dropped.
 */
package uk.co.norviria.pcitsabridge.ui

import SelbeVan.FilePair
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import mtd.composeapp.generated.resources.Res
import mtd.composeapp.generated.resources.cancel
import mtd.composeapp.generated.resources.save
import org.jetbrains.compose.resources.stringResource
import uk.co.norviria.pcitsabridge.model.AppModel

@Composable
fun SelectDataDialog(
    appModel: AppModel,
    onDismiss: () -> Unit
){
    // Until the flow emits its first value, the dialog renders with an empty list and shows the
    // empty-state message.
    val filePairs by appModel.dataSourcePathsFlow.collectAsState(initial = emptyList())
    // The working list is keyed on the flow's value, so a new emission rebuilds it from the stored
    // list and discards any unsaved reordering, removals or additions.
    val sourcePaths = remember(filePairs) { mutableStateListOf<FilePair>().apply { addAll(filePairs.orEmpty()) } }

    AppDialog(
        title = "Select Accounts Data Files",
        width = 800.dp,
        height = 700.dp,
        onDismiss = onDismiss,
        controlRow = {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp).padding(end = 24.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                DialogButton(
                    title = stringResource(Res.string.cancel),
                    onClick = onDismiss
                )
                Spacer(modifier = Modifier.width(24.dp))

                // The lambda is remembered against the same list instance, so it always saves the
                // current working list. toList() takes a copy, so later edits to the working list
                // do not change what was stored.
                val saveSelection = remember(appModel, sourcePaths, onDismiss) {
                    {
                        appModel.settingsManager.setDataSource(sourcePaths.toList())
                        onDismiss()
                    }
                }
                DialogButton(
                    title = stringResource(Res.string.save),
                    onClick = saveSelection
                )
            }
        },
    ){
        val scope = rememberCoroutineScope()
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Accounts Data Files",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 24.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(bottom = 16.dp)
            )

            // weight(1f) gives the list all the column height left after the title, spacer and
            // button, so the Browse button stays in view while the list scrolls.
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                tonalElevation = 2.dp,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
            ) {
                if (sourcePaths.isEmpty()) {
                    Box(contentAlignment = Alignment.Center) {
                        Text(
                            text = "You need to add at least one Excel or CSV file",
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize()
                    ) {
                        // Each row receives its index, and its buttons act on that position in the
                        // shared working list, so a row always moves or removes the entry at its
                        // current index.
                        itemsIndexed(sourcePaths) { pos, file ->
                            SelectDataDialogItemContent(pos, file, sourcePaths)
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            // pickDataSources is a suspend call, so it is launched in the dialog's composition
            // scope. That scope is cancelled when the dialog leaves the composition.
            val onClick: () -> Unit = remember(scope, appModel, sourcePaths) {
                { scope.launch { copySelectedFiles(appModel, sourcePaths) } }
            }
            Button(
                onClick = onClick,
                modifier = Modifier.width(280.dp).height(56.dp),
                shape = RoundedCornerShape(28.dp)
            ) {
                SelectDataDialogLabel()
            }
        }
    }
}

/**
 * One row of the working list: the file name with move up, move down and remove buttons. The
 * changes are made to the working list only; Save stores them.
 */
@Composable
fun SelectDataDialogItemContent(pos: Int, file: FilePair, sourcePaths: SnapshotStateList<FilePair>) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = file.fileName,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.weight(1f)
        )
        // removeAt returns the entry, which is then reinserted one place earlier. For example,
        // with [A, B, C] and pos 2, removing C leaves [A, B], and inserting at 1 gives [A, C, B].
        // The button is enabled only when pos > 0, so index pos - 1 is always valid.
        IconButton(
            onClick = { sourcePaths.add(pos - 1, sourcePaths.removeAt(pos)) },
            enabled = pos > 0,
            content = SelectDataDialogContent.moveUpIcon
        )
        // With [A, B, C] and pos 0, removing A leaves [B, C], and inserting at 1 gives [B, A, C].
        // Because the button is disabled on the last row, pos + 1 never exceeds the shortened
        // list's size.
        IconButton(
            onClick = { sourcePaths.add(pos + 1, sourcePaths.removeAt(pos)) },
            enabled = pos < sourcePaths.size - 1,
            content = SelectDataDialogContent.moveDownIcon
        )
        // Removal is always enabled, and removing the last entry brings back the empty-state
        // message.
        IconButton(
            onClick = { sourcePaths.removeAt(pos) },
            content = SelectDataDialogContent.removeFileIcon
        )
    }
}

/**
 * Opens the file picker and adds each chosen file that is not already listed to the working list.
 * A cancelled picker leaves the list unchanged.
 */
suspend fun copySelectedFiles(appModel: AppModel, sourcePaths: SnapshotStateList<FilePair>) {
    // Matching is by fileName only, so a picked path equal to a listed fileName is skipped. The
    // filter finishes before any entry is added.
    appModel.pickDataSources().onSuccess { paths ->
        paths.filter { path -> sourcePaths.none { it.fileName == path } }
            .forEach { path -> sourcePaths.add(FilePair(fileName = path)) }
    }
}

// Content of the "Browse..." button.
@Composable
fun RowScope.SelectDataDialogLabel() {
    // The stored content is called with this Button's RowScope as receiver, so its elements are
    // laid out in the button's row.
    SelectDataDialogContent.browseButtonContent(this)
}
