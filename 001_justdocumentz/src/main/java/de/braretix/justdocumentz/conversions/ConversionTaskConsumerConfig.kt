package de.braretix.justdocumentz.conversions

import de.braretix.justdocumentz.config.JudoConfig
import de.braretix.justdocumentz.config.KafkaConfig
import org.apache.kafka.clients.producer.ProducerConfig
import org.apache.kafka.common.serialization.StringSerializer
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory
import org.springframework.kafka.core.ConsumerFactory
import org.springframework.kafka.core.DefaultKafkaProducerFactory
import org.springframework.kafka.core.KafkaTemplate
import org.springframework.kafka.core.ProducerFactory
import org.springframework.kafka.listener.ContainerProperties
import org.springframework.kafka.support.serializer.JsonSerializer

@Configuration
class ConversionTaskConsumerConfig(
    private val judoConfig: JudoConfig,
    private val kafkaConfig: KafkaConfig,
) {

    @Bean
    fun conversionTaskConsumerFactory(): ConsumerFactory<String, ConversionTask> {
        return kafkaConfig.createLongRunningConsumerFactory(ConversionTask::class.java, "conversion-task-group")
    }

    @Bean
    fun kafkaConversionTaskListenerContainerFactory():
            ConcurrentKafkaListenerContainerFactory<String, ConversionTask> {
        return ConcurrentKafkaListenerContainerFactory<String, ConversionTask>()
            .apply {
                setConsumerFactory(conversionTaskConsumerFactory())
                setConcurrency(judoConfig.converter.concurrency)
                containerProperties.ackMode = ContainerProperties.AckMode.RECORD
            }
    }

    @Bean
    fun producerFactory(): ProducerFactory<String, Any> {
        val props = mapOf(
            // list of host:port pairs used for establishing the initial connections to the Kakfa cluster
            ProducerConfig.BOOTSTRAP_SERVERS_CONFIG to kafkaConfig.bootstrapServers,
            ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG to StringSerializer::class.java,
            ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG to JsonSerializer::class.java,
        )

        return DefaultKafkaProducerFactory(props)
    }

    @Bean
    fun kafkaTemplate(): KafkaTemplate<String, Any> {
        return KafkaTemplate(producerFactory())
    }
}
