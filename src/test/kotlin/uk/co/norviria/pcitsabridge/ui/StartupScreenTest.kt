/*
 * Renders StartupScreen on a StartupModel from the fixture, with no account chosen, and checks
 * which buttons can be pressed.
 */
package uk.co.norviria.pcitsabridge.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.v2.runComposeUiTest
import kotlin.test.Test
import uk.co.norviria.pcitsabridge.StandInFixture

/** The start composition, with the program's own Koin modules, asks the user to sign in. */
@OptIn(ExperimentalTestApi::class)
class StartupScreenTest {
    @Test
    fun startScreenOffersSignInAndHoldsBackContinue() = runComposeUiTest {
        val startupModel = StandInFixture.startupModel()

        setContent { StartupScreen(startupModel, null, null, null, {}, {}) }

        // Matching the text together with a click action picks out only the clickable Sign in
        // node.
        onNode(hasText("Sign in") and hasClickAction()).assertIsEnabled()
        onNodeWithText("Continue").assertIsNotEnabled()
        onNodeWithText("Exit").assertIsEnabled()
    }
}
