/*
 * Turns in-process status-change events into ConversionStatus messages on a Kafka topic.
 */
package de.braretix.justdocumentz.api

import de.braretix.justdocumentz.events.ConversionStatusChangeEvent
import org.apache.kafka.clients.producer.ProducerRecord
import org.springframework.context.event.EventListener
import org.springframework.kafka.core.KafkaTemplate
import org.springframework.stereotype.Service

@Service
class DocumentConversionStatusPublisher (
    val kafkaTemplate: KafkaTemplate<String, Any>
    ) {
    private fun publishStatus(conversionStatus: ConversionStatus) {
        kafkaTemplate.send(
            ProducerRecord("just.documents.conversion.status", "CONVERSION_STATUS," + conversionStatus.id, conversionStatus)
        )
    }

    @EventListener(ConversionStatusChangeEvent::class)
    fun onConversionStatusChange(event: ConversionStatusChangeEvent) {
        publishStatus(ConversionStatus(id = event.task.id, taskStatus = event.status))
    }
}
