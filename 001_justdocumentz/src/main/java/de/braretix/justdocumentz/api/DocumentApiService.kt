package de.braretix.justdocumentz.api

import de.braretix.justdocumentz.config.JudoConfig
import de.braretix.justdocumentz.util.StoragePaths
import de.braretix.justdocumentz.util.deleteDirectory
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service
import java.nio.file.Files
import java.util.UUID

@Service
class DocumentApiService (
    val config: JudoConfig,
    val storagePaths: StoragePaths
        ) {
    private val logger = LoggerFactory.getLogger(DocumentApiService::class.java)

    fun deletePreviewSources() {
        logger.info("Deleting all preview sources.")
        deleteDirectory(config.cacheDirPath, false)
    }

    fun deleteAll(documentIds: List<UUID>) {
        logger.info("Delete documents: {}", documentIds);
        for (documentId in documentIds) {
            val result = runCatching { delete(documentId) }
            result.onSuccess { deletionComplete -> if (deletionComplete) {
                logger.debug("Deleted {}", documentId)
            } else {
                logger.warn("Document, video, or cover image to delete did not exist: $documentId")
            }}
            result.exceptionOrNull()?.let { e ->             logger.warn("Error while trying to delete $documentId: ${e.message}")
            }
        }
    }

    private fun delete(documentId: UUID) : Boolean {
        val path =  storagePaths.previewRoot(documentId.toString())
        if(Files.isDirectory(path)) {
            deleteDirectory(path, isRetryActive = true)
            return true
        } else{
            return false
        }
    }
}
