package de.braretix.justdocumentz.util

import org.slf4j.LoggerFactory
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

/**
 * File visitor that deletes files and directories based on a predicate function.
 *
 * Walks through the directory tree and deletes any files/directories matching the predicate
 * condition. For files, the predicate is checked during [visitFile]. For directories, the predicate
 * is checked in [postVisitDirectory] after visiting all its children, but only if the directory is
 * now empty. Tracks the total count of deleted items.
 *
 * @property predicate Function that determines if a file/directory should be deleted
 */
class ConditionalDeleteVisitor(
  private val rootPath: Path,
  private val predicate: (Path, BasicFileAttributes) -> Boolean,
) : SimpleFileVisitor<Path>() {
  /** Number of files and directories successfully deleted */
  var deletedCount = 0L

  private val logger = LoggerFactory.getLogger(ConditionalDeleteVisitor::class.java)

  override fun visitFile(
    file: Path,
    attrs: BasicFileAttributes,
  ): FileVisitResult {
    // Only successful deletes are counted; after a failed delete the file stays and the walk
    // continues.
    if (predicate(file, attrs)) {
      if (FileUtils.deleteFile(file)) {
        deletedCount++
      }
    }
    return FileVisitResult.CONTINUE
  }

  /**
   * Called after all entries in a directory are visited.
   *
   * At this point, matching children have been deleted, so we can check if the directory is now
   * empty and delete it if it matches the predicate. The root directory is never deleted.
   */
  override fun postVisitDirectory(
    dir: Path,
    exc: IOException?,
  ): FileVisitResult {
    // Emptiness is checked after the children were handled, so a directory emptied in this walk
    // can go now; exc is not consulted.
    if (dir != rootPath && FileUtils.isDirectoryEmpty(dir)) {
      // Read or predicate errors are logged so one directory cannot stop the walk.
      runCatching {
        // Attributes are re-read because this callback gets none; removing children usually
        // updates the directory's modification time.
        val attrs = Files.readAttributes(dir, BasicFileAttributes::class.java)
        if (predicate(dir, attrs)) {
          if (FileUtils.deleteFile(dir)) {
            deletedCount++
          }
        }
      }.onFailure { t -> logger.error("Error processing directory: $dir", t) }
    }
    return FileVisitResult.CONTINUE
  }
}
