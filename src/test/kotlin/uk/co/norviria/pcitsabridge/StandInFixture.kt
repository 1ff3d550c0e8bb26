package uk.co.norviria.pcitsabridge

import SelbeVan.AccountSettings
import io.github.vinceglb.filekit.FileKit
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import org.koin.core.Koin
import org.koin.core.KoinApplication
import org.koin.dsl.koinApplication
import standin.SignInStandIn
import standin.StandInServer
import uk.co.norviria.common.app.ApplicationSettings
import uk.co.norviria.di.platformModule
import uk.co.norviria.di.sharedModule
import uk.co.norviria.pcitsabridge.di.appModule
import uk.co.norviria.pcitsabridge.model.AppModel
import uk.co.norviria.pcitsabridge.model.StartupModel
import uk.co.norviria.pcitsabridge.model.StartupModel.HMRCAccessCheck

/**
 * The stand-in server in-process, the host settings pointed at it, the app's settings in a temp
 * folder, and the program's own Koin modules.
 */
object StandInFixture {
    val server: StandInServer by lazy {
        StandInServer().start().also {
            System.setProperty("hmrc.baseUrl", "${it.baseUrl}/hmrc/")
            System.setProperty("userapi.url", "${it.baseUrl}/userapi/")
            System.setProperty("signin.url", "${it.baseUrl}/signin")
            val home = Files.createTempDirectory("mtd-home").toFile()
            ApplicationSettings.configureAppName("MtdTest")
            FileKit.init("MtdTest", home.resolve("files"), home.resolve("cache"))
        }
    }

    private var running: KoinApplication? = null

    /** A new start of the program: its Koin graph over the same settings folder (the last one is closed). */
    fun start(): Koin = server.let {
        running?.close()
        koinApplication { modules(sharedModule, platformModule(), appModule) }.also { running = it }.koin
    }
    fun startupModel(): StartupModel = start().get()
    fun appModel(): AppModel = start().get()

    /** What a browser does with a sign-in or grant URL: GET it and follow the redirects. */
    fun browse(url: String): Int {
        var target = URI(url).toURL()
        repeat(5) {
            val connection = target.openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = false
            val status = connection.responseCode
            val location = connection.getHeaderField("Location") ?: return status
            target = URI(location).toURL()
        }
        error("too many redirects")
    }

    suspend fun <T> Flow<T?>.next(): T = withTimeout(20.seconds) { filterNotNull().first() }
    suspend fun <T> Flow<T>.waitFor(test: (T) -> Boolean): T = withTimeout(30.seconds) { first(test) }
    suspend fun eventually(check: () -> Boolean) = withTimeout(20.seconds) { while (!check()) delay(50) }

    /** Signs the stand-in's default user in through the sign-in page, as the start screen does. */
    suspend fun StartupModel.signInThroughBrowser() {
        login()
        browse(loginUrlFlow.next())
        activeUserFlow.next()
    }

    /** A new start signed in as [user] (at example.com) and switched to HMRC sandbox test mode. */
    suspend fun testModeStart(user: String): Koin {
        server.signIn.defaultUser = SignInStandIn.SignedInUser("$user@example.com", user)
        val koin = start()
        val startup = koin.get<StartupModel>()
        startup.signInThroughBrowser()
        startup.configureTestMode(true)
        startup.appSettingsFlow.waitFor { it.is_test_mode }
        return koin
    }

    /** Makes [account] active, as the account dialog does, and grants it HMRC authority in the browser. */
    suspend fun selectAndGrant(startup: StartupModel, appModel: AppModel, account: AccountSettings) {
        appModel.selectAccount(account.name)
        startup.hmrcAccessCheckFlow.waitFor { it == HMRCAccessCheck.PENDING }
        startup.grantHmrcAuthority()
        browse(startup.hmrcGrantUrlFlow.next())
        startup.hmrcAccessCheckFlow.waitFor { it == HMRCAccessCheck.GRANTED }
    }
}
