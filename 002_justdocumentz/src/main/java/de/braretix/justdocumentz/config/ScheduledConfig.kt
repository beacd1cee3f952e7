package de.braretix.justdocumentz.config

data class ScheduledConfig(
    val tempFileCleanup: FileCleanupConfig = FileCleanupConfig(),
    val cacheFileCleanup: FileCleanupConfig = FileCleanupConfig(),
)
