package de.braretix.justdocumentz.api

import de.braretix.justdocumentz.events.VirusScanStatusChangeEvent

import org.apache.kafka.clients.producer.ProducerRecord
import org.springframework.context.event.EventListener
import org.springframework.kafka.core.KafkaTemplate
import org.springframework.stereotype.Service

/**
 * Publishes virus scan status changes to Kafka.
 *
 * Listens for VirusScanStatusChangeEvent events and publishes the status
 * to the just.virus.scan.results topic.
 */
@Service
class VirusScanStatusPublisher(
    val kafkaTemplate: KafkaTemplate<String, Any>
) {

    /**
     * Publishes a virus scan status message to Kafka.
     *
     * @param storageId The file storage ID used as the message key.
     * @param message The message to send.
     */
    private fun publishStatus(storageId: String, message: VirusScanStatusMessage) =
        kafkaTemplate.send(ProducerRecord("just.virus.scan.results", storageId, message))

    /**
     * Event listener that publishes virus scan status changes to Kafka.
     *
     * @param event The virus scan status change event.
     */
    @EventListener(VirusScanStatusChangeEvent::class)
    fun onVirusScanStatusChange(event: VirusScanStatusChangeEvent) =
        publishStatus(
            event.storageId,
            VirusScanStatusMessage(
                event.status,
                event.virusSignatureCode,
                event.scanDate
            )
        )
}
