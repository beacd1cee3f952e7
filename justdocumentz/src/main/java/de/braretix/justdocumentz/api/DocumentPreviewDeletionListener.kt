/*
 * Consumes messages from the preview-deletion Kafka topic, takes the preview id from the message
 * key rather than the payload, and passes it as a UUID to the document API service's deleteAll.
 */
package de.braretix.justdocumentz.api

import de.braretix.justdocumentz.controller.DocumentApiService
import java.util.UUID

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.messaging.handler.annotation.Header
import org.springframework.stereotype.Component

@Component
class DocumentPreviewDeletionListener(
    val apiService: DocumentApiService,
) {
    val log: Logger = LoggerFactory.getLogger(DocumentPreviewDeletionListener::class.java)


    @KafkaListener(
        topics = ["just.documents.preview.deletion"],
        groupId = "just.documents.preview.deletion-group-id",
    )
    fun listen(@Header("kafka_receivedMessageKey") previewId: String) {
        // A key that does not parse as a UUID is logged with its exception and the message is
        // dropped by returning early, so nothing is passed on for deletion.
        val uuid = try {
            UUID.fromString(previewId)
        } catch (e: IllegalArgumentException) {
            log.error("Skipping message with invalid UUID key: $previewId", e)
            return
        }

        log.info("Deleting preview for $uuid")
        // The single id is wrapped in a one-element list.
        apiService.deleteAll(listOf(uuid))
    }
}
