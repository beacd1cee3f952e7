package de.braretix.justdocumentz.conversions

import de.braretix.justdocumentz.api.ConversionTask
import de.braretix.justdocumentz.common.FileDownloadService
import de.braretix.justdocumentz.config.JudoConfig
import de.braretix.justdocumentz.conversions.document.DocumentConversionService
import de.braretix.justdocumentz.conversions.video.VideoConversionService
import de.braretix.justdocumentz.events.ConversionStatusChangeEvent
import de.braretix.justdocumentz.monitoring.ConversionAvailabilityTracker
import de.braretix.justdocumentz.monitoring.ConversionType
import de.braretix.justdocumentz.util.StoragePaths
import de.braretix.justdocumentz.util.deleteDirectory
import de.braretix.justdocumentz.util.ensureDirectoryExists
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.context.ApplicationEventPublisher
import org.springframework.http.MediaType
import org.springframework.stereotype.Service
import org.springframework.util.MimeType
import org.springframework.util.MimeTypeUtils
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

@Service
internal class ConversionJobRunner(
    private val config: JudoConfig,
    private val videoConversionService: VideoConversionService,
    private val documentConversionService: DocumentConversionService,
    private val eventPublisher: ApplicationEventPublisher,
    private val fileDownloadService: FileDownloadService,
    private val storagePaths: StoragePaths,
    private val availabilityTracker: ConversionAvailabilityTracker
) {

    private val logger: Logger = LoggerFactory.getLogger(ConversionJobRunner::class.java)

    fun convertDocument(task: ConversionTask) {
        logger.info("Starting conversion for task: ${task.id}")
        publishConversionStatusChange(task, TaskStatus.PROCESSING)

        val mimeType = parseMimeType(task)
        val isVideo = videoConversionService.isSupported(mimeType)

        // Check if any conversion service supports this format
        if (!isVideo && !documentConversionService.isSupported(mimeType)) {
            logger.info("Unsupported conversion for task: ${task.id}. storageId: ${task.storageId}. mimeType is not supported: ${task.mimeType}")
            publishConversionStatusChange(task, TaskStatus.UNSUPPORTED)
            return
        }

        val status = try {
            convert(task, mimeType, isVideo)
            logger.info("Finished conversion for task: ${task.id}")
            TaskStatus.PRESENT
        } catch (e: UnsupportedConversionException) {
            logger.info("Unsupported conversion for task: ${task.id}. storageId: ${task.storageId}. message: ${e.message}")
            TaskStatus.UNSUPPORTED
        } catch (e: Exception) {
            logger.error("Error during conversion for task: ${task.id}. storageId: ${task.storageId}", e)
            TaskStatus.ERROR
        }
        publishConversionStatusChange(task, status)
    }

    private fun parseMimeType(task: ConversionTask): MimeType {
        return runCatching { MimeTypeUtils.parseMimeType(task.mimeType) }
            .onFailure { e ->
                logger.warn("Failed to parse mime type ${task.mimeType} for task: ${task.id}", e)
            }.getOrElse {
                MediaType.APPLICATION_OCTET_STREAM
            }
    }

    private fun convert(task: ConversionTask, mimeType: MimeType, isVideo: Boolean) {
        val jobTempDir = config.tempDirPath.resolve(task.id)
        val downloadedFile = fileDownloadService.downloadFile(task.storageId ?: task.id, task.remoteUrl)
        try {
            ensureDirectoryExists(jobTempDir)
            if (isVideo) {
                convertVideoFile(task, mimeType, downloadedFile, jobTempDir)
            } else {
                convertDocumentFile(task, mimeType, downloadedFile, jobTempDir)
            }
        } catch (e: Throwable) {
            runCatching {
                deleteDirectory(jobTempDir)
            }.onFailure { e ->
                logger.warn("Failed to delete temporary directory for task: ${task.id}", e)
            }
            runCatching {
                Files.deleteIfExists(downloadedFile)
            }.onFailure { e ->
                logger.warn("Failed to delete downloaded file for task: ${task.id}", e)
            }
            throw e
        }
        runCatching {
            deleteDirectory(jobTempDir)
        }.onFailure { e ->
            logger.warn("Failed to delete temporary directory for task: ${task.id}", e)
        }
        runCatching {
            Files.deleteIfExists(downloadedFile)
        }.onFailure { e ->
            logger.warn("Failed to delete downloaded file for task: ${task.id}", e)
        }
    }

    private fun convertVideoFile(
        task: ConversionTask,
        mimeType: MimeType,
        downloadedFile: Path,
        jobTempDir: Path
    ) {
        if (!availabilityTracker.canProcess(ConversionType.VIDEO)) {
            throw IllegalStateException("Video conversion currently not available")
        }
        val result = videoConversionService.convert(downloadedFile, mimeType, jobTempDir)
        val (convertedVideoTempPath, coverImageTempPath) = result
        copyToStorage(convertedVideoTempPath, storagePaths.convertedVideo(task.id))
        if (coverImageTempPath != null) {
            copyToStorage(coverImageTempPath, storagePaths.coverImage(task.id))
        }
    }

    private fun convertDocumentFile(
        task: ConversionTask,
        mimeType: MimeType,
        downloadedFile: Path,
        jobTempDir: Path
    ) {
        if (!availabilityTracker.canProcess(ConversionType.DOCUMENT)) {
            throw IllegalStateException("Document conversion currently not available")
        }
        val previewTempFiles = documentConversionService.convert(downloadedFile, mimeType, jobTempDir)
        for (previewTempFile in previewTempFiles) {
            copyToStorage(
                previewTempFile,
                storagePaths.documentPreviewFile(task.id, previewTempFile.fileName.toString())
            )
        }
    }

    private fun copyToStorage(source: Path, target: Path) {
        ensureDirectoryExists(target.parent)
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING)
    }

    private fun publishConversionStatusChange(task: ConversionTask, status: TaskStatus) {
        eventPublisher.publishEvent(ConversionStatusChangeEvent(this, task, status))
    }
}
