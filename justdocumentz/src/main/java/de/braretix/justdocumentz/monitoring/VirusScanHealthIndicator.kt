/*
 * Feeds virus scan status change events into the shared counting health check, using the virus
 * scan monitoring and concurrency settings. A PROCESSING event raises the started count. A
 * finished scan counts as a success whether the file was CLEAN or INFECTED, and ERROR and MISSING
 * count as failures.
 */
package de.braretix.justdocumentz.monitoring

import de.braretix.justdocumentz.api.VirusScanStatus
import de.braretix.justdocumentz.config.JudoConfig
import de.braretix.justdocumentz.events.VirusScanStatusChangeEvent
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.context.event.EventListener
import org.springframework.stereotype.Component

@Component
class VirusScanHealthIndicator(
    judoConfig: JudoConfig,
) : CountingHealthIndicator(judoConfig.virusScan.monitoring, judoConfig.virusScan.concurrency) {
    private val logger: Logger = LoggerFactory.getLogger(VirusScanHealthIndicator::class.java)

    @EventListener(VirusScanStatusChangeEvent::class)
    fun onVirusScanStatusChange(event: VirusScanStatusChangeEvent) =
        runCatching {
            when (event.status) {
                VirusScanStatus.PROCESSING -> addProcessing()
                VirusScanStatus.CLEAN, VirusScanStatus.INFECTED -> addOk()
                VirusScanStatus.ERROR, VirusScanStatus.MISSING -> addError()
            }
        }.onFailure { e -> logger.error("Updating health indicator failed for event: $event", e) }
}
