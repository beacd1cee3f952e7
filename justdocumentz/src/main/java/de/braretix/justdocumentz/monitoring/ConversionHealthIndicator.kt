/*
 * Feeds conversion status change events into the shared counting health check, using the
 * converter's monitoring and concurrency settings. A PROCESSING event raises the started count.
 * PRESENT and UNSUPPORTED are recorded as successes and ERROR as a failure in the recent-results
 * window.
 */
package de.braretix.justdocumentz.monitoring

import de.braretix.justdocumentz.config.JudoConfig
import de.braretix.justdocumentz.conversions.TaskStatus
import de.braretix.justdocumentz.events.ConversionStatusChangeEvent
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.context.event.EventListener
import org.springframework.stereotype.Component

@Component
class ConversionHealthIndicator(
    judoConfig: JudoConfig,
) : CountingHealthIndicator(judoConfig.converter.monitoring, judoConfig.converter.concurrency) {
    private val logger: Logger = LoggerFactory.getLogger(ConversionHealthIndicator::class.java)

    @EventListener(ConversionStatusChangeEvent::class)
    fun onConversionStatusChange(event: ConversionStatusChangeEvent) =
        runCatching {
            when (event.status) {
                TaskStatus.PROCESSING -> addProcessing()
                TaskStatus.PRESENT, TaskStatus.UNSUPPORTED -> addOk()
                TaskStatus.ERROR -> addError()
            }
        }.onFailure { e -> logger.error("Updating health indicator failed for event: $event", e) }
}
