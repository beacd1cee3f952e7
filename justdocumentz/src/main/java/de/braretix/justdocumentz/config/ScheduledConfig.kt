/*
 * Groups scheduled-job settings, holding temp-file cleanup options with their defaults.
 */
package de.braretix.justdocumentz.config

data class ScheduledConfig(
  val tempFileCleanup: TempFileCleanupConfig = TempFileCleanupConfig(),
)
