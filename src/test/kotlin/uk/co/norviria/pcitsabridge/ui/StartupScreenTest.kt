package uk.co.norviria.pcitsabridge.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.v2.runComposeUiTest
import java.nio.file.Files
import kotlin.test.Test
import org.koin.dsl.koinApplication
import uk.co.norviria.common.app.ApplicationSettings
import uk.co.norviria.di.platformModule
import uk.co.norviria.di.sharedModule
import uk.co.norviria.pcitsabridge.di.appModule
import uk.co.norviria.pcitsabridge.model.StartupModel

/** Job 1: the start composition, with the program's own Koin modules, asks the user to sign in. */
@OptIn(ExperimentalTestApi::class)
class StartupScreenTest {
    @Test
    fun startScreenOffersSignInAndHoldsBackContinue() = runComposeUiTest {
        System.setProperty("user.home", Files.createTempDirectory("home").toString())
        ApplicationSettings.configureAppName("MtdStartupTest")
        val startupModel = koinApplication { modules(sharedModule, platformModule(), appModule) }.koin.get<StartupModel>()

        setContent { StartupScreen(startupModel, null, null, null, {}, {}) }

        onNode(hasText("Sign in") and hasClickAction()).assertIsEnabled()
        onNodeWithText("Continue").assertIsNotEnabled()
        onNodeWithText("Exit").assertIsEnabled()
    }
}
