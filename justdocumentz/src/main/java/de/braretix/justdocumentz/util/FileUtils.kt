package de.braretix.justdocumentz.util

import org.slf4j.LoggerFactory
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes

/**
 * Utility functions for safe file system operations.
 *
 * Provides defensive file operations that handle errors gracefully and offer convenient ways to
 * query and modify files based on attributes.
 */
object FileUtils {
  private val logger = LoggerFactory.getLogger(FileUtils::class.java)

  /**
   * Safely deletes a file, catching and logging any exceptions.
   *
   * @param path Path to the file to delete
   * @return true if the file was successfully deleted, false otherwise
   */
  fun deleteFile(path: Path): Boolean =
    runCatching {
      // This throws if the path is missing or is a non-empty directory. Both cases log an error
      // and return false.
      Files.delete(path)
      true
    }.onFailure { t ->
      logger.error("Failed to delete file: $path", t)
    }.getOrDefault(false)

  /**
   * Checks if a directory is empty.
   *
   * @param dir The directory to check
   * @return `true` if the directory is empty, `false` if it contains any entries or is not a
   *   directory
   */
  fun isDirectoryEmpty(dir: Path): Boolean {
    if (Files.isDirectory(dir)) {
      // Files.list holds an open directory handle until the stream is closed, so it must be used
      // inside use.
      Files.list(dir).use { stream ->
        if (!stream.findAny().isPresent) {
          return true
        }
      }
    }
    return false
  }

  /**
   * Deletes files under a root path where the predicate returns true.
   *
   * When a file matches the predicate, it is deleted. When a directory becomes empty (after
   * deleting its contents) and matches the predicate, it is also deleted.
   *
   * @param rootPath Root directory to search under
   * @param predicate Function that determines if a file/directory should be deleted
   * @return the number of files and directories deleted
   */
  fun deleteWhere(
    rootPath: Path,
    predicate: (Path, BasicFileAttributes) -> Boolean,
  ): Long {
    val deleteVisitor = ConditionalDeleteVisitor(rootPath, predicate)
    Files.walkFileTree(rootPath, deleteVisitor)
    return deleteVisitor.deletedCount
  }
}

/**
 * Deletes the whole tree below [directory].
 *
 * @param includingSubDir true removes [directory] itself too, false keeps it as an empty directory
 */
fun deleteDirectory(directory: Path, includingSubDir: Boolean) {
  if (!Files.exists(directory)) {
    return
  }
  // In reverse order a child path sorts before its parent, so every directory is already empty
  // when Files.delete reaches it.
  Files.walk(directory).use { paths ->
    paths.sorted(Comparator.reverseOrder())
      .filter { includingSubDir || it != directory }
      .forEach(Files::delete)
  }
}

/** Creates [directory] and its missing parents. */
fun ensureDirectoryExists(directory: Path) {
  Files.createDirectories(directory)
}
