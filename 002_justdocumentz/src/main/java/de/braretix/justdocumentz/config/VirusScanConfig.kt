package de.braretix.justdocumentz.config

import java.nio.file.Path
import java.nio.file.Paths

data class VirusScanConfig(
    val concurrency: Int = 2,
    val monitoring: MonitoringConfig = MonitoringConfig(),
    val freshclamEnabled: Boolean = false,
    val clamdConfFile: String = "dev/clamd.conf",
    val freshclamConfFile: String = "dev/freshclam.conf",
    val logDir: String = "build/judo/clamav/log",
    val databaseDir: String? = null,
) {
    val clamdConfFilePath: Path get() = Paths.get(clamdConfFile).toAbsolutePath()
    val freshclamConfFilePath: Path get() = Paths.get(freshclamConfFile).toAbsolutePath()
    val logDirPath: Path get() = Paths.get(logDir).toAbsolutePath()
    val databaseDirPath: Path? get() = databaseDir?.let { Paths.get(it).toAbsolutePath() }
}
