/*
 * Builds the Kafka beans for conversion work: a consumer factory and a listener container for
 * incoming ConversionTask messages, and a JSON producer with its template for outgoing messages.
 * The consumer's poll interval is stretched to cover the longest allowed video conversion, and the
 * container's thread count comes from the converter settings.
 */
package de.braretix.justdocumentz.api

import de.braretix.justdocumentz.config.JudoConfig
import de.braretix.justdocumentz.config.KafkaConfig
import org.apache.kafka.clients.consumer.ConsumerConfig.MAX_POLL_INTERVAL_MS_CONFIG
import org.apache.kafka.clients.producer.ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG
import org.apache.kafka.clients.producer.ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG
import org.apache.kafka.common.serialization.StringSerializer
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory
import org.springframework.kafka.core.ConsumerFactory
import org.springframework.kafka.core.DefaultKafkaProducerFactory
import org.springframework.kafka.core.KafkaTemplate
import org.springframework.kafka.core.ProducerFactory
import org.springframework.kafka.listener.ContainerProperties
import org.springframework.kafka.support.serializer.JacksonJsonSerializer
import java.time.Duration

@Configuration
class ConversionTaskConsumerConfig(
    private val judoConfig: JudoConfig,
    private val kafkaConfig: KafkaConfig,
) {
    @Bean
    fun conversionTaskConsumerFactory(): ConsumerFactory<String, ConversionTask> {
        // Kafka drops a consumer from its group if it waits longer than this between polls, so the
        // limit is the maximum conversion time plus five minutes of slack; 30 minutes gives 35
        // minutes, or 2,100,000 ms.
        val maxPollInterval = judoConfig.converter.maxVideoConversionDuration.plus(Duration.ofMinutes(5)).toMillis().toInt()
        return kafkaConfig.createLongRunningConsumerFactory(
            valueType = ConversionTask::class.java,
            groupId = "conversion-task-group",
            additionalProps = mapOf(MAX_POLL_INTERVAL_MS_CONFIG to maxPollInterval)
        )
    }

    @Bean
    fun kafkaConversionTaskListenerContainerFactory(): ConcurrentKafkaListenerContainerFactory<String, ConversionTask> {
        val factory = ConcurrentKafkaListenerContainerFactory<String, ConversionTask>()
        factory.setConsumerFactory(conversionTaskConsumerFactory())
        factory.setConcurrency(judoConfig.converter.concurrency)
        // Commits each record's offset after the listener returns for it, rather than once per
        // poll batch.
        factory.containerProperties.ackMode = ContainerProperties.AckMode.RECORD
        return factory
    }


    @Bean
    fun producerFactory(): ProducerFactory<String, Any> {
        // Boot's producer properties, with these serializer entries replacing any configured ones
        // because the right-hand map wins on duplicate keys; values go out as JSON.
        return DefaultKafkaProducerFactory(
            kafkaConfig.kafkaProperties.buildProducerProperties() +
            mapOf(
                VALUE_SERIALIZER_CLASS_CONFIG to JacksonJsonSerializer::class.java,
                KEY_SERIALIZER_CLASS_CONFIG to StringSerializer::class.java
            )
        )
    }

    @Bean
    fun kafkaTemplate(): KafkaTemplate<String, Any> {
        return KafkaTemplate(producerFactory())
    }
}
