package de.braretix.justdocumentz.conversions

import de.braretix.justdocumentz.events.ConversionServicesInitializedEvent
import org.slf4j.LoggerFactory
import org.springframework.context.event.EventListener
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.kafka.config.KafkaListenerEndpointRegistry
import org.springframework.messaging.handler.annotation.Payload
import org.springframework.stereotype.Component

@Component
class KafkaConversionTaskListener {
    private val logger = LoggerFactory.getLogger(KafkaConversionTaskListener::class.java)

    private val conversionJobService: ConversionJobService

    private val kafkaListenerEndpointRegistry: KafkaListenerEndpointRegistry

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
        val kafkaListenerContainer = kafkaListenerEndpointRegistry.getListenerContainer(LISTENER_ID)
        if (kafkaListenerContainer != null && !kafkaListenerContainer.isRunning) {
            kafkaListenerContainer.start()
            logger.info(
                "Started conversion Kafka listener (video: ${event.videoAvailable}, document: ${event.documentAvailable})"
            )
        }
    }

    constructor(
        conversionJobService: ConversionJobService,
        kafkaListenerEndpointRegistry: KafkaListenerEndpointRegistry
    ) {
        this.conversionJobService = conversionJobService
        this.kafkaListenerEndpointRegistry = kafkaListenerEndpointRegistry
    }

    companion object {
        const val LISTENER_ID = "conversion_task_listener"
    }
}
