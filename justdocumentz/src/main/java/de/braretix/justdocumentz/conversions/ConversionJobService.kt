/*
 * Runs one conversion task from start to finish and reports progress through status events. It
 * publishes PROCESSING and resolves the mime type. Unsupported types stop there. Otherwise it
 * downloads the source into the file cache and converts it in a per-task temp directory, using the
 * video service or the document service. The results are copied to their storage paths, and
 * UNSUPPORTED, PRESENT or ERROR is published. The temp directory is always deleted, and the cached
 * download is removed once the download branch has finished.
 */
package de.braretix.justdocumentz.conversions

import de.braretix.justdocumentz.api.ConversionTask
import de.braretix.justdocumentz.common.FileCacheService
import de.braretix.justdocumentz.config.JudoConfig
import de.braretix.justdocumentz.conversions.document.DocumentConversionService
import de.braretix.justdocumentz.conversions.video.VideoConversionService
import de.braretix.justdocumentz.events.ConversionStatusChangeEvent
import de.braretix.justdocumentz.monitoring.ConversionAvailabilityTracker
import de.braretix.justdocumentz.monitoring.ConversionType
import de.braretix.justdocumentz.util.deleteDirectory
import de.braretix.justdocumentz.util.ensureDirectoryExists
import de.braretix.justdocumentz.util.StoragePaths
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.context.ApplicationEventPublisher
import org.springframework.http.MediaType
import org.springframework.stereotype.Service
import org.springframework.util.MimeType
import org.springframework.util.MimeTypeUtils

/**
 * Service for processing a conversion.
 */
@Service
class ConversionJobService(
    val config: JudoConfig,
    val videoConversionService: VideoConversionService,
    val documentConversionService: DocumentConversionService,
    val eventPublisher: ApplicationEventPublisher,
    val fileCacheService: FileCacheService,
    val storagePaths: StoragePaths,
    val availabilityTracker: ConversionAvailabilityTracker,
) {
    private val logger: Logger = LoggerFactory.getLogger(ConversionJobService::class.java)

    /**
     * The early UNSUPPORTED return happens before any download, so there is no cache entry to
     * remove on that path. On every other path the cache entry is removed after success or failure
     * has been reported.
     */
    fun convertDocument(task: ConversionTask) {
        logger.info("Starting conversion for task: ${task.id}")
        publishConversionStatusChange(task, TaskStatus.PROCESSING)

        // An unparseable mime type falls back to application/octet-stream rather than failing. The
        // task then passes or fails the support check below with that type.
        val mimeType: MimeType = runCatching { MimeTypeUtils.parseMimeType(task.mimeType) }
            .onFailure { logger.warn("Failed to parse mime type ${task.mimeType}. message: ${it.message}") }
            .getOrElse { MediaType.APPLICATION_OCTET_STREAM }

        // skip if file is not supported
        if (!documentConversionService.isSupported(mimeType) && !videoConversionService.isSupported(mimeType)) {
            logger.info("Unsupported conversion for task: ${task.id}. storageId: ${task.storageId}. mimeType is not supported: ${task.mimeType}")
            publishConversionStatusChange(task, TaskStatus.UNSUPPORTED)
            return
        }

        // The same key is used to download and later to remove the cache entry. Tasks without a
        // storageId are cached under their own id.
        val storageId: String = task.storageId ?: task.id

        // download the file and convert it inside a per-task temp dir
        fileCacheService.downloadToFileCache(
            storageId,
            task.remoteUrl,
            overwrite = false
        ).runCatching {
            // getOrThrow rethrows a failed download inside this runCatching. A download error
            // therefore ends in onFailure and publishes ERROR.
            val downloadedFile = getOrThrow()

            // The directory is named after the task id, so tasks with different ids never share
            // temp files.
            val jobTempDir = config.tempDirPath.resolve(task.id)
            ensureDirectoryExists(jobTempDir)
            try {
                try {
                    // Video is tested first, so a mime type that both services support is
                    // converted as video.
                    if (videoConversionService.isSupported(mimeType)) {
                        convertAndPublishVideo(task, mimeType, downloadedFile, jobTempDir)
                    } else {
                        convertAndPublishDocument(task, mimeType, downloadedFile, jobTempDir)
                    }
                    logger.info("Finished conversion for task: ${task.id}")
                    publishConversionStatusChange(task, TaskStatus.PRESENT)
                } catch (cause: UnsupportedConversionException) {
                    logger.info("Unsupported conversion for task: ${task.id}. storageId: ${task.storageId}. message: ${cause.message}")
                    publishConversionStatusChange(task, TaskStatus.UNSUPPORTED)
                }
            } finally {
                // The finally block runs before onFailure, so the temp directory is removed on
                // success, on unsupported input and on error.
                deleteDirectory(jobTempDir, includingSubDir = true)
            }
        }.onFailure {
            logger.error("Error during conversion for task: ${task.id}. storageId: ${task.storageId}", it)
            publishConversionStatusChange(task, TaskStatus.ERROR)
        }
        // remove the downloaded file from the cache
        fileCacheService.removeFromFileCache(storageId)
    }

    private fun convertAndPublishVideo(
        task: ConversionTask,
        mimeType: MimeType,
        downloadedFile: Path,
        jobTempDir: Path,
    ) {
        // If the tracker reports video unavailable, check throws and the task ends as ERROR, not
        // UNSUPPORTED.
        check(availabilityTracker.canProcess(ConversionType.VIDEO)) { "Video conversion currently not available" }
        val (convertedVideoTempPath, coverImageTempPath) = videoConversionService.convert(
            downloadedFile,
            mimeType,
            jobTempDir
        )
        // Results must be copied out before the caller's finally deletes jobTempDir.
        // REPLACE_EXISTING lets a rerun of the same task id overwrite earlier output.
        val path = storagePaths.convertedVideo(task.id)
        ensureDirectoryExists(path.parent)
        Files.copy(convertedVideoTempPath, path, StandardCopyOption.REPLACE_EXISTING)

        coverImageTempPath?.let { // could be null if no cover extraction is supported for mime type
            val coverPath = storagePaths.coverImage(task.id)
            ensureDirectoryExists(coverPath.parent)
            Files.copy(coverImageTempPath, coverPath, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private fun convertAndPublishDocument(
        task: ConversionTask,
        mimeType: MimeType,
        downloadedFile: Path,
        jobTempDir: Path
    ) {
        check(availabilityTracker.canProcess(ConversionType.DOCUMENT)) { "Document conversion currently not available" }
        val previewTempFiles = documentConversionService.convert(downloadedFile, mimeType, jobTempDir)
        // Each preview keeps its temp file name under the task's preview location. Two previews
        // with the same name would overwrite each other.
        previewTempFiles.forEach { previewTempFile ->
            val path = storagePaths.documentPreviewFile(task.id, previewTempFile.fileName.toString())
            ensureDirectoryExists(path.parent)
            Files.copy(previewTempFile, path, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private fun publishConversionStatusChange(task: ConversionTask, status: TaskStatus) {
        eventPublisher.publishEvent(
            ConversionStatusChangeEvent(
                this,
                task,
                status
            )
        )
    }
}
