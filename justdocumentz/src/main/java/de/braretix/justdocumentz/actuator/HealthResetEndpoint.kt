/*
 * Exposes an actuator write operation that resets every resettable health indicator in the
 * application context and reports which ones it cleared.
 */
package de.braretix.justdocumentz.actuator

import de.braretix.justdocumentz.monitoring.ResettableHealthIndicator
import org.springframework.boot.actuate.endpoint.annotation.Endpoint
import org.springframework.boot.actuate.endpoint.annotation.WriteOperation
import org.springframework.context.ApplicationContext
import org.springframework.stereotype.Service

@Service
@Endpoint(id = "monitoringQueueReset")
class HealthResetEndpoint(appContext: ApplicationContext) {
    /**
     * Looked up once at construction and keyed by bean name, so indicators registered later are
     * not included.
     */
    private val healthIndicators: Map<String, ResettableHealthIndicator> = appContext.getBeanNamesForType(ResettableHealthIndicator::class.java)
        .associate { beanName -> beanName to appContext.getBean(beanName, ResettableHealthIndicator::class.java) }

    @WriteOperation
    fun reset() : Map<String, List<String>> {
        // Resets each indicator in turn, and the bean names become the response list.
        val names = healthIndicators.map { (name, indicator) ->
            indicator.resetStatus()
            name
        }
        return mapOf("cleared monitoring queues" to names)
    }
}
