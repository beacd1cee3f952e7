/*
 * Moves files from the old on-disk layout to the paths that StoragePaths gives for each file id,
 * once at bean start-up, and reports the outcome as health details. The container calls run after
 * construction, and it runs the document pass and then the video pass. Each pass lists candidates
 * with a glob, migrates them one at a time and counts each success or failure, so one bad entry
 * does not stop the others. The timers and counters these passes fill are what doHealthCheck later
 * reports.
 */
package de.braretix.justdocumentz.migration

import de.braretix.justdocumentz.config.JudoConfig
import de.braretix.justdocumentz.util.StoragePaths
import de.braretix.justdocumentz.util.deleteDirectory
import de.braretix.justdocumentz.util.ensureDirectoryExists
import jakarta.annotation.PostConstruct
import org.slf4j.LoggerFactory
import org.springframework.boot.health.contributor.AbstractHealthIndicator
import org.springframework.boot.health.contributor.Health
import org.springframework.boot.health.contributor.Status
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.measureTime

/**
 * Migrates data on disk to the new repository layout.
 *
 * Documents:
 * - the HTML directory of each <storage-dir>/<file-id> directory is moved to the preview root of the file,
 *   then the old <storage-dir>/<file-id> directory is deleted
 *
 * Videos:
 * - <converted-video-dir-path>/<file-id>.converted.mp4 is moved to the converted video path of the file
 * - <converted-video-dir-path>/<file-id>.converted_cover.png is moved to the cover image path of the file
 *
 * Timings and success/error counts are reported through the health indicator.
 */
@Component
@Scope("singleton")
class RepositoryPathMigration(
    val judoConfig: JudoConfig,
    val storagePaths: StoragePaths,
) : AbstractHealthIndicator() {

    private val logger = LoggerFactory.getLogger(RepositoryPathMigration::class.java)

    private var documentTimer = Duration.ZERO
    private var documentSuccessCounter = 0
    private var documentErrorCounter = 0

    private var videoTimer = Duration.ZERO
    private var videoSuccessCounter = 0
    private var videoErrorCounter = 0

    @PostConstruct
    @Suppress("unused")
    fun run() {
        logger.info("Document migration started")
        // measureTime wraps the whole pass, including directory listing and logging. The field is
        // added to, and run executes once, so it holds that single duration.
        documentTimer += measureTime {
            migrateDocuments()
        }
        logger.info(
            "Document migration finished within {} sec. successCount: {}, errorCount: {}",
            documentTimer.toDouble(DurationUnit.SECONDS),
            documentSuccessCounter,
            documentErrorCounter,
        )

        logger.info("Video and cover image migration started")
        videoTimer += measureTime {
            migrateVideos()
        }
        logger.info(
            "Video and cover image migration finished within {} sec. successCount: {}, errorCount: {}",
            videoTimer.toDouble(DurationUnit.SECONDS),
            videoSuccessCounter,
            videoErrorCounter,
        )
    }

    private fun migrateDocuments(): Result<Unit> =
        runCatching {
            val storageDirPath = judoConfig.storageDirPath
            if (Files.exists(storageDirPath)) {
                // The glob only checks the 8-4-4-4-12 character shape, so a name such as
                // zzzzzzzz-zzzz-zzzz-zzzz-zzzzzzzzzzzz still matches. The UUID parse below then
                // drops it silently, without counting an error.
                Files.newDirectoryStream(storageDirPath, "????????-????-????-????-????????????")
                    .use { dirs ->
                        dirs
                            .filter { Files.isDirectory(it) }
                            .filter {
                                runCatching { UUID.fromString(it.fileName.toString()) }
                                    .isSuccess
                            }
                            .forEach { directory ->
                                runCatching { migrateDocumentDirectory(directory) }
                                    .onSuccess {
                                        logger.debug("Migrated document directory {}", directory)
                                        // Counted only after both the move and the delete of the
                                        // old directory have returned.
                                        documentSuccessCounter++
                                    }
                                    .onFailure { e ->
                                        logger.warn("Failed to migrate document directory $directory: ${e.message}")
                                        documentErrorCounter++
                                    }
                            }
                    }
            } else {
                logger.warn("Cannot migrate documents as $storageDirPath does not exist")
            }
        }.onFailure { e ->
            logger.error("Fatal error while migrating documents", e)
            // Counted once for the whole pass, for example when the stream cannot be opened.
            // Per-directory counts made before the failure are kept.
            documentErrorCounter++
        }

    private fun migrateDocumentDirectory(directory: Path) {
        val fileId = directory.fileName.toString()

        val htmlDir = directory.resolve("HTML")
        if (Files.exists(htmlDir)) {
            val targetDir = storagePaths.previewRoot(fileId)
            // Files.move does not create missing parents, so the parent of the preview root is
            // created first. Without options the move throws if the target already exists, which
            // skips the delete below and leaves the old directory in place.
            ensureDirectoryExists(targetDir.parent)
            Files.move(htmlDir, targetDir)
        } else {
            logger.debug("No HTML directory present in {}. Nothing to migrate", directory)
        }
        // Runs in both branches, so a directory without an HTML subdirectory is still removed
        // together with everything else it holds.
        deleteDirectory(directory, includingSubDir = true)
    }

    private fun migrateVideos(): Result<Unit> =
        runCatching {
            val storageDirPath = judoConfig.convertedVideoDirPath
            if (Files.exists(storageDirPath)) {
                // The brace alternatives limit matches to the two known suffixes, which is why the
                // when below sees only those two in normal use.
                Files.newDirectoryStream(
                    storageDirPath,
                    "????????-????-????-????-????????????.{converted_cover.png,converted.mp4}",
                )
                    .use { files ->
                        files
                            .filter { Files.isRegularFile(it) }
                            .forEach { file ->
                                runCatching { migrateVideoRelatedFile(file) }
                                    .onSuccess {
                                        logger.debug("Migrated video related file {}", file)
                                        videoSuccessCounter++
                                    }
                                    .onFailure { e ->
                                        logger.warn("Failed to migrate file $file: ${e.message}")
                                        videoErrorCounter++
                                    }
                            }
                    }
            } else {
                logger.warn("Cannot migrate videos as $storageDirPath does not exist")
            }
        }.onFailure { e ->
            logger.error("Fatal error while migrating videos", e)
            videoErrorCounter++
        }

    private fun migrateVideoRelatedFile(file: Path) {
        // Splits at the first dot only. For example,
        // 123e4567-e89b-12d3-a456-426614174000.converted_cover.png gives that UUID as fileId and
        // converted_cover.png as suffix. The glob guarantees a dot, so two parts exist.
        val (fileId, suffix) = file.fileName.toString().split(".", limit = 2)
        // Used only as a check; the parsed value is discarded. A name with the right shape that is
        // not a valid UUID throws here and is counted as a video error, unlike the document pass,
        // which filters such names out.
        UUID.fromString(fileId)

        val target = when (suffix) {
            "converted_cover.png" -> storagePaths.coverImage(fileId)
            "converted.mp4" -> storagePaths.convertedVideo(fileId)
            else -> error("Unexpected filename suffix: $suffix")
        }

        // Same requirement as in the document pass: the parent must exist before the move, and an
        // existing target makes the move throw.
        ensureDirectoryExists(target.parent)
        Files.move(file, target)
    }

    override fun doHealthCheck(builder: Health.Builder) {
        builder.withDetail("Document time in seconds", documentTimer.toDouble(DurationUnit.SECONDS))
        builder.withDetail("Document success count", documentSuccessCounter)
        builder.withDetail("Document error count", documentErrorCounter)
        builder.withDetail("Video time in seconds", videoTimer.toDouble(DurationUnit.SECONDS))
        builder.withDetail("Video success count", videoSuccessCounter)
        builder.withDetail("Video error count", videoErrorCounter)
        // Any error from either pass, per entry or fatal, gives DOWN. For example, 40 successes
        // and 1 error still reports DOWN. The counters are never reset, so this status holds for
        // the life of the bean.
        builder.status(if (documentErrorCounter + videoErrorCounter > 0) Status.DOWN else Status.UP)
    }
}
