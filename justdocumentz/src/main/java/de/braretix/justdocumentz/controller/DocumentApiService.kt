/*
 * Removes files produced for documents from disk. deletePreviewSources empties the configured
 * cache directory. deleteAll goes through a list of IDs and, for each one, removes the preview
 * directory, cover image and converted video that StoragePaths resolves. Each ID is handled on its
 * own: exceptions are caught and logged, and an ID for which none of the three existed is logged
 * as a warning.
 */
package de.braretix.justdocumentz.controller

import de.braretix.justdocumentz.config.JudoConfig
import de.braretix.justdocumentz.util.StoragePaths
import de.braretix.justdocumentz.util.deleteDirectory
import java.nio.file.Files
import java.util.UUID
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service

@Service
class DocumentApiService(
    val config: JudoConfig,
    val storagePaths: StoragePaths,
) {
    private val logger = LoggerFactory.getLogger(DocumentApiService::class.java)


    /**
     * Deletes all preview sources from the cache directory.
     */
    fun deletePreviewSources() {
        logger.info("Deleting all preview sources.")
        deleteDirectory(config.cacheDirPath, false)
    }

    fun deleteAll(documentIds: List<UUID>) {
        logger.info("Delete documents: {}", documentIds)

        for (documentId in documentIds) {
            // runCatching captures any exception from delete and does not rethrow it, so the loop
            // goes on to the remaining IDs.
            runCatching {
                delete(documentId)
            }.onSuccess {
                if (it) {
                    logger.debug("Deleted {}", documentId)
                } else {
                    logger.warn("Document, video, or cover image to delete did not exist: $documentId")
                }
            }.onFailure {
                logger.warn("Error while trying to delete $documentId: ${it.message}")
            }
        }

    }

    private fun delete(documentId: UUID): Boolean {
        val previewRoot = storagePaths.previewRoot(documentId.toString())
        val documentRootDeleted = if (Files.isDirectory(previewRoot)) {
            deleteDirectory(previewRoot, true)
            true
        } else {
            false
        }

        val coverImagePath = storagePaths.coverImage(documentId.toString())
        val coverImageDeleted = Files.deleteIfExists(coverImagePath)

        val convertedVideoPath = storagePaths.convertedVideo(documentId.toString())
        val convertedVideoDeleted = Files.deleteIfExists(convertedVideoPath)

        // True if at least one of the three was removed. All three vals are computed before the
        // OR, so every removal is attempted unless an earlier step throws.
        return documentRootDeleted || coverImageDeleted || convertedVideoDeleted
    }
}
