/*
 * Starts an in-process ZooKeeper on a fixed port, enables ZooKeeper config for this context, and
 * checks that writing the virusScannerEnabled node switches the virus scan listener and the clamd
 * container on and then off. DirtiesContext throws this context away afterwards, so no later test
 * class reuses one that is bound to a closed ZooKeeper.
 */
package de.braretix.justdocumentz.connector

import de.braretix.justdocumentz.RunningServiceBase
import de.braretix.justdocumentz.api.KafkaVirusScanTaskListener
import org.apache.curator.framework.CuratorFrameworkFactory
import org.apache.curator.retry.RetryOneTime
import org.apache.curator.test.TestingServer
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.kafka.config.KafkaListenerEndpointRegistry
import org.springframework.test.annotation.DirtiesContext
import org.springframework.test.context.TestPropertySource

/**
 * The port in the connect string has to match the one TestingServer is started on in
 * startZooKeeper.
 */
@TestPropertySource(properties = ["spring.cloud.zookeeper.enabled=true", "spring.cloud.zookeeper.connect-string=localhost:21810"])
@DirtiesContext
class ZooKeeperSettingsTest : RunningServiceBase() {
    companion object {
        private lateinit var zookeeper: TestingServer

        @JvmStatic
        @BeforeAll
        fun startZooKeeper() {
            // BeforeAll runs before the test instance is prepared, so ZooKeeper is already
            // listening when the Spring context connects to it.
            zookeeper = TestingServer(21810)
        }

        @JvmStatic
        @AfterAll
        fun stopZooKeeper() = zookeeper.close()
    }

    @Autowired
    lateinit var registry: KafkaListenerEndpointRegistry

    private val listenerRunning get() = registry.getListenerContainer(KafkaVirusScanTaskListener.LISTENER_ID)!!.isRunning

    private fun daemonHealth() = String(http("GET", "/actuator/health/virusScanDaemonRunner").body())

    @Test
    fun `virusScannerEnabled set in ZooKeeper starts and stops the clamd container and the listener`() {
        // Scanning starts off, so the listener must not run before the node is written.
        assertThat(listenerRunning).isFalse()
        CuratorFrameworkFactory.newClient(zookeeper.connectString, RetryOneTime(100)).use { client ->
            client.start()
            val node = "/just/config/just/drive/virusScannerEnabled"
            // The node does not exist yet. creatingParentsIfNeeded also creates the parent path,
            // and the value is the text true.
            client.create().creatingParentsIfNeeded().forPath(node, "true".toByteArray())

            assertThat(eventually { listenerRunning }).isTrue()
            // Checked once, right after the listener runs, so by then the daemon health must
            // already show the container as wanted and healthy.
            assertThat(daemonHealth()).contains("\"judo-clamd container should be running\":true", "\"judo-clamd container is healthy\":true")

            // Writing false has to stop the listener. The container's running flag is polled on
            // its own, because it can change later than the listener.
            client.setData().forPath(node, "false".toByteArray())
            assertThat(eventually { !listenerRunning }).isTrue()
            assertThat(eventually { daemonHealth().contains("\"judo-clamd container is running\":false") }).isTrue()
            assertThat(daemonHealth()).contains("\"judo-clamd container should be running\":false")
        }
    }
}
