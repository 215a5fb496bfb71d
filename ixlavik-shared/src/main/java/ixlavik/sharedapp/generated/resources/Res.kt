/*
 * Central entry point for bundled resources: readBytes and getUri prefix a relative path with the
 * package's resource directory, and the nested objects act as receivers for typed extension
 * properties such as Res.drawable.ag7.
 */
package ixlavik.sharedapp.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(ExperimentalResourceApi::class)
internal object Res {
  @OptIn(InternalResourceApi::class)
  suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/ixlavik.sharedapp.generated.resources/$path")

  @OptIn(InternalResourceApi::class)
  fun getUri(path: String): String = getResourceUri("composeResources/ixlavik.sharedapp.generated.resources/$path")

  internal object drawable
  internal object string
  internal object array
  internal object plurals
  internal object font
}
