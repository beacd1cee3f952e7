/*
 * Checks that a freshly started service answers GET and HEAD on /version with the project version,
 * lists three named services on its info endpoint, and starts the conversion Kafka listener.
 */
package de.braretix.justdocumentz

import de.braretix.justdocumentz.api.KafkaConversionTaskListener
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.kafka.config.KafkaListenerEndpointRegistry

class StartupTest : RunningServiceBase() {
    @Autowired
    lateinit var registry: KafkaListenerEndpointRegistry

    @Test
    fun `the started service answers its version and services and starts the conversion listener`() {
        val version = http("GET", "/version")
        assertThat(version.statusCode()).isEqualTo(200)
        // The build has to pass project.version as a JVM system property; if it does not,
        // getProperty returns null and the comparison fails.
        assertThat(String(version.body())).isEqualTo(System.getProperty("project.version"))
        assertThat(http("HEAD", "/version").statusCode()).isEqualTo(200)

        val info = String(http("GET", "/api/v1/services/info").body())
        assertThat(info).contains("\"Document Manager\"", "\"Content Repository\"", "\"Service Manager\"")

        // The listener container may start after the context is ready, so its state is polled.
        assertThat(eventually { registry.getListenerContainer(KafkaConversionTaskListener.LISTENER_ID)!!.isRunning }).isTrue()
    }
}
