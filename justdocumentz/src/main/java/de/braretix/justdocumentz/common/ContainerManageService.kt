/*
 * Drives Podman containers through the podman command line: create from a local image, start,
 * stop, and poll the health check. It keeps no state between calls, so callers must run create,
 * start and waitUntilHealthy in order.
 */
package de.braretix.justdocumentz.common

import de.braretix.justdocumentz.config.PodmanConfig
import de.braretix.justdocumentz.util.CommandLineResult
import de.braretix.justdocumentz.util.executeCommandLine
import de.braretix.justdocumentz.util.toArgs
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

@Service
class ContainerManageService {

    private val logger = LoggerFactory.getLogger(ContainerManageService::class.java)

    fun isContainerRunning(containerName: String, timeout: Duration = DEFAULT_TIMEOUT): Boolean {
        val listCommandResult = executeCommandLine(
            listOf("podman", "ps", "--filter", "name=$containerName", "--format", "{{.Names}}"),
            timeout,
        )
        // True only when the trimmed listing is exactly this name; an empty listing or several
        // names both give false.
        return listCommandResult.output.trim() == containerName
    }

    fun createContainer(
        containerName: String,
        podmanConfig: PodmanConfig,
        arguments: List<String>,
        imageName: String,
        timeout: Duration = DEFAULT_TIMEOUT,
    ) {
        val createCommand = buildList {
            // With --pull never, create fails rather than downloads when the image is missing
            // locally.
            addAll(listOf("podman", "create", "--name", containerName, "--pull", "never"))
            addAll(podmanConfig.toArgs())
            addAll(arguments)
            add(imageName)
        }
        executeCommandLine(
            createCommand,
            timeout,
        )
    }

    fun startContainer(containerName: String, timeout: Duration = DEFAULT_TIMEOUT): CommandLineResult {
        return executeCommandLine(
            listOf("podman", "start", containerName),
            timeout,
        )
    }

    fun stopContainer(containerName: String, timeout: Duration = DEFAULT_TIMEOUT): CommandLineResult {
        // Podman gets the whole timeout as grace before it kills the container, and the command
        // waits 5 s longer, so the default waits up to 35 s.
        return executeCommandLine(
            listOf("podman", "stop", "--time", timeout.inWholeSeconds.toString(), containerName),
            timeout + 5.seconds,
        )
    }

    fun runHealthcheck(containerName: String, timeout: Duration = DEFAULT_TIMEOUT): Boolean {
        return runCatching {
            val commandResult = executeCommandLine(
                listOf("podman", "healthcheck", "run", containerName),
                timeout,
                expectedExitCodes = setOf(0, 1),
            )
            commandResult.exitCode == 0
        }.onFailure { err ->
            logger.warn(
                "Error while running healthcheck for container $containerName. message: ${err.message}",
            )
        }.getOrDefault(false)
    }

    fun waitUntilHealthy(
        containerName: String,
        timeout: Duration,
    ): Boolean {
        val endTime = Instant.now().plus(timeout.inWholeMilliseconds, ChronoUnit.MILLIS)
        var healthy = false
        do {
            // Sleeping before each check means at least one check runs even with a zero timeout.
            // The wait can overrun by about one sleep plus one 30 s health check.
            Thread.sleep(1000)
            healthy = runHealthcheck(containerName)
        } while (!healthy && Instant.now().isBefore(endTime))
        return healthy
    }


    companion object {

        private val DEFAULT_TIMEOUT = 30.seconds
    }
}
