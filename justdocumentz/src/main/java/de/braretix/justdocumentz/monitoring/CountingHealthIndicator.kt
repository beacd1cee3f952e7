/*
 * Derives a health status from counts of started and finished tasks and from a fixed-size window
 * of recent outcomes. Subclasses report task starts through addProcessing and completions through
 * addOk or addError. The health check reports DOWN once the window holds at least the configured
 * number of errors. Every method that reads or changes the counters or the window holds the
 * instance lock. resetStatus empties only the window, so the since-startup counters keep growing.
 */
package de.braretix.justdocumentz.monitoring

import com.google.common.collect.EvictingQueue
import de.braretix.justdocumentz.config.MonitoringConfig
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.boot.health.contributor.Health
import org.springframework.boot.health.contributor.Status

abstract class CountingHealthIndicator(
    monitoringConfig: MonitoringConfig,
    val processingMax: Int,
) : ResettableHealthIndicator() {
    private val logger: Logger = LoggerFactory.getLogger(CountingHealthIndicator::class.java)
    private val statusQueueSize: Int = monitoringConfig.queueSize
    private val errorCountThreshold: Int = monitoringConfig.errorThreshold
    private var processingCounter: Int = 0
    private var totalCounter = 0
    private var errorCounter = 0
    /**
     * EvictingQueue drops its oldest entry when full, so with queueSize 10 only the last ten
     * outcomes count toward the threshold.
     */
    private val monitoringStatusQueue: EvictingQueue<MonitoringStatus> = EvictingQueue.create(statusQueueSize)

    @Synchronized
    protected fun addProcessing(): Int = processingCounter++

    @Synchronized
    protected fun addOk() {
        add(MonitoringStatus.OK)
    }

    @Synchronized
    protected fun addError() {
        add(MonitoringStatus.ERROR)
    }

    /**
     * Called only from the synchronized addOk and addError, so it relies on their lock rather than
     * taking its own.
     */
    private fun add(status: MonitoringStatus) {
        monitoringStatusQueue.add(status)
        totalCounter++
        if (status == MonitoringStatus.ERROR) {
            errorCounter++
        }
    }

    @Synchronized
    override fun doHealthCheck(builder: Health.Builder) {
        val errorCount = monitoringStatusQueue.stream().filter( MonitoringStatus.ERROR::equals).count()
        builder.withDetail("monitoring state error/ok", "$errorCount/${monitoringStatusQueue.size}")

        // Starts minus completions gives the tasks still running: 7 PROCESSING events and 5
        // completions report 2/processingMax.
        val processingCurrent = processingCounter - totalCounter

        builder.withDetail("processing current/maximum", "$processingCurrent/$processingMax")
        builder.withDetail("error threshold", "$errorCountThreshold out of $statusQueueSize")
        builder.withDetail("errors since startup", errorCounter)
        builder.withDetail("total since startup", totalCounter)

        // With errorThreshold 3, a window holding 3 or more ERROR entries gives DOWN; once enough
        // newer outcomes evict them, the status returns to UP.
        builder.status(
            if (errorCount >= errorCountThreshold) {
                Status.DOWN
            } else {
                Status.UP
            },
        )
    }

    @Synchronized
    override fun resetStatus() {
        logger.info("resetting monitoringStatusQueue by clearing entries")
        monitoringStatusQueue.clear()
    }
}
