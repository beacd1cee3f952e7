/*
 * Sealed contract for caching a remote file under an id and evicting it.
 */
package de.braretix.justdocumentz.common

import java.nio.file.Path

sealed interface FileCacheService {

    fun downloadToFileCache(id: String, remoteUrl: String, overwrite: Boolean = false): Result<Path>

    fun removeFromFileCache(id: String)
}
