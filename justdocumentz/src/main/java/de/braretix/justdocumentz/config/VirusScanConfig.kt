package de.braretix.justdocumentz.config

import java.nio.file.Path
import java.nio.file.Paths

data class VirusScanConfig(
    /**
     * Number of files which can be scanned in parallel.
     */
    val concurrency: Int = 2,

    /**
     * Monitoring settings.
     */
    val monitoring: MonitoringConfig = MonitoringConfig(),

    /**
     * Enables regular updates of the virus databases via 'freshclam' daemon.
     */
    val freshclamEnabled: Boolean = false,

    /**
     * Path to the clamav daemon config file
     */
    val clamdConfFile: String = "dev/clamd.conf",
    val freshclamConfFile: String = "dev/freshclam.conf",
    val logDir: String = "build/judo/clamav/log",
    /**
     * Path to the directory with the virus databases. Leave unset for the clamav default.
     */
    val databaseDir: String? = null
) {
    /**
     * Relative defaults resolve against the working directory on every access, so starting the
     * process elsewhere changes these paths.
     */
    val clamdConfFilePath: Path get() = Paths.get(clamdConfFile).toAbsolutePath()
    val freshclamConfFilePath: Path get() = Paths.get(freshclamConfFile).toAbsolutePath()
    val logDirPath: Path get() = Paths.get(logDir).toAbsolutePath()
    /**
     * Stays null when unset, leaving the database location to the clamav default.
     */
    val databaseDirPath: Path? get() = databaseDir?.let { Paths.get(it).toAbsolutePath() }
}
