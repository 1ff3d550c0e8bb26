/*
 * Shows an About dialog with the app logo, name and version, plus actions that open the settings
 * folder in the system file manager, hand developer-zip creation to the caller, and open the
 * privacy and terms documents in a browser. Every desktop action goes through java.awt.Desktop
 * inside runCatching, so an unsupported action or a thrown exception becomes a message for
 * onFailure instead of escaping the click handler. The dialog keeps no state of its own: dismissal
 * and zipping are left entirely to the callbacks it is given.
 */
package uk.co.norviria.pcitsabridge.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

import java.awt.Desktop
import java.net.URI
import java.nio.file.Path

import mtd.composeapp.generated.resources.Res
import mtd.composeapp.generated.resources.about
import mtd.composeapp.generated.resources.app_100pc_mtd_filled
import mtd.composeapp.generated.resources.app_name
import mtd.composeapp.generated.resources.app_version

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

import uk.co.norviria.pcitsabridge.model.StartupModel
import uk.co.norviria.pcitsabridge.ui.AppDialog

@Composable
internal fun AboutDialog(settingsRootFolder : Path,
                         onZipData: () -> Unit,
                         onDismiss: () -> Unit,
                         onFailure: (String) -> Unit) {
    // Built once per composition because it has no keys. It opens the URL only when the desktop
    // supports BROWSE; otherwise, or when the browser fails to start, onFailure is told.
    val onBrowseUrl: (String) -> Unit = remember { { url: String ->
        runCatching {
        // isDesktopSupported is checked first because getDesktop throws when the platform has no
        // desktop support. A malformed URL makes the URI constructor throw, and runCatching
        // reports that too.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(URI(url))
        } else error("No web browser is available to open $url")
        }.onFailure { onFailure(it.message ?: "Cannot open $url") }
    } }
    // Keyed on settingsRootFolder, so a new folder rebuilds the handler instead of reopening the
    // old path. If neither desktop action is supported, or the file manager fails, onFailure is told.
    val onBrowseAppdata: () -> Unit = remember(settingsRootFolder) { {
        runCatching {
        // Directory browsing is tried before BROWSE. This lets platforms without BROWSE_FILE_DIR
        // still open the folder by passing a file: URI to the default handler.
        if (Desktop.isDesktopSupported())
        {
            val desktop = Desktop.getDesktop()
            if (desktop.isSupported(Desktop.Action.BROWSE_FILE_DIR)) {
                val settingsRootDir = settingsRootFolder.toFile()
                // toFile throws for a Path outside the default file system, and
                // browseFileDirectory can also fail. Both failures reach onFailure through
                // runCatching.
                desktop.browseFileDirectory(settingsRootDir)
            } else if (desktop.isSupported(Desktop.Action.BROWSE)){
                val uri = settingsRootFolder.toUri()
                desktop.browse(uri)
            } else error("No file manager is available to open $settingsRootFolder")
        } else error("No file manager is available to open $settingsRootFolder")
        }.onFailure { onFailure(it.message ?: "Cannot open $settingsRootFolder") }
    } }
    // The dialog has a fixed size of 600 by 600 dp. Its title comes from string resources, while
    // the button and link labels below are literal text.
    AppDialog(title = stringResource(Res.string.about),
        width = 600.dp,
        height = 600.dp,
        onDismiss = onDismiss) {
        // SpaceAround spreads the three rows and two buttons evenly down the full height. The 30
        // dp start padding indents them all alike.
        Column(
            modifier = Modifier.fillMaxHeight().padding(start=30.dp),
            verticalArrangement = Arrangement.SpaceAround,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The 0.4 and 0.6 weights are repeated in the name, version and link rows. This
                // lines the rows up as two columns across the dialog.
                Image(
                    painter = painterResource(Res.drawable.app_100pc_mtd_filled),
                    contentDescription = "logo",
                    modifier = Modifier.size(100.dp).weight(0.4f)
                )
                Text(text = stringResource(Res.string.app_name),
                    modifier = Modifier.weight(0.6f),
                    fontWeight = FontWeight.Bold,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The version value is a constant on StartupModel, not a string resource. Only its
                // label is localised.
                val version = StartupModel.APP_VERSION
                Text(text = stringResource(Res.string.app_version),
                    modifier = Modifier.weight(0.4f),
                    )
                Text(
                    text = version,
                    modifier = Modifier.weight(0.6f),
                    fontWeight = FontWeight.Bold,
                )
            }
            Button(
                onClick = { onBrowseAppdata() }
             ) {
                 Text(text = "Browse AppData")

            }
            // onZipData is passed straight through. Any zip creation, progress or error reporting
            // belongs to the caller, not to this dialog.
            Button(
                onClick = onZipData
            ) { Text(text = "Create 'Developer' zip file...") }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each link is plain Text styled with the primary colour and an underline so it
                // looks like a link. Clicks go through onBrowseUrl, so a failed browser launch
                // reaches onFailure.
                Text(text = "Privacy Policy",
                    modifier = Modifier.weight(0.4f).clickable {
                        onBrowseUrl("https://app.vendor.example/doc/PrivacyPolicy.pdf")
                    },
                    color = MaterialTheme.colorScheme.primary,
                    textDecoration = TextDecoration.Underline)
                Text(text = "Terms & Conditions",
                    modifier = Modifier.weight(0.6f).clickable {
                        onBrowseUrl("https://app.vendor.example/doc/TermsAndConditions.pdf")
                    },
                    color = MaterialTheme.colorScheme.primary,
                    textDecoration = TextDecoration.Underline
                )
            }

        }
    }
}
