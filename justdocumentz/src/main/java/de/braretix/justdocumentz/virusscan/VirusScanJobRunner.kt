/*
 * Runs one virus scan for a stored document and reports its progress as
 * VirusScanStatusChangeEvents. It first announces PROCESSING, downloads the file into the file
 * cache and hands it to VirusScanService. It then maps the outcome to INFECTED, CLEAN, MISSING or
 * ERROR. The cached copy is removed at the end whatever the result.
 */
package de.braretix.justdocumentz.virusscan

import de.braretix.justdocumentz.api.VirusScanStatus
import de.braretix.justdocumentz.common.FileCacheService
import de.braretix.justdocumentz.common.StorageServerFileNotFoundException
import de.braretix.justdocumentz.events.VirusScanStatusChangeEvent
import java.time.Instant
import org.slf4j.LoggerFactory
import org.springframework.context.ApplicationEventPublisher
import org.springframework.stereotype.Service

@Service
class VirusScanJobRunner(
    val fileCacheService: FileCacheService,
    val virusScanService: VirusScanService,
    val eventPublisher: ApplicationEventPublisher,
) {
    companion object {
        private val logger = LoggerFactory.getLogger(VirusScanJobRunner::class.java)
    }

    /** Executes a virus scan task. */
    fun scanForVirus(storageId: String, remoteUrl: String) {
        logger.info("Starting virus scan for task: $storageId")

        // PROCESSING carries neither a signature nor a scan date; only the final statuses get
        // Instant.now().
        publishVirusScanChange(storageId, VirusScanStatus.PROCESSING, null, null)

        // Download the document file from remoteUrl into the file cache
        fileCacheService.downloadToFileCache(storageId, remoteUrl, true).mapCatching { downloadedFile ->

            // Check for viruses
            val (virusFound, virusSignatureCode) = virusScanService.findVirus(downloadedFile)
            // Because this runs inside mapCatching, an exception from findVirus also becomes a
            // failure, so it ends up as ERROR below instead of escaping the method.
            if (virusFound) {
                logger.warn("Virus detected for task: $storageId. virusSignatureCode: $virusSignatureCode")
                publishVirusScanChange(
                    storageId,
                    VirusScanStatus.INFECTED,
                    virusSignatureCode,
                    Instant.now()
                )
            } else {
                logger.info("No virus detected for task: $storageId")
                publishVirusScanChange(storageId, VirusScanStatus.CLEAN, null, Instant.now())
            }
        }.onFailure { e ->
            when (e) {
                is StorageServerFileNotFoundException -> {
                    // A file missing on the storage server is reported as MISSING rather than
                    // ERROR, and logged only as a warning.
                    logger.warn("File does not exist on storage server: $storageId")
                    publishVirusScanChange(storageId, VirusScanStatus.MISSING, null, Instant.now())
                }

                else -> {
                    logger.error("Error during virus scan for task: $storageId", e)
                    publishVirusScanChange(storageId, VirusScanStatus.ERROR, null, Instant.now())
                }
            }
        }

        // Remove the file from the file cache
        fileCacheService.removeFromFileCache(storageId)
    }

    /**
     * Every status change goes through here, with this runner as the event source.
     */
    private fun publishVirusScanChange(
        storageId: String,
        status: VirusScanStatus,
        virusSignatureCode: String?,
        scanDate: Instant?,
    ) {
        eventPublisher.publishEvent(
            VirusScanStatusChangeEvent(this, storageId, status, virusSignatureCode, scanDate)
        )
    }
}
