package de.braretix.justdocumentz.config

import java.time.Duration

/**
 * Config for cleaning up temporary files.
 */
data class TempFileCleanupConfig(
    // How often should we clean up temporary files?
    val interval: Duration = Duration.ofHours(1),
    // All temporary files which are older than this time will be deleted every round
    val maxAge: Duration = Duration.ofDays(1),
)
