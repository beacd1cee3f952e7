/*
 * Builds the Kafka listener setup for VirusScanTask records: a long-running consumer factory in
 * group virus-scan-task-group feeds a concurrent listener container, whose thread count comes from
 * the virus scan settings.
 */
package de.braretix.justdocumentz.api

import de.braretix.justdocumentz.config.JudoConfig
import de.braretix.justdocumentz.config.KafkaConfig
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory
import org.springframework.kafka.core.ConsumerFactory
import org.springframework.kafka.listener.ContainerProperties

/**
 * Kafka configuration for virus scan tasks.
 */
@Configuration
class VirusScanTaskKafkaConfig(
    private val judoConfig: JudoConfig,
    private val kafkaConfig: KafkaConfig
) {

    @Bean
    fun virusTaskConsumerFactory(): ConsumerFactory<String, VirusScanTask> =
        kafkaConfig.createLongRunningConsumerFactory<VirusScanTask>(
            VirusScanTask::class.java,
            "virus-scan-task-group",
        )

    @Bean
    fun kafkaVirusScanTaskListenerContainerFactory(): ConcurrentKafkaListenerContainerFactory<String, VirusScanTask> =
        ConcurrentKafkaListenerContainerFactory<String, VirusScanTask>().apply {
            // Inside a @Configuration class this direct call resolves to the registered consumer
            // factory bean rather than building a second one.
            setConsumerFactory(virusTaskConsumerFactory())
            setConcurrency(judoConfig.virusScan.concurrency)
            // Commit the offset after each record
            containerProperties.ackMode = ContainerProperties.AckMode.RECORD
        }
}
