/*
 * Scans one file by running clamdscan in the judo-clamd container through podman, then maps the
 * exit code to a VirusScanResult. Exit code 0 means clean, 1 means infected with a signature name
 * parsed from the output, and 2 or a failed command run counts as an error that ends in an
 * exception. An atomic counter shared by all calls tracks consecutive errors. A result of 0 or 1
 * resets it, and once it passes the threshold the daemon runner is told antivirus is unavailable.
 */
package de.braretix.justdocumentz.virusscan

import de.braretix.justdocumentz.util.CommandExecutionException
import de.braretix.justdocumentz.util.executeCommandLine
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Pattern
import kotlin.time.DurationUnit
import kotlin.time.toDuration

@Service
class VirusScanService(
    private val virusScanDaemonRunner: VirusScanDaemonRunner
) {
    private val logger: Logger = LoggerFactory.getLogger(VirusScanService::class.java)
    /**
     * Atomic because concurrent scans on this one service instance update the same error streak.
     */
    private val errorCounter = AtomicInteger(0)

    companion object {
        private const val EXIT_CODE_OK = 0
        private const val EXIT_CODE_VIRUS = 1
        private const val EXIT_CODE_ERROR = 2
        private const val MAX_ERROR_THRESHOLD = 10
        // The first group is greedy, so it takes the text after the last ": " on the first
        // matching line. For example, "/scandir/a.pdf: Sig.Name FOUND" gives "Sig.Name".
        private val VIRUS_SIGNATURE_CODE_PATTERN = Pattern.compile(".*: (.*) FOUND")
    }

    /**
     * @param path A path
     * @return Information about whether a virus was found.
     */
    fun findVirus(path: Path): VirusScanResult {
        val (output, exitCode) = try {
            // Only the file name of path is kept and placed under /scandir, so its directory part
            // is dropped.
            val command = listOf(
                "podman", "exec", "judo-clamd", "clamdscan",
                "-i", "--no-summary", "/scandir/${path.fileName}"
            )
            executeCommandLine(command, 5.toDuration(DurationUnit.MINUTES), false, setOf(EXIT_CODE_OK, EXIT_CODE_VIRUS, EXIT_CODE_ERROR))
        } catch (e: CommandExecutionException) {
            val errorCount = errorCounter.incrementAndGet()
            logger.warn("Virus scan failed (incrementing consecutive error counter to $errorCount): ${e.message}")
            // A failed command run counts toward the same consecutive-error limit as exit code 2.
            stopScanningForViruses(errorCount)
            throw VirusScanException("Virus scan failed: ${e.message}", e)
        }

        // Any completed scan ends an error streak, so the limit only trips on consecutive
        // failures.
        if (errorCounter.get() > 0 && (exitCode == EXIT_CODE_OK || exitCode == EXIT_CODE_VIRUS)) {
            logger.info("Notify that ClamAV is now available once again after errors occurred.")
            errorCounter.set(0)
        }
        return when (exitCode) {
            EXIT_CODE_OK -> VirusScanResult(virusDetected = false)
            EXIT_CODE_VIRUS -> VirusScanResult(virusDetected = true, virusSignatureCode = parseVirusSignatureCode(output))
            EXIT_CODE_ERROR -> {
                val errorsCount = errorCounter.incrementAndGet()
                logger.warn("ClamAV returned exit code 2. Consecutive errors: $errorsCount")
                stopScanningForViruses(errorsCount)
                throw IllegalStateException("Unexpected exit code 2")
            }
            else -> throw IllegalStateException("Unexpected exit code $exitCode")
        }
    }

    private fun stopScanningForViruses(errorCount: Int) {
        // The check is strictly greater than the threshold, so with 10 the 11th consecutive error
        // publishes unavailability. Each later error publishes it again, since the counter is not
        // reset here.
        if (errorCount > MAX_ERROR_THRESHOLD) {
            logger.error("ClamAV exited $errorCount times with error code. Stopping virusscanner process.")
            virusScanDaemonRunner.publishAntivirusAvailability(false)
        }
    }

    private fun parseVirusSignatureCode(output: String): String? {
        val matcher = VIRUS_SIGNATURE_CODE_PATTERN.matcher(output)
        // Returns null instead of failing when no line matches, so a detection can come back
        // without a signature name.
        return if (matcher.find()) matcher.group(1) else {
            logger.warn("Parsing virus signature code failed. output: {}", output.trim())
            null
        }
    }
}
