/*
 * Downloads remote files into a local cache directory keyed by id, and deletes them from it again.
 * downloadToFileCache resolves the target path through getCacheFile and keeps an existing regular
 * file unless overwrite is set; otherwise tryDownload opens a connection through connectToStorage,
 * streams the body into the file and checks its length. A refused connection is retried after a
 * sleep, as set in FileCacheConfig, and a missing remote file becomes
 * StorageServerFileNotFoundException. Every failure reaches the caller as a failed Result, not as
 * a thrown exception.
 */
package de.braretix.justdocumentz.common

import de.braretix.justdocumentz.config.JudoConfig
import de.braretix.justdocumentz.util.ensureDirectoryExists
import org.slf4j.LoggerFactory
import org.springframework.boot.ssl.SslBundles
import org.springframework.core.env.Environment
import org.springframework.stereotype.Service
import java.io.FileNotFoundException
import java.net.ConnectException
import java.net.URI
import java.net.URLConnection
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import kotlin.io.path.deleteIfExists
import kotlin.io.path.isRegularFile

@Service
open class FileCacheServiceImpl(val environment: Environment, val config: JudoConfig, val sslBundles: SslBundles) : FileCacheService {
    private val logger = LoggerFactory.getLogger(FileCacheServiceImpl::class.java)

    /**
     * Built once when the service is constructed and shared by every HTTPS connection this service
     * opens.
     */
    val sslContext: SSLContext = sslBundles.getBundle("just").createSslContext()

    /**
     * This downloads the file with the given id.
     * @return the file as it is stored in the cache
     */
    override fun downloadToFileCache(id: String, remoteUrl: String, overwrite: Boolean): Result<Path> = runCatching {
        val targetFile = getCacheFile(id)
        // A directory or other non-regular file at the path does not count as cached, so the
        // download branch runs.
        if (!overwrite && targetFile.isRegularFile()) {
            logger.debug("File already cached for id $id, return existing file")
        } else {
            logger.debug("Download original from storage server for id $id.")
            // With the defaults (5 retries, 10 seconds apart) there are up to 6 attempts and up to
            // 50 seconds of sleeping.
            tryDownload(remoteUrl, targetFile, config.fileCache.retryCount)
        }
        targetFile
    }

    private fun tryDownload(remoteUrl: String, targetFile: Path, retriesLeft: Int) {
        try {
            val connection = connectToStorage(remoteUrl)

            // This is -1 when the server sends no length.
            val expectedContentLength = connection.contentLengthLong
            val bytesWritten = connection.getInputStream().use { instream ->
                // a download that fails midway must not stay in the cache as if it were complete
                runCatching { Files.copy(instream, targetFile, StandardCopyOption.REPLACE_EXISTING) }
                    .onFailure { targetFile.deleteIfExists() }
                    .getOrThrow()
            }

            // For example, a header of 1000 bytes with 900 bytes copied deletes the file and
            // throws IllegalStateException, which the catches below do not handle. A length of 0
            // is also skipped.
            if (expectedContentLength > 0 && expectedContentLength != bytesWritten) {
                //if connection.contentLengthLong == -1, then the content length was unknown and we can't make this check
                targetFile.deleteIfExists()
                error("Expected $expectedContentLength bytes but wrote $bytesWritten bytes")
            }
        } catch (ex: FileNotFoundException) {
            // Not retried; the remote file is treated as absent.
            throw StorageServerFileNotFoundException(remoteUrl, ex)
        } catch (ex: ConnectException) {
            // Only ConnectException is retried. Other I/O errors, such as timeouts, propagate at
            // once, and each retry adds a stack frame.
            if (retriesLeft > 0) {
                logger.info("downloading file failed. try again in {}", config.fileCache.timeBetweenRetries)
                Thread.sleep(config.fileCache.timeBetweenRetries.toMillis())
                tryDownload(remoteUrl, targetFile, retriesLeft - 1)
            } else {
                error("Downloading file failed and no more retries left. most recent message: ${ex.message}")
            }
        }
    }

    /**
     * An id rejected by getCacheFile throws before runCatching, so it reaches the caller. Delete
     * failures are only logged, and a missing file is a no-op.
     */
    override fun removeFromFileCache(id: String) {
        val file = getCacheFile(id)
        runCatching {
            file.deleteIfExists()
        }.onFailure {
            logger.warn("Failed to delete file from cache: $file")
        }
    }

    /**
     * Creates the cache directory as a side effect. It rejects ids that escape it, such as "../x",
     * and ids that resolve to the directory itself, such as "." An id like "a/../b" passes as
     * base/b. The returned path is not normalized.
     */
    private fun getCacheFile(id: String): Path {
        val cacheDirPath = config.cacheDirPath
        ensureDirectoryExists(cacheDirPath)
        val baseDir = cacheDirPath.toAbsolutePath().normalize()
        val resolved = baseDir.resolve(id).normalize()
        require(resolved.startsWith(baseDir) && resolved != baseDir) { "Invalid cache file id: $id" }
        return cacheDirPath.resolve(id)
    }

    private fun connectToStorage(remoteUrl: String): URLConnection {
        val activeProfiles = environment.activeProfiles
        val isDev = activeProfiles.contains("dev")

        val prodUri = URI(remoteUrl)
        val uri =
            if (isDev) URI(
                prodUri.getScheme(),
                prodUri.getUserInfo(),
                prodUri.getHost(),
                8003, // use this port when in dev mode
                prodUri.getPath(),
                prodUri.getQuery(),
                prodUri.getFragment(),
            ) else prodUri


        val connection = uri.toURL().openConnection()
        // Non-HTTPS connections keep the default socket settings.
        if (connection is HttpsURLConnection) {
            connection.sslSocketFactory = sslContext.socketFactory
        }
        return connection
    }
}
