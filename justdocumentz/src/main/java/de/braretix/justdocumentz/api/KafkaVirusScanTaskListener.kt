/*
 * Consumes virus scan tasks from a Kafka topic and passes them to the scan runner, with
 * consumption switched on and off by antivirus availability events. The container begins stopped
 * and is found by its id in the endpoint registry. An available event starts it and an unavailable
 * event stops it, so tasks wait on the topic while no scanner is present.
 */
package de.braretix.justdocumentz.api

import de.braretix.justdocumentz.events.AntivirusAvailabilityChangedEvent
import de.braretix.justdocumentz.virusscan.VirusScanJobRunner

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.context.event.EventListener
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.kafka.config.KafkaListenerEndpointRegistry
import org.springframework.messaging.handler.annotation.Header
import org.springframework.messaging.handler.annotation.Payload
import org.springframework.stereotype.Component

/**
 * Kafka listener for virus scan tasks.
 * Only active when antivirus is available.
 */
@Component
class KafkaVirusScanTaskListener(
    val virusScanJobRunner: VirusScanJobRunner,
    private val kafkaListenerEndpointRegistry: KafkaListenerEndpointRegistry
) {
    companion object {
        /**
         * Shared by the listener annotation and the registry lookups in startListening and
         * stopListening.
         */
        const val LISTENER_ID = "virus_scan_listener"
    }

    private val logger: Logger = LoggerFactory.getLogger(KafkaVirusScanTaskListener::class.java)

    @KafkaListener(
        id = LISTENER_ID,
        containerFactory = "kafkaVirusScanTaskListenerContainerFactory",
        topics = ["just.virus.scan"],
        autoStartup = "false" // Only start when a scanner is available
    )
    fun listen(@Header("kafka_receivedMessageKey") key: String, @Payload task: VirusScanTask) {
        logger.info("Received virus scan task for task: $key")
        // The task's storageId takes precedence and the message key is the fallback, e.g. key
        // "abc" with a null storageId scans "abc".
        virusScanJobRunner.scanForVirus(task.storageId ?: key, task.remoteUrl)
    }

    fun startListening() {
        // The safe call skips a missing container, but the start message below is logged either
        // way.
        kafkaListenerEndpointRegistry.getListenerContainer(LISTENER_ID)?.start()
        logger.info("Started Kafka listener for virus scan tasks")
    }

    fun stopListening() {
        kafkaListenerEndpointRegistry.getListenerContainer(LISTENER_ID)?.stop()
        logger.info("Stopped Kafka listener for virus scan tasks")
    }

    @EventListener
    fun onAntivirusAvailabilityChanged(event: AntivirusAvailabilityChangedEvent) {
        // Every event calls start or stop, even when the container is already in that state.
        if (event.isAvailable) {
            startListening()
        } else {
            stopListening()
        }
    }
}
