/*
 * Runs the service with virus scanning enabled, which brings up a judo-clamd container, and walks
 * through its life in a fixed order: start-up, scans through Kafka, direct calls to findVirus with
 * their error counting, and shutdown. All methods share one context and one container, so each
 * relies on the state the previous one left. DirtiesContext drops the context afterwards. scan
 * sends a task for a file of the storage server and returns status and signature code for the
 * first two results.
 */
package de.braretix.justdocumentz.virusscan

import de.braretix.justdocumentz.RunningServiceBase
import de.braretix.justdocumentz.api.KafkaVirusScanTaskListener
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.util.UUID
import org.assertj.core.api.Assertions.assertThat
import org.assertj.core.api.Assertions.assertThatThrownBy
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.ConfigurableApplicationContext
import org.springframework.context.event.ContextClosedEvent
import org.springframework.kafka.config.KafkaListenerEndpointRegistry
import org.springframework.test.annotation.DirtiesContext
import org.springframework.test.context.TestPropertySource

/**
 * Scanning is enabled from start-up here, unlike ZooKeeperSettingsTest, which switches it at run
 * time.
 */
@TestPropertySource(properties = ["just.drive.virusScannerEnabled=true"])
@DirtiesContext
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class VirusScanTest : RunningServiceBase() {
    @Autowired
    lateinit var registry: KafkaListenerEndpointRegistry

    @Autowired
    lateinit var daemonRunner: VirusScanDaemonRunner

    @Autowired
    lateinit var virusScanService: VirusScanService

    @Autowired
    lateinit var context: ConfigurableApplicationContext

    private val listenerRunning get() = registry.getListenerContainer(KafkaVirusScanTaskListener.LISTENER_ID)!!.isRunning

    private fun daemonHealth() = String(http("GET", "/actuator/health/virusScanDaemonRunner").body())

    private fun scan(file: String): List<String> {
        val storageId = UUID.randomUUID().toString()
        send("just.virus.scan", storageId, """{"remoteUrl":"${storageUrl(file)}"}""")
        // Each result is reduced to its status and signature code, such as CLEAN null. The regex
        // needs the two fields in this order, with the code followed by a comma.
        return readUntil("just.virus.scan.results", storageId) { it.size >= 2 }
            .map { Regex("\"virusScanStatus\":\"(\\w+)\",\"virusSignatureCode\":(\\S+?),").find(it)!!.destructured.toList().joinToString(" ") }
    }

    @Test
    @Order(1)
    fun `at start-up the clamd container runs healthy before the listener starts`() {
        // Once the context is ready, the container already has to be running and healthy; the
        // listener is then polled.
        assertThat(daemonHealth()).contains("\"judo-clamd container is running\":true", "\"judo-clamd container is healthy\":true", "\"UP\"")
        assertThat(eventually { listenerRunning }).isTrue()
    }

    @Test
    @Order(2)
    fun `a scan task ends clean, infected, missing or in error`() {
        Files.writeString(storageDir.resolve("clean.txt"), "nothing to see here")
        // The well-known EICAR antivirus test string, which scanners report as a virus.
        Files.writeString(storageDir.resolve("eicar.com"), "X5O!P%@AP[4\\PZX54(P^)7CC)7}\$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!\$H+H*")

        assertThat(scan("clean.txt")).containsExactly("PROCESSING null", "CLEAN null")
        assertThat(scan("eicar.com")).containsExactly("PROCESSING null", "INFECTED \"Eicar-Test-Signature.UNOFFICIAL\"")
        assertThat(scan("nothing-here.txt")).containsExactly("PROCESSING null", "MISSING null")
        // Cached downloads are removed after each scan, whatever its result.
        assertThat(Files.list(Paths.get("target/test-judo/cache")).toList()).isEmpty()

        // podman stop with no grace period kills clamd, so the next scan ends in ERROR.
        // updateDaemon(true) then brings the container back for the next test.
        runTool("podman", "stop", "--time", "0", "judo-clamd")
        assertThat(scan("clean.txt")).containsExactly("PROCESSING null", "ERROR null")
        daemonRunner.updateDaemon(true)
    }

    @Test
    @Order(3)
    fun `clamdscan's exit codes decide the result, and more than ten errors in a row switch scanning off`() {
        val cache = Files.createDirectories(Paths.get("target/test-judo/cache"))
        assertThat(virusScanService.findVirus(Files.writeString(cache.resolve("clean"), "clean")).virusDetected).isFalse()
        val eicar = Files.copy(storageDir.resolve("eicar.com"), cache.resolve("eicar"), StandardCopyOption.REPLACE_EXISTING)
        assertThat(virusScanService.findVirus(eicar))
            .isEqualTo(VirusScanResult(virusDetected = true, virusSignatureCode = "Eicar-Test-Signature.UNOFFICIAL"))

        // A missing file makes clamdscan exit with code 2, which findVirus turns into an
        // exception. Ten such failures in a row leave the listener running; the eleventh switches
        // scanning off.
        repeat(10) {
            assertThatThrownBy { virusScanService.findVirus(cache.resolve("missing")) }.hasMessage("Unexpected exit code 2")
        }
        assertThat(listenerRunning).isTrue()
        assertThatThrownBy { virusScanService.findVirus(cache.resolve("missing")) }
        assertThat(listenerRunning).isFalse()

        // The listener is checked right after this without polling, so updateDaemon(true) has to
        // have restarted it by the time it returns.
        daemonRunner.updateDaemon(true)
        assertThat(listenerRunning).isTrue()
    }

    @Test
    @Order(4)
    fun `on shutdown the container stops`() {
        // Publishing ContextClosedEvent triggers the shutdown handling without closing the
        // context, so the health endpoint can still be queried.
        context.publishEvent(ContextClosedEvent(context))
        assertThat(daemonHealth()).contains("\"judo-clamd container is running\":false")
    }
}
