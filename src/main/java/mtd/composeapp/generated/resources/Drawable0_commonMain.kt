/*
 * This file declares three drawable resources as lazily created extension properties on
 * Res.drawable, each bound to one file under the shared path prefix.
 * _collectCommonMainDrawable0Resources puts all three into a caller's map under their bare names,
 * which is how allDrawableResources gets filled. Each DrawableResource carries an id of the form
 * "drawable:<name>" and a single ResourceItem giving its file path.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package mtd.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * This prefix is the same one Res.readBytes and Res.getUri prepend. For example,
 * "${MD}drawable/app_100pc_mtd_filled.png" becomes
 * "composeResources/mtd.composeapp.generated.resources/drawable/app_100pc_mtd_filled.png".
 */
private const val MD: String = "composeResources/mtd.composeapp.generated.resources/"

/**
 * The delegate is lazy, so the DrawableResource is built once, on first access.
 */
@delegate:ResourceContentHash(-443614733)
internal val Res.drawable.app_100pc_mtd_filled: DrawableResource by lazy { DrawableResource("drawable:app_100pc_mtd_filled", setOf(ResourceItem(emptySet(), "${MD}drawable/app_100pc_mtd_filled.png", -1, -1))) }

@delegate:ResourceContentHash(-246520663)
internal val Res.drawable.app_100pc_mtd_filled_32: DrawableResource by lazy { DrawableResource("drawable:app_100pc_mtd_filled_32", setOf(ResourceItem(emptySet(), "${MD}drawable/app_100pc_mtd_filled_32.png", -1, -1))) }

/**
 * The property name and map key use an underscore, but the file name keeps its hyphen:
 * compose-multiplatform.xml.
 */
@delegate:ResourceContentHash(379089144)
internal val Res.drawable.compose_multiplatform: DrawableResource by lazy { DrawableResource("drawable:compose_multiplatform", setOf(ResourceItem(emptySet(), "${MD}drawable/compose-multiplatform.xml", -1, -1))) }

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Map keys drop the "drawable:" prefix used in each resource id. Reading a property here also
  // triggers its lazy creation.
  map.put("app_100pc_mtd_filled", Res.drawable.app_100pc_mtd_filled)
  map.put("app_100pc_mtd_filled_32", Res.drawable.app_100pc_mtd_filled_32)
  map.put("compose_multiplatform", Res.drawable.compose_multiplatform)
}
