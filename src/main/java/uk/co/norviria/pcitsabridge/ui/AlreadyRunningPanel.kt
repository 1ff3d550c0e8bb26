/*
 * Draws a fixed, stateless notice: the app logo above two lines of text saying that another window
 * of the app is already open.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import mtd.composeapp.generated.resources.Res
import mtd.composeapp.generated.resources.app_100pc_mtd_filled
import mtd.composeapp.generated.resources.app_name

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Shown by a second copy of the app, which then closes by itself.
 */
@Composable
fun AlreadyRunningPanel() {
    // spacedBy with CenterVertically puts 24 dp between the three children and centres the group
    // vertically, while the 32 dp padding keeps it off the window edges.
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painterResource(Res.drawable.app_100pc_mtd_filled),
            contentDescription = "logo",
            modifier = Modifier.size(100.dp)
        )
        // The app's name comes from the generated string resources, so the title follows that
        // resource.
        TitleLarge("${stringResource(Res.string.app_name)} is already running")
        TitleMedium("Please use the window that is already open. This one closes by itself.")
    }
}
