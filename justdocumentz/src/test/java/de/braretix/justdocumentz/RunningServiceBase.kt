/*
 * Base class for integration tests. Each subclass starts the whole application on a random port
 * with the test profile and an embedded single-partition Kafka broker, and then drives it the way
 * clients do: HTTP through http, Kafka through send and readUntil, and eventually to poll for
 * effects that happen later. A companion HTTP server serves files from storageDir, so a task's
 * remoteUrl can point at storageUrl(name); runTool writes its output files into that same folder.
 * Nothing is cleared between tests, so the tests here use fresh UUIDs for ids and keys.
 */
package de.braretix.justdocumentz

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Duration
import java.util.UUID
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.serialization.StringSerializer
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.kafka.test.EmbeddedKafkaBroker
import org.springframework.kafka.test.context.EmbeddedKafka
import org.springframework.kafka.test.utils.KafkaTestUtils
import org.springframework.test.context.ActiveProfiles

/**
 * The whole service on a random port against an embedded Kafka broker, with helpers to talk to it
 * the way its clients do: HTTP requests and Kafka messages.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@EmbeddedKafka(partitions = 1, bootstrapServersProperty = "spring.kafka.bootstrap-servers")
@ActiveProfiles("test")
abstract class RunningServiceBase {
    /**
     * Spring injects the port the server bound to. Until then the value is 0, so http only works
     * inside a test method.
     */
    @LocalServerPort
    var port: Int = 0

    @Autowired
    lateinit var broker: EmbeddedKafkaBroker

    /**
     * One client per test instance, reused by every http call.
     */
    private val httpClient: HttpClient = HttpClient.newHttpClient()

    /**
     * Always sets a JSON content type, even when there is no body. A null body becomes an empty
     * one, so GET, HEAD and DELETE work. The body comes back as raw bytes, so callers can check
     * binary content such as a video header.
     */
    fun http(method: String, path: String, body: String? = null): HttpResponse<ByteArray> {
        val request = HttpRequest.newBuilder(URI("http://localhost:$port$path"))
            .header("Content-Type", "application/json")
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
            .build()
        return httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray())
    }

    /**
     * Opens a new producer for each record and waits on the send future, so the broker has
     * acknowledged the record before this returns. use closes the producer afterwards.
     */
    fun send(topic: String, key: String, value: String) {
        KafkaProducer(KafkaTestUtils.producerProps(broker), StringSerializer(), StringSerializer()).use {
            it.send(ProducerRecord(topic, key, value)).get()
        }
    }

    /** Reads [topic] from its start until a record with [key] satisfies [done]; returns the values with that key. */
    fun readUntil(topic: String, key: String, timeout: Duration = Duration.ofMinutes(2), done: (List<String>) -> Boolean): List<String> {
        // A random group id gives each call its own offsets, and earliest makes it start at the
        // beginning of the topic. Records sent before the call are therefore still seen.
        val props = KafkaTestUtils.consumerProps(broker.brokersAsString, "test-${UUID.randomUUID()}") +
            mapOf(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG to "earliest")
        val values = mutableListOf<String>()
        KafkaConsumer(props, StringDeserializer(), StringDeserializer()).use { consumer ->
            consumer.subscribe(listOf(topic))
            val end = System.nanoTime() + timeout.toNanos()
            // done sees all values collected so far before each poll. On timeout the loop ends and
            // the partial list is returned without failing, so the caller's assertion decides.
            while (!done(values) && System.nanoTime() < end) {
                // Records with other keys are dropped; values with the matching key are appended
                // in topic order, which is reliable here because there is one partition.
                consumer.poll(Duration.ofMillis(500)).filter { it.key() == key }.mapTo(values, ConsumerRecord<String, String>::value)
            }
        }
        return values
    }

    /** Runs a program of this machine, such as LibreOffice or ffmpeg, to make a test file. */
    fun runTool(vararg command: String) {
        // The tool runs in storageDir, so relative output names land where the storage server
        // serves them. Its stderr is merged into stdout for the failure message.
        val process = ProcessBuilder(*command).directory(storageDir.toFile()).redirectErrorStream(true).start()
        // The output is read to its end before waiting, so a tool that writes a lot cannot block
        // on a full pipe.
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "${command.joinToString(" ")} failed: $output" }
    }

    /** Repeats [check] until it holds or [timeout] passes. */
    fun eventually(timeout: Duration = Duration.ofMinutes(1), check: () -> Boolean): Boolean {
        // check is always called at least once. The method returns false only after a failing
        // check made once the timeout has passed, and pauses 200 ms between checks.
        val end = System.nanoTime() + timeout.toNanos()
        while (!check()) {
            if (System.nanoTime() > end) return false
            Thread.sleep(200)
        }
        return true
    }

    companion object {
        /** The files that the test storage server serves; a name that is not there answers 404. */
        val storageDir: Path = Files.createDirectories(Paths.get("target/test-storage-server")).toAbsolutePath()

        /**
         * Port 0 lets the operating system pick a free port. The server is created and started
         * when the companion is first used, and one server serves all test classes in the JVM.
         */
        private val storageServer: HttpServer = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/") { exchange ->
                val file = storageDir.resolve(exchange.requestURI.path.trimStart('/'))
                if (Files.isRegularFile(file)) {
                    // The content length is the file's size, and then the file is streamed into
                    // the response body.
                    exchange.sendResponseHeaders(200, Files.size(file))
                    exchange.responseBody.use { Files.copy(file, it) }
                } else {
                    // A length of -1 tells HttpServer that the response has no body.
                    exchange.sendResponseHeaders(404, -1)
                }
                exchange.close()
            }
            start()
        }

        /**
         * Builds the URL at which the storage server serves name from storageDir.
         */
        fun storageUrl(name: String) = "http://localhost:${storageServer.address.port}/$name"
    }
}
