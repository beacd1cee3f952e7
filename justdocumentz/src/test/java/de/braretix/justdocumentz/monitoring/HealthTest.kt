/*
 * Sends three conversion tasks whose source the storage server answers with 404 and waits for each
 * final status. The conversion health indicator then has to be DOWN, and resetting the monitoring
 * queues through the actuator has to bring it back UP with empty counts.
 */
package de.braretix.justdocumentz.monitoring

import de.braretix.justdocumentz.RunningServiceBase
import java.util.UUID
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test

class HealthTest : RunningServiceBase() {
    private fun health(name: String) = String(http("GET", "/actuator/health/$name").body())

    @Test
    fun `failed conversions turn the conversion health DOWN at the threshold until the monitoring queues are reset`() {
        // Resets first, so failures left by other tests in the shared context do not count here.
        http("POST", "/actuator/monitoringQueueReset")
        assertThat(health("conversionAvailabilityTracker")).contains("\"Video conversion\":\"UP\"", "\"Document conversion\":\"UP\"")
        assertThat(health("virusScan")).contains("\"UP\"")

        val ids = List(3) { UUID.randomUUID().toString() }
        ids.forEach {
            send("just.documents.conversion.taskv2", it, """{"id":"$it","remoteUrl":"${storageUrl("missing.pdf")}","mimeType":"application/pdf"}""")
        }
        // Waiting for each task's final status makes sure all three failures are recorded before
        // the health is read.
        ids.forEach { id -> readUntil("just.documents.conversion.status", "CONVERSION_STATUS,$id") { it.size >= 2 } }
        // With three failures and three tasks recorded as error/ok 3/3, the indicator is DOWN.
        assertThat(health("conversion")).contains("\"monitoring state error/ok\":\"3/3\"", "\"DOWN\"")

        val reset = String(http("POST", "/actuator/monitoringQueueReset").body())
        assertThat(reset).contains("conversionHealthIndicator", "virusScanHealthIndicator")
        assertThat(health("conversion")).contains("\"monitoring state error/ok\":\"0/0\"", "\"UP\"")
    }
}
