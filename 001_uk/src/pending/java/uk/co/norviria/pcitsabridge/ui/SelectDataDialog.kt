package uk.co.norviria.pcitsabridge.ui

import SelbeVan.FilePair
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
    val filePairs by appModel.dataSourcePathsFlow.collectAsState(initial = emptyList())
    // Until the flow's first emission this is an empty list, so the empty-list message can flash
    // briefly before the stored files appear.
    val sourcePaths = remember(filePairs) { mutableStateListOf<FilePair>().apply { addAll(filePairs) } }

    AppDialog(
        title = "Select Accounts Data Files",
        width = 800.dp,
        height = 700.dp,
        onDismiss = onDismiss,
        footer = {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp).padding(end = 24.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                DialogButton(
                    label = stringResource(Res.string.cancel),
                    onClick = onDismiss
                )
                Spacer(modifier = Modifier.width(24.dp))

                // Saves a snapshot made with toList, so later edits to the working list do not
                // change the saved value. An empty selection is saved as it is.
                val saveSelection = remember(appModel, sourcePaths, onDismiss) {
                    {
                        appModel.settingsManager.setDataSource(sourcePaths.toList())
                        onDismiss()
                    }
                }
                DialogButton(
                    label = stringResource(Res.string.save),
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

            // weight(1f) gives the list all the height left between the title and the button, so
            // the button stays on screen however many files are listed.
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
                        // Each row gets the whole list so it can change it in place. The Save
                        // button persists those changes.
                        itemsIndexed(sourcePaths) { pos, file ->
                            SelectDataDialogItemContent(pos, file, sourcePaths)
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            // The copy runs in the dialog's composition scope, so it is cancelled if the dialog
            // closes first. It gets the live working list, not a snapshot.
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
