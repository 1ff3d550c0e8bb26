/*
 * Res is the root object. Its nested empty objects serve as receivers for the extension properties
 * of each resource kind. readBytes and getUri resolve a relative path against one fixed prefix.
 */
package mtd.composeapp.generated.resources

import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

public object Res {
  public object drawable

  public object string

  public object array

  public object plurals

  public object font

  /**
   * readBytes suspends while reading. For example, the path "drawable/app_100pc_mtd_filled.png" is
   * read from under the shared prefix.
   */
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/mtd.composeapp.generated.resources/" + path)

  public fun getUri(path: String): String =
      getResourceUri("composeResources/mtd.composeapp.generated.resources/" + path)
}
