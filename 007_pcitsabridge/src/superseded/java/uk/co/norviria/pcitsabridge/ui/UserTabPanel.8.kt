/*
 * Renders a card listing the file names of the chosen data sources, next to a button that asks the
 * caller to pick them. The composable holds no state: the list and the click handler both come
 * from the caller, so the names shown change only when the caller passes a new list.
 */
package uk.co.norviria.pcitsabridge.ui

import SelbeVan.FilePair
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Data Source Management - lists the selected data source files and offers a button to pick them
@Composable
fun DataSourceCard(
    onSelectDataSource: () -> Unit,
    dataSourcePaths: List<FilePair>,
) {
    Card(
        opaque = true,
    ) {
        Column(
            modifier = Modifier
                .padding(start = 16.dp, top = 8.dp, end = 32.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            TitleLarge("Data Source Files")
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight(1f) gives this column the row's leftover width, so the button keeps
                // at least 180 dp and long names are cut off with an ellipsis instead of pushing
                // the button out.
                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier.weight(1f)
                ) {
                    // An empty list shows a placeholder line rather than an empty column.
                    if (dataSourcePaths.isEmpty()) {
                        Text("No data source files selected")
                    } else {
                        // Each entry gets its own single line, so duplicate entries appear as
                        // separate lines.
                        dataSourcePaths.forEach { dataSource ->
                            Text(
                                text = dataSource.fileName,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
                Button(
                    onClick = onSelectDataSource,
                    modifier = Modifier.widthIn(min = 180.dp),
                ) {
                    Text("Select data source")
                }
            }
        }
    }
}
