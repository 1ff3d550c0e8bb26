package uk.co.norviria.pcitsabridge.di

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor
import org.koin.dsl.module
import uk.co.norviria.auth.Encryptor
import uk.co.norviria.auth.OAuthPKCEManager
import uk.co.norviria.pcitsabridge.data.SourceDataModel
import uk.co.norviria.pcitsabridge.model.AppModel
import uk.co.norviria.pcitsabridge.model.SourceDataMapping
import uk.co.norviria.pcitsabridge.model.StartupModel
import uk.co.norviria.pcitsabridge.settings.SettingsManager
import uk.co.norviria.updater.AppUpdater

// Pieces of the encryptor password, joined as [1] + [0] + [2]
private val msgs = listOf(
    charArrayOf('P', 'A', 'R', 'T', '_', 'T', 'W', 'O'),
    charArrayOf('P', 'A', 'R', 'T', '_', 'O', 'N', 'E'),
    charArrayOf('P', 'A', 'R', 'T', '_', 'T', 'H', 'R', 'E', 'E'),
)

/**
 * Koin builds each single lazily on first lookup and then reuses it, so the declaration order
 * below does not matter, and every model that asks for a type gets the same instance.
 */
val appModule = module {
    // The setting signin.url points the sign-in at another server (e.g. the local stand-in).
    single { OAuthPKCEManager(System.getProperty("signin.url") ?: "https://app.example:8123", "mtd", "ItsaBridge") }
    single {
        val encryptorImpl = StandardPBEStringEncryptor()
        // Jasypt needs the password before the encryptor's first encrypt or decrypt call, because
        // it initializes on first use and will not take a new password after that.
        encryptorImpl.setPasswordCharArray(msgs[1] + msgs[0] + msgs[2])
        Encryptor(encryptorImpl)
    }
    single { SettingsManager() }
    // The untyped get() calls are resolved from the declared type of the matching constructor
    // parameter.
    single { SourceDataModel(SourceDataMapping, get<SettingsManager>(), get()) }
    single { StartupModel(get<SettingsManager>(), get<OAuthPKCEManager>(), get(), get<SourceDataModel>()) }
    // AppModel gets the same SettingsManager and SourceDataModel instances that StartupModel
    // holds, so the two models share their state.
    single { AppModel(get<SettingsManager>(), get<StartupModel>(), get<SourceDataModel>()) }
    // Multiparameter
    factory { params -> AppUpdater(params[0], params[1], params[2]) }
}
