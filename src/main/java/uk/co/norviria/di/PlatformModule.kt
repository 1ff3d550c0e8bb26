package uk.co.norviria.di

import org.koin.core.module.Module
import org.koin.dsl.module
import uk.co.norviria.Platform
import uk.co.norviria.getPlatform

/**
 * Declarations that differ per platform: here the JVM [Platform].
 */
fun platformModule(): Module = module {
    single<Platform> { getPlatform() }
}
