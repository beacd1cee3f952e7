package de.braretix.justdocumentz.virusscan

import de.braretix.justdocumentz.common.ContainerImageService
import de.braretix.justdocumentz.common.ContainerManageService
import de.braretix.justdocumentz.config.JudoConfig
import de.braretix.justdocumentz.connector.SuperopertyConnector
import de.braretix.justdocumentz.events.AntivirusAvailabilityChangedEvent
import de.braretix.justdocumentz.events.AntivirusJobsStoppedEvent
import de.braretix.justdocumentz.util.ensureDirectoryExists
import java.time.ZoneId
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import org.apache.curator.framework.recipes.cache.TreeCacheEvent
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

private const val clamdContainerName = "judo-clamd"

@Component
@Scope("singleton")
class VirusScanDaemonRunner(
    private val config: JudoConfig,
    private val superopertyConnector: SuperopertyConnector,
    private val containerImageService: ContainerImageService,
    private val containerManageService: ContainerManageService,
    private val applicationEventPublisher: ApplicationEventPublisher,
    private val environment: Environment,
) : AbstractHealthIndicator() {

    private val logger = LoggerFactory.getLogger(VirusScanDaemonRunner::class.java)

    private val justContainerVersion = environment.getProperty("just.containerVersion", "latest")
    private val clamavImage = "docker.io/justsocial/just-clamav:$justContainerVersion"

    @EventListener(ApplicationStartedEvent::class)
    fun onApplicationStartedEvent(): Result<Unit> =
        runCatching {
            if (!superopertyConnector.getVirusScannerEnabled()) {
                updateDaemon(false)
            } else {
                logger.info("Initializing ${this::class.java.simpleName}...")

                if (!containerImageService.isPodmanAvailable()) {
                    throw IllegalStateException("Podman is not available on this system. Please install Podman to use virus scan.")
                }

                containerImageService.ensureImageAvailable(clamavImage)

                updateDaemon(true)
            }
        }.onFailure {
            logger.error("Failed to initialize Clamav Daemon", it)
        }

    @EventListener
    fun onRefreshEvent(event: RefreshEvent) {
        val path = (event.event as? TreeCacheEvent)?.data?.path
        if (path == "/just/config/just/drive/virusScannerEnabled") {
            logger.info("Update Virus Scan Daemon due to RefreshEvent: $event")
            updateDaemon(superopertyConnector.getVirusScannerEnabled())
        }
    }

    @EventListener
    fun onContextClosedEvent(event: ContextClosedEvent) {
        logger.info("Stop Virus Scan Daemon due to ContextClosedEvent: $event")
        updateDaemon(false)
    }

    internal fun updateDaemon(antivirusEnabled: Boolean) {
        val running = containerManageService.isContainerRunning(clamdContainerName)
        val healthy = running && containerManageService.runHealthcheck(clamdContainerName)
        val shouldBeRunning = antivirusEnabled && !healthy
        val shouldBeStopped = !antivirusEnabled && running

        when {
            shouldBeRunning -> runCatching {
                startDaemon()
            }.onSuccess {
                logger.info("Virus Scan Daemon has been started")
                publishAntivirusAvailability(true)
            }.onFailure {
                logger.error("Error while starting Virus Scan Daemon.", it)
                logger.warn("Now trying to stop the Virus Scan Daemon completely, to prevent remaining in a 'hanging' state")

                publishAntivirusAvailability(false)
            }

            shouldBeStopped -> runCatching {
                publishAntivirusAvailability(false)
            }.onSuccess {
                logger.info("Virus Scan Daemon has been stopped")
            }.onFailure {
                logger.error("Error while stopping Virus Scan Daemon", it)
            }

            else -> {
                logger.info("Virus Scan Daemon already " + (if (running) "running" else "stopped"))
                publishAntivirusAvailability(running)
            }

        }
    }

    private fun startDaemon() {
        val isTestOrDev = listOf("dev", "test").any { it in environment.activeProfiles }

        // Ensure required directories are available (only with the dev or test profile)
        if (isTestOrDev) {
            ensureDirectoryExists(config.cacheDirPath)
            ensureDirectoryExists(config.virusScan.logDirPath)
            config.virusScan.databaseDirPath?.let { ensureDirectoryExists(it) }
        }

        logger.info("Create Virus Scan Daemon container")

        val virusScan = config.podman.virusScan

        val containerArgs = buildList {
            addAll(
                listOf(
                    "--user", "clamav",
                    "--entrypoint", "/init-unprivileged",
                    "--health-cmd", """sh -c "echo PING | nc -U /tmp/clamd.sock | grep PONG"""",
                    "--health-interval", "20s",
                    "--health-timeout", "3s",
                    "--health-retries", "1",
                    "--userns", "keep-id:uid=1000,gid=1000",
                    "-v", "${config.virusScan.clamdConfFilePath}:/etc/clamav/clamd.conf:ro",
                    "-v", "${config.virusScan.freshclamConfFilePath}:/etc/clamav/freshclam.conf:ro",
                    "-v", "${config.cacheDirPath}:/scandir:ro",
                    "-v", "${config.virusScan.logDirPath}:/var/log/clamav",
                    "--env", "TZ=${ZoneId.systemDefault()}",
                    "--replace",
                    "--restart", "on-failure"
                )
            )

            if (config.virusScan.freshclamEnabled) {
                val databaseDir = config.virusScan.databaseDirPath
                if (databaseDir != null) {
                    logger.info("Enable freshclam daemon. databaseDir: $databaseDir")
                    addAll(listOf("-v", "$databaseDir:/var/lib/clamav"))
                } else {
                    logger.info("Enable freshclam daemon. Use database inside container")
                }
            } else {
                logger.info("Disable freshclam daemon, use database inside container")
                addAll(listOf("--env", "CLAMAV_NO_FRESHCLAMD=true"))
            }
        }

        containerManageService.createContainer(
            clamdContainerName,
            virusScan,
            containerArgs,
            clamavImage,
            90.seconds,
        )

        logger.info("Start Virus Scan Daemon container")
        containerManageService.startContainer(clamdContainerName)

        logger.info("Container started. Wait until Virus Scan Daemon is ready")

        val healthy = containerManageService.waitUntilHealthy(clamdContainerName, 10.minutes)
        if (!healthy) {
            throw IllegalStateException("Virus Scan Daemon failed to start within configured timeout. See 'podman logs $clamdContainerName' for more information.'")
        }
    }

    private fun publishAntivirusAvailability(isAvailable: Boolean) {
        applicationEventPublisher.publishEvent(AntivirusAvailabilityChangedEvent(isAvailable, this))
    }

    @EventListener(AntivirusJobsStoppedEvent::class)
    fun onAntivirusJobsStoppedEvent() {
        containerManageService.stopContainer(clamdContainerName, 60.seconds)
    }

    override fun doHealthCheck(builder: Health.Builder) {
        val shouldBeRunning = superopertyConnector.getVirusScannerEnabled()
        val isRunning = containerManageService.isContainerRunning(clamdContainerName)
        val isHealthy = isRunning && containerManageService.runHealthcheck(clamdContainerName)

        builder.withDetail("$clamdContainerName container should be running", shouldBeRunning)
            .withDetail("$clamdContainerName container is running", isRunning)
            .withDetail("$clamdContainerName container is healthy", isHealthy)
            .status(
                if (shouldBeRunning && !isHealthy) {
                    Status.DOWN
                } else {
                    Status.UP
                }
            )
    }
}
