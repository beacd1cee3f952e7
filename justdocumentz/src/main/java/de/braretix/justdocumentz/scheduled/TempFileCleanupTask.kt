/*
 * On each scheduled run, deletes entries under the configured temp directory whose last-modified
 * time is before now minus the configured max age. Subdirectories left empty that also match are
 * deleted too. Errors are logged rather than thrown.
 */
package de.braretix.justdocumentz.scheduled

import de.braretix.justdocumentz.config.JudoConfig
import de.braretix.justdocumentz.util.FileUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.scheduling.annotation.Scheduled
import org.springframework.stereotype.Service
import java.nio.file.Files
import java.time.Duration
import java.time.Instant

/** Periodic task to clean up old temporary files. */
@Service
class TempFileCleanupTask(
  private val config: JudoConfig,
) {
  val logger: Logger = LoggerFactory.getLogger(TempFileCleanupTask::class.java)

  @Scheduled(fixedRateString = "\${judo.scheduled.tempFileCleanup.interval}")
  fun cleanupOldTempFiles() {
    logger.info("Starting temporary file cleanup...")
    runCatching {
      if (!Files.exists(config.tempDirPath)) {
        logger.info("Configured temp file dir does not exist")
        // runCatching is inline, so this return leaves cleanupOldTempFiles directly and skips the
        // completion log.
        return
      }
      val maxFileAge: Duration = config.scheduled.tempFileCleanup.maxAge
      // With a max age of one hour, a file modified ninety minutes ago falls before the cutoff and
      // is deleted.
      val cutoffTime = Instant.now().minusMillis(maxFileAge.toMillis())
      val deletedCount =
        FileUtils.deleteWhere(config.tempDirPath) { _, attrs ->
          attrs.lastModifiedTime().toInstant().isBefore(cutoffTime)
        }
      logger.info("File cleanup completed. Deleted $deletedCount files older than $maxFileAge")
    }.onFailure { e ->
      logger.error("File cleanup failed with error", e)
    }
  }
}
