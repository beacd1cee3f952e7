package de.braretix.justdocumentz.api

import de.braretix.justdocumentz.events.VirusScanStatusChangeEvent

import org.apache.kafka.clients.producer.ProducerRecord
import org.springframework.context.event.EventListener
import org.springframework.kafka.core.KafkaTemplate
import org.springframework.stereotype.Service

@Service
class VirusScanStatusPublisher(
    val kafkaTemplate: KafkaTemplate<String, Any>
) {

    private fun publishStatus(storageId: String, message: VirusScanStatusMessage) =
        kafkaTemplate.send(ProducerRecord("just.virus.scan.results", storageId, message))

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
