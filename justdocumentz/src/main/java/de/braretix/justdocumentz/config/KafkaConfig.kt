/*
 * Builds Kafka consumer factories for slow, one-record-at-a-time processing and declares the
 * application's three topics. createLongRunningConsumerFactory merges maps in this order: Spring
 * Boot consumer properties, the long-running overrides, the group id, then caller extras. A later
 * map wins on any key clash. Keys are read as strings and values as JSON bound to one fixed class.
 * Both deserializers are wrapped in ErrorHandlingDeserializer, so a bad record is reported to the
 * error handler rather than breaking the poll loop.
 */
package de.braretix.justdocumentz.config

import kotlin.time.Duration.Companion.minutes
import org.apache.kafka.clients.admin.NewTopic
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.clients.consumer.ConsumerConfig.GROUP_ID_CONFIG
import org.apache.kafka.common.config.TopicConfig.CLEANUP_POLICY_CONFIG
import org.apache.kafka.common.config.TopicConfig.CLEANUP_POLICY_DELETE
import org.apache.kafka.common.config.TopicConfig.RETENTION_MS_CONFIG
import org.apache.kafka.common.config.TopicConfig.SEGMENT_MS_CONFIG
import org.apache.kafka.common.serialization.StringDeserializer
import org.springframework.boot.kafka.autoconfigure.KafkaProperties
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.kafka.annotation.EnableKafka
import org.springframework.kafka.core.ConsumerFactory
import org.springframework.kafka.core.DefaultKafkaConsumerFactory
import org.springframework.kafka.support.serializer.ErrorHandlingDeserializer
import org.springframework.kafka.support.serializer.JacksonJsonDeserializer
import tools.jackson.databind.json.JsonMapper

@EnableKafka
@Configuration
class KafkaConfig(
  val kafkaProperties: KafkaProperties,
  val jsonMapper: JsonMapper,
) {

  fun baseLongRunningConsumerProps(): Map<String, Any> {
    val map = kafkaProperties.buildConsumerProperties()
    val longRunningProperties = mapOf<String, Any>(
      // start from the earliest offset when no committed offset exists, so no records are skipped
      ConsumerConfig.AUTO_OFFSET_RESET_CONFIG to "earliest",
      // consume only a single record per poll, since conversions might take several minutes
      ConsumerConfig.MAX_POLL_RECORDS_CONFIG to 1,
      ConsumerConfig.MAX_POLL_INTERVAL_MS_CONFIG to 20.minutes.inWholeMilliseconds.toInt(),
    )
    // On key clashes the right-hand map replaces the Boot-provided values.
    return map + longRunningProperties
  }

  fun <V : Any> createLongRunningConsumerFactory(
    valueType: Class<V>,
    groupId: String,
    additionalProps: Map<String, Any> = mapOf(),
  ): ConsumerFactory<String, V> {
    // Caller-supplied additionalProps come last, so they can override the group id and every base
    // setting.
    val props = baseLongRunningConsumerProps() + mapOf(
      GROUP_ID_CONFIG to groupId,
    ) + additionalProps

    val keyDeserializer = ErrorHandlingDeserializer(StringDeserializer())
    val deserializer = JacksonJsonDeserializer(valueType, jsonMapper).apply {
      @Suppress("DEPRECATION")
      trustedPackages("*")
      // Producer type headers are ignored, so every record is read as valueType whatever class the
      // sender names.
      setUseTypeHeaders(false)
    }
    val valueDeserializer = ErrorHandlingDeserializer(deserializer)

    return DefaultKafkaConsumerFactory(
      props,
      keyDeserializer,
      valueDeserializer,
    )
  }

  /**
   * Five partitions with replication factor 1, so each partition exists on a single broker only.
   */
  @Bean
  fun conversionTaskTopic() = NewTopic(
    CONVERSION_TASK_TOPIC,
    5,
    1.toShort()
  ).configs(
    DEFAULT_TOPIC_CONFIG
  )

  @Bean
  fun conversionStatusTopic() = NewTopic(
    CONVERSION_STATUS_TOPIC,
    5,
    1.toShort()
  ).configs(
    DEFAULT_TOPIC_CONFIG
  )

  /**
   * A single partition keeps all deletion records in one total order.
   */
  @Bean
  fun previewDeletionTopic() = NewTopic(
    PREVIEW_DELETION_TOPIC,
    1,
    1.toShort()
  ).configs(
    DEFAULT_TOPIC_CONFIG
  )

  companion object {
    const val CONVERSION_TASK_TOPIC = "just.documents.conversion.taskv2"
    const val CONVERSION_STATUS_TOPIC = "just.documents.conversion.status"
    const val PREVIEW_DELETION_TOPIC = "just.documents.preview.deletion"
    // Records older than seven days are deleted, and segments roll at the same interval so old
    // data can actually expire.
    private val DEFAULT_TOPIC_CONFIG = mapOf(
      // 7d
      RETENTION_MS_CONFIG to SEVEN_DAYS_IN_MS,
      SEGMENT_MS_CONFIG to SEVEN_DAYS_IN_MS,
      CLEANUP_POLICY_CONFIG to CLEANUP_POLICY_DELETE
    )
  }
}
