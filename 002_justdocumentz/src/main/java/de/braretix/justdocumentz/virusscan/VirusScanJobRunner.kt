package de.braretix.justdocumentz.virusscan

import de.braretix.justdocumentz.api.VirusScanStatus
import de.braretix.justdocumentz.common.FileDownloadService
import de.braretix.justdocumentz.common.StorageServerFileNotFoundException
import de.braretix.justdocumentz.events.VirusScanStatusChangeEvent
import java.nio.file.Files
import java.time.Instant
import org.slf4j.LoggerFactory
import org.springframework.context.ApplicationEventPublisher
import org.springframework.stereotype.Service

@Service
class VirusScanJobRunner(
    private val fileDownloadService: FileDownloadService,
    private val virusScanService: VirusScanService,
    private val eventPublisher: ApplicationEventPublisher
) {
    private val logger = LoggerFactory.getLogger(VirusScanJobRunner::class.java)

    fun scanForVirus(storageId: String, remoteUrl: String) {
        logger.info("Starting virus scan for storageId: $storageId")

        publishVirusScanChange(storageId, VirusScanStatus.PROCESSING)

        val (status, virusSignatureCode) = try {
            scan(storageId, remoteUrl)
        } catch (@Suppress("SwallowedException") e: StorageServerFileNotFoundException) {
            logger.warn("File does not exist on storage server: $storageId", e)
            VirusScanStatus.MISSING to null
        } catch (e: Exception) {
            logger.error("Error during virus scan for storageId: $storageId", e)
            VirusScanStatus.ERROR to null
        }

        publishVirusScanChange(storageId, status, virusSignatureCode)
    }

    private fun scan(storageId: String, remoteUrl: String): Pair<VirusScanStatus, String?> {
        val downloadedFile = fileDownloadService.downloadFile(storageId, remoteUrl)

        return try {
            val (hasVirus, virusSignatureCode) = virusScanService.findVirus(downloadedFile)

            if (hasVirus) {
                logger.warn("Virus detected for storageId: $storageId. virusSignatureCode: $virusSignatureCode")
                VirusScanStatus.INFECTED to virusSignatureCode
            } else {
                logger.info("No virus detected for storageId: $storageId")
                VirusScanStatus.CLEAN to null
            }
        } finally {
            runCatching { Files.deleteIfExists(downloadedFile) }
                .onFailure { logger.warn("Failed to delete downloaded file for storageId: $storageId", it) }
        }
    }

    private fun publishVirusScanChange(
        storageId: String,
        status: VirusScanStatus,
        virusSignatureCode: String? = null
    ) {
        eventPublisher.publishEvent(
            VirusScanStatusChangeEvent(
                source = this,
                storageId = storageId,
                virusScanStatus = status,
                virusSignatureCode = virusSignatureCode,
                timestamp = if (status == VirusScanStatus.PROCESSING) null else Instant.now(),
            )
        )
    }
}
