/*
 * Binds the settings under the judo prefix into an immutable object. The four directory strings
 * must be supplied, while the nested groups fall back to their defaults. The path getters rebuild
 * an absolute path from the raw string on every access.
 */
package de.braretix.justdocumentz.config

import java.nio.file.Path
import java.nio.file.Paths
import org.springframework.boot.context.properties.ConfigurationProperties

@ConfigurationProperties(prefix = "judo")
data class JudoConfig(
  val storageDir: String,
  val tempDir: String,
  val cacheDir: String,
  val convertedVideoDir: String,
  val converter: ConverterConfig = ConverterConfig(),
  val virusScan: VirusScanConfig = VirusScanConfig(),
  val podman: ContainersConfig = ContainersConfig(),
  val scheduled: ScheduledConfig = ScheduledConfig(),
  val fileCache: FileCacheConfig = FileCacheConfig(),
) {
  /**
   * Relative values resolve against the process's current working directory at call time.
   */
  val storageDirPath: Path get() = Paths.get(storageDir).toAbsolutePath()
  val tempDirPath: Path get() = Paths.get(tempDir).toAbsolutePath()
  val cacheDirPath: Path get() = Paths.get(cacheDir).toAbsolutePath()
  val convertedVideoDirPath: Path get() = Paths.get(convertedVideoDir).toAbsolutePath()
}
