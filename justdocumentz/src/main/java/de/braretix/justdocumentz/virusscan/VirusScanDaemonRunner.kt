/*
 * Keeps a ClamAV daemon container in line with the virus-scanner switch and reports its state to
 * the rest of the application. Application start, configuration refreshes and context shutdown all
 * lead into updateDaemon. It compares the wanted state with what Podman reports, then starts the
 * container, stops it or leaves it alone. Starting builds the Podman arguments, creates and starts
 * the container, and blocks until its health check passes. Every branch publishes an
 * AntivirusAvailabilityChangedEvent, and the class also acts as a Spring Boot health indicator
 * over the same container.
 */
package de.braretix.justdocumentz.virusscan

import de.braretix.justdocumentz.common.ContainerImageService
import de.braretix.justdocumentz.common.ContainerManageService
import de.braretix.justdocumentz.config.JudoConfig
import de.braretix.justdocumentz.connector.PropertyConnector
import de.braretix.justdocumentz.events.AntivirusAvailabilityChangedEvent
import de.braretix.justdocumentz.util.ensureDirectoryExists
import java.time.ZoneId
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import org.apache.curator.framework.recipes.cache.TreeCacheEvent
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.boot.context.event.ApplicationStartedEvent
import org.springframework.boot.health.contributor.AbstractHealthIndicator
import org.springframework.boot.health.contributor.Health
import org.springframework.boot.health.contributor.Status
import org.springframework.cloud.endpoint.event.RefreshEvent
import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.annotation.Scope
import org.springframework.context.event.ContextClosedEvent
import org.springframework.context.event.EventListener
import org.springframework.core.env.Environment
import org.springframework.stereotype.Component

/**
 * Every Podman call here addresses this name; because the container is created with --replace, a
 * new start swaps out an older container of the same name.
 */
private const val CONTAINER_NAME = "judo-clamd"

@Component
@Scope("singleton")
class VirusScanDaemonRunner(
    val config: JudoConfig,
    val propertyConnector: PropertyConnector,
    val containerImageService: ContainerImageService,
    val containerManageService: ContainerManageService,
    val applicationEventPublisher: ApplicationEventPublisher,
    val environment: Environment
) : AbstractHealthIndicator() {

    private val logger: Logger = LoggerFactory.getLogger(VirusScanDaemonRunner::class.java)
    /**
     * Read from the just.containerVersion property, falling back to latest, and used as the image
     * tag below, so the daemon image follows that setting.
     */
    private val justContainerVersion: String = environment.getProperty("just.containerVersion", "latest")
    private val clamavImage = "docker.io/example-vendor/clamav-daemon:$justContainerVersion"

    @EventListener(ApplicationStartedEvent::class)
    fun onApplicationStartedEvent(): Result<Unit> = runCatching {
        // With scanning disabled, a container that is still running gets stopped and
        // unavailability is published, rather than nothing being done.
        if (!propertyConnector.virusScannerEnabled) {
            updateDaemon(false)
        } else {
            logger.info("Initializing ${javaClass.simpleName}...")

            if (!containerImageService.isPodmanAvailable()) {
                error("Podman is not available on this system. Please install Podman to use virus scan.")
            }

            // The image is made available before updateDaemon(true); if this throws, no start is
            // attempted and the failure is only logged.
            containerImageService.ensureImageAvailable(clamavImage)
            updateDaemon(true)
        }
    }.onFailure {
        logger.error("Failed to initialize Clamav Daemon", it)
    }

    @EventListener
    fun onRefreshEvent(event: RefreshEvent) {
        (event.event as? TreeCacheEvent)?.data?.path?.let { path ->
                if (path == "/just/config/just/drive/virusScannerEnabled") {
                    logger.info("Update Virus Scan Daemon due to RefreshEvent: $event")
                    updateDaemon(propertyConnector.virusScannerEnabled)
                }
        }
    }

    @EventListener
    fun onContextClosedEvent(event: ContextClosedEvent) {
        logger.info("Stop Virus Scan Daemon due to ContextClosedEvent: $event")
        // Passing false stops a running container and publishes unavailability before the context
        // goes away.
        updateDaemon(false)
    }

    /**
     * Example cases: enabled and healthy reaches the else branch and republishes true; enabled,
     * running but unhealthy counts as shouldBeRunning, and startDaemon replaces the container;
     * disabled and running stops it; disabled and not running republishes false. A failed start
     * calls updateDaemon(false), and with false shouldBeRunning can never be true, so the
     * recursion ends after one level.
     */
    internal fun updateDaemon(antivirusEnabled: Boolean) {
        val running = containerManageService.isContainerRunning(CONTAINER_NAME)
        val healthy = running && containerManageService.runHealthcheck(CONTAINER_NAME)
        val shouldBeRunning = antivirusEnabled && !healthy
        val shouldBeStopped = !antivirusEnabled && running

        when {
            shouldBeRunning ->
                runCatching { startDaemon() }
                    .onSuccess {
                        logger.info("Virus Scan Daemon has been started")
                        publishAntivirusAvailability(true)
                    }
                    .onFailure {
                        logger.error("Error while starting Virus Scan Daemon.", it)
                        logger.warn("Now trying to stop the Virus Scan Daemon completely, to prevent remaining in a 'hanging' state")
                        updateDaemon(false)
                    }

            shouldBeStopped ->
                runCatching {
                    // Unavailability is published before the stop, so listeners already see the
                    // scanner as gone even when stopDaemon then throws.
                    publishAntivirusAvailability(false)
                    stopDaemon()
                }.onSuccess {
                    logger.info("Virus Scan Daemon has been stopped")
                }.onFailure {
                    logger.error("Error while stopping Virus Scan Daemon", it)
                }

            else -> {
                // In this branch running matches the wanted state, so publishing running repeats
                // the current availability to listeners.
                logger.info("Virus Scan Daemon already ${if (running) "running" else "stopped"}")
                publishAntivirusAvailability(running)
            }
        }
    }

    private fun startDaemon() {
        // Ensure required directories are available (only with the dev or test profile)
        if (listOf("dev", "test").any { environment.activeProfiles.contains(it) }) {
            ensureDirectoryExists(config.cacheDirPath)
            ensureDirectoryExists(config.virusScan.logDirPath)
            config.virusScan.databaseDirPath?.let { ensureDirectoryExists(it) }
        }
        logger.info("Create Virus Scan Daemon container")

        // Fixed arguments come first, then one freshclam choice: enabled with a database dir
        // mounts it, enabled without one adds nothing and uses the image's database, and disabled
        // sets CLAMAV_NO_FRESHCLAMD.
        val args = buildList {
            addAll(
                listOf(
                    // Run as 'clamav' user
                    "--user", "clamav",
                    "--entrypoint", "/init-unprivileged",
                    // Use clamd as health check
                    "--health-cmd", "sh -c \"echo PING | nc -U /tmp/clamd.sock | grep PONG\"",
                    // Run health check every 20 seconds
                    "--health-interval", "20s",
                    // If clamd doesn't reply within 3 seconds, the health check fails
                    "--health-timeout", "3s",
                    // The container will be unhealthy after 1 failed health check
                    "--health-retries", "1",
                    // Map user id 1000 inside the container to user id 1000 outside of the container, so that the container
                    // user can access the files in mounted volumes
                    "--userns", "keep-id:uid=1000,gid=1000",
                    // Replace clamd config
                    "-v", "${config.virusScan.clamdConfFilePath}:/etc/clamav/clamd.conf:ro",
                    // Replace freshclam config
                    "-v", "${config.virusScan.freshclamConfFilePath}:/etc/clamav/freshclam.conf:ro",
                    // Mount the cache dir, so clamd can read its content
                    "-v", "${config.cacheDirPath}:/scandir:ro",
                    // Mount a writable dir for clamd logs
                    "-v", "${config.virusScan.logDirPath}:/var/log/clamav",
                    // Set the timezone to the timezone of the host
                    "--env", "TZ=${ZoneId.systemDefault()}",
                    // Automatically replace existing container with the same name
                    "--replace",
                    // Automatically restart on failure
                    "--restart", "on-failure",
                )
            )

            if (config.virusScan.freshclamEnabled) {
                // Enable freshclam daemon, which downloads new database versions automatically
                config.virusScan.databaseDirPath?.let {
                    logger.info("Enable freshclam daemon. databaseDir: $it")
                    addAll(
                        listOf(
                            // Mount writable dir for ClamAV database in order to share it between restarts / rebuilds of the container
                            "-v", "$it:/var/lib/clamav",
                        )
                    )
                } ?: run {
                    logger.info("Enable freshclam daemon. Use database inside container")
                }
            } else {
                logger.info("Disable freshclam daemon, use database inside container")
                // Disable freshclam daemon; the database shipped with the container image is used
                addAll(
                    listOf(
                        "--env", "CLAMAV_NO_FRESHCLAMD=true",
                    )
                )
            }
        }

        // Creation is given 90 seconds, separate from the much longer wait for health after the
        // start.
        containerManageService.createContainer(
            containerName = CONTAINER_NAME,
            podmanConfig = config.podman.virusScan,
            arguments = args,
            imageName = clamavImage,
            timeout = 90.seconds
        )

        logger.info("Start Virus Scan Daemon container")
        containerManageService.startContainer(CONTAINER_NAME)

        logger.info("Container started. Wait until Virus Scan Daemon is ready")
        // Blocks the calling event thread for up to ten minutes; a false result is turned into an
        // exception so that updateDaemon's onFailure stops the container again.
        val healthy = containerManageService.waitUntilHealthy(CONTAINER_NAME, 10.minutes)

        if (!healthy) {
            error(
                "Virus Scan Daemon failed to start within configured timeout. See 'podman logs $CONTAINER_NAME' for more information.'"
            )
        }
    }

    private fun stopDaemon() {
        containerManageService.stopContainer(CONTAINER_NAME, 0.seconds)
    }

    fun publishAntivirusAvailability(isAvailable: Boolean) {
        // The event carries this runner as its source next to the availability flag.
        applicationEventPublisher.publishEvent(AntivirusAvailabilityChangedEvent(isAvailable, this))
    }

    override fun doHealthCheck(builder: Health.Builder) {
        // The status is DOWN only when scanning is enabled and the container is not healthy; with
        // scanning disabled it is UP even if the container still runs. The three details expose
        // each input of that decision.
        val shouldBeRunning = propertyConnector.virusScannerEnabled
        val isRunning = containerManageService.isContainerRunning(CONTAINER_NAME)
        val isHealthy = isRunning && containerManageService.runHealthcheck(CONTAINER_NAME)
        builder.withDetail("$CONTAINER_NAME container should be running", shouldBeRunning)
        builder.withDetail("$CONTAINER_NAME container is running", isRunning)
        builder.withDetail("$CONTAINER_NAME container is healthy", isHealthy)
        builder.status(if (shouldBeRunning && !isHealthy) Status.DOWN else Status.UP)
    }
}
