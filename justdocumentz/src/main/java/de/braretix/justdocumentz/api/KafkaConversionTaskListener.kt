/*
 * Consumes conversion tasks from a Kafka topic and hands each one to the conversion job service.
 * The listener container is registered with autoStartup false, so no tasks are consumed until a
 * ConversionServicesInitializedEvent arrives. The event handler then looks the container up by its
 * id in the endpoint registry and starts it.
 */
package de.braretix.justdocumentz.api

import de.braretix.justdocumentz.conversions.ConversionJobService
import de.braretix.justdocumentz.events.ConversionServicesInitializedEvent

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.context.event.EventListener
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.kafka.config.KafkaListenerEndpointRegistry
import org.springframework.messaging.handler.annotation.Payload
import org.springframework.stereotype.Component

@Component
class KafkaConversionTaskListener(
    private val conversionJobService: ConversionJobService,
    private val kafkaListenerEndpointRegistry: KafkaListenerEndpointRegistry
) {
    companion object {
        /**
         * Must match the id in the KafkaListener annotation, since the event handler uses it to
         * find the container in the registry.
         */
        const val LISTENER_ID = "conversion_task_listener"
    }

    private val logger: Logger = LoggerFactory.getLogger(KafkaConversionTaskListener::class.java)

    // Das Listener-Bean ist autoStartup="false" und wird manuell gestartet
    @KafkaListener(
        id = LISTENER_ID,
        containerFactory = "kafkaConversionTaskListenerContainerFactory",
        topics = ["just.documents.conversion.taskv2"],
        autoStartup = "false"
    )
    fun listen(@Payload task: ConversionTask) {
        logger.info("Received conversion task for task: ${task.id}")
        conversionJobService.convertDocument(task)
    }

    @EventListener
    fun onServicesInitialized(event: ConversionServicesInitializedEvent) {
        val listener = kafkaListenerEndpointRegistry.getListenerContainer(LISTENER_ID)
        // Null means no container is registered under the id. The isRunning check turns a repeated
        // event into a no-op, so the start is logged only once. The event's video and document
        // flags are only logged, not checked, so the listener starts even when both are false.
        if (listener != null && !listener.isRunning) {
            listener.start()
            logger.info(
                "Started conversion Kafka listener (video: ${event.videoAvailable}, " +
                    "document: ${event.documentAvailable})"
            )
        }
    }
}
