package de.braretix.justdocumentz.monitoring

import de.braretix.justdocumentz.events.ConversionServicesInitializedEvent
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.boot.health.contributor.Health
import org.springframework.boot.health.contributor.HealthIndicator
import org.springframework.context.ApplicationEventPublisher
import org.springframework.stereotype.Component

/**
 * Tracks the availability of conversion services based on successful initialization.
 *
 * This component encapsulates the state of which conversion types are available.
 *
 * Thread-safe: Uses volatile fields to store initialization results.
 */
@Component
class ConversionAvailabilityTracker(
    private val applicationEventPublisher: ApplicationEventPublisher,
) : HealthIndicator {
    private val logger: Logger = LoggerFactory.getLogger(ConversionAvailabilityTracker::class.java)

    // null = not yet initialized, true = available, false = not available
    @Volatile
    private var videoAvailable: Boolean? = null

    @Volatile
    private var documentAvailable: Boolean? = null

    override fun health(): Health {
        // A service that has not reported yet (null) counts the same as unavailable. UP requires
        // both services to report true.
        val isUp = videoAvailable == true && documentAvailable == true

        return if (isUp) {
            Health
                .up()
                .withDetail("Video conversion", "UP")
                .withDetail("Document conversion", "UP")
                .build()
        } else {
            Health
                .down()
                .withDetail("Video conversion", if (videoAvailable == true) "UP" else "DOWN")
                .withDetail("Document conversion", if (documentAvailable == true) "UP" else "DOWN")
                .build()
        }
    }

    /**
     * Sets whether video conversion is available.
     * @param available true if video conversion service is available, false otherwise
     */
    fun setVideoAvailable(available: Boolean) {
        this.videoAvailable = available
        logger.info("Video conversion availability set to: $available")
        // Every call made after both values are known publishes the event again. Concurrent first
        // calls to both setters can also each see both values set and publish twice.
        if (isFullyInitialized()) {
            publishInitializationComplete()
        }
    }

    /**
     * Sets whether document conversion is available.
     * @param available true if document conversion service is available, false otherwise
     */
    fun setDocumentAvailable(available: Boolean) {
        this.documentAvailable = available
        logger.info("Document conversion availability set to: $available")
        if (isFullyInitialized()) {
            publishInitializationComplete()
        }
    }

    /**
     * Checks if the given conversion type can be processed.
     *
     * @param type the conversion type to check
     * @return true if the type can be processed, false if it should be skipped
     */
    fun canProcess(type: ConversionType): Boolean =
        when (type) {
            // A type whose service has not reported yet is treated as unavailable, so its work is
            // skipped.
            ConversionType.DOCUMENT -> documentAvailable == true
            ConversionType.VIDEO -> videoAvailable == true
        }

    private fun isFullyInitialized(): Boolean = videoAvailable != null && documentAvailable != null

    private fun publishInitializationComplete() {
        logger.info(
            "Both conversion services initialized " +
                "(video: $videoAvailable, document: $documentAvailable)",
        )
        applicationEventPublisher.publishEvent(
            ConversionServicesInitializedEvent(
                videoAvailable = videoAvailable ?: false,
                documentAvailable = documentAvailable ?: false,
                source = this,
            ),
        )
    }
}
