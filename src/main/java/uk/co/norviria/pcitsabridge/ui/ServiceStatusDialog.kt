/*
 * Shows a fixed-size dialog reporting server downtime: a header with the app logo and name, then
 * the downtime title and reason as large and medium titles. Closing is left to the caller, whose
 * onDismiss goes straight to AppDialog.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import mtd.composeapp.generated.resources.Res
import mtd.composeapp.generated.resources.app_100pc_mtd_filled
import mtd.composeapp.generated.resources.app_name

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

import uk.co.norviria.ServerDowntime

@Composable
fun ServiceStatusDialog(
    downtime: ServerDowntime,
    onDismiss: () -> Unit
) {
    // The dialog keeps an 800 by 500 dp size whatever the content; inside, the column spaces the
    // header, title and reason 24 dp apart.
    AppDialog(
        title = "Service Status",
        width = 800.dp,
        height = 500.dp,
        onDismiss = onDismiss,
        content = {
            Column(
                modifier = Modifier.fillMaxHeight().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The end padding applies inside the 100 dp size, so the logo draws in 100 −
                    // 32 = 68 dp, and that padding forms the gap before the app name.
                    Image(
                        painterResource(Res.drawable.app_100pc_mtd_filled),
                        contentDescription = "logo",
                        modifier = Modifier.size(100.dp).padding(end = 32.dp)
                    )
                    Text(
                        stringResource(Res.string.app_name),
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // The title is shown as given, while each two-character backslash-n in the reason
                // becomes a real newline, so Line1\nLine2 renders on two lines.
                TitleLarge(downtime.title)
                // The reason text arrives with escaped line breaks
                TitleMedium(downtime.reason.replace("\\n", "\n"))
            }
        }
    )
}
