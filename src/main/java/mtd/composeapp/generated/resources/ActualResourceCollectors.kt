/*
 * These lazily built maps of the app's resources, keyed by resource name, are exposed as extension
 * properties on Res. The drawable and string maps are filled on first read by handing a fresh map
 * to a collector function. The string-array, plural and font maps are created empty. Each lazy
 * block runs once, and callers see the result only as a read-only Map.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package mtd.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * The collector runs on the first read of allDrawableResources, and later reads reuse the same
 * map. Keys are bare names such as "compose_multiplatform".
 */
private val allDrawableResourcesDelegate = lazy {
    val map = mutableMapOf<String, DrawableResource>()
    _collectCommonMainDrawable0Resources(map)
    map
}
public val Res.allDrawableResources: Map<String, DrawableResource> by allDrawableResourcesDelegate

/**
 * The string map is filled the same way, by passing a new map to the string collector.
 */
private val allStringResourcesDelegate = lazy {
    val map = mutableMapOf<String, StringResource>()
    _collectCommonMainString0Resources(map)
    map
}
public val Res.allStringResources: Map<String, StringResource> by allStringResourcesDelegate

/**
 * No collector is called for this kind or the two below, so these maps stay empty.
 */
private val allStringArrayResourcesDelegate = lazy { mutableMapOf<String, StringArrayResource>() }
public val Res.allStringArrayResources: Map<String, StringArrayResource> by allStringArrayResourcesDelegate

private val allPluralStringResourcesDelegate = lazy { mutableMapOf<String, PluralStringResource>() }
public val Res.allPluralStringResources: Map<String, PluralStringResource> by allPluralStringResourcesDelegate

private val allFontResourcesDelegate = lazy { mutableMapOf<String, FontResource>() }
public val Res.allFontResources: Map<String, FontResource> by allFontResourcesDelegate
