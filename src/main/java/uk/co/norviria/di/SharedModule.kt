package uk.co.norviria.di

import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Declarations shared by every platform. The app's own classes (settings, models, sign-in,
 * encryptor) come from the app's module, so this one holds none yet.
 */
val sharedModule: Module = module { }
