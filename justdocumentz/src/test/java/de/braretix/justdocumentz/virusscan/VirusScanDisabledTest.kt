/*
 * When virus scanning is not enabled, the daemon health reports the clamd container as neither
 * wanted nor running, and the scan listener container stays stopped.
 */
package de.braretix.justdocumentz.virusscan

import de.braretix.justdocumentz.RunningServiceBase
import de.braretix.justdocumentz.api.KafkaVirusScanTaskListener
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.kafka.config.KafkaListenerEndpointRegistry

class VirusScanDisabledTest : RunningServiceBase() {
    @Autowired
    lateinit var registry: KafkaListenerEndpointRegistry

    @Test
    fun `with virus scanning off no container runs and the listener stays stopped`() {
        assertThat(String(http("GET", "/actuator/health/virusScanDaemonRunner").body()))
            .contains("\"judo-clamd container should be running\":false", "\"judo-clamd container is running\":false")
        assertThat(registry.getListenerContainer(KafkaVirusScanTaskListener.LISTENER_ID)!!.isRunning).isFalse()
    }
}
