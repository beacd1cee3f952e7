/*
 * Stand-in for Spring Cloud's ZooKeeper config library (spring-cloud-zookeeper-config), which is not
 * served for Spring Cloud 2026.0.0. Written from what justdocumentz needs of it:
 * - the nodes below /just/config become properties ahead of application.yml, the path below it read as the
 *   property name (/just/config/just/drive/virusScannerEnabled is just.drive.virusScannerEnabled), loaded
 *   before the start-up listeners read them, and again on each refresh of Spring Cloud's ContextRefresher;
 * - a Curator TreeCache on that tree: on each node added, changed or removed after the first load, the property
 *   is updated and a RefreshEvent carrying the TreeCacheEvent is published, so that spring-cloud-context
 *   refreshes the @RefreshScope beans and the program's own RefreshEvent listeners react.
 * Settings: spring.cloud.zookeeper.connect-string (localhost:2181), spring.cloud.zookeeper.enabled (true).
 * When ZooKeeper does not answer, or is switched off, the service starts with application.yml's values.
 */
package stub.zookeeper.config

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import org.apache.commons.logging.Log
import org.apache.curator.framework.CuratorFramework
import org.apache.curator.framework.CuratorFrameworkFactory
import org.apache.curator.framework.recipes.cache.TreeCache
import org.apache.curator.framework.recipes.cache.TreeCacheEvent
import org.apache.curator.retry.ExponentialBackoffRetry
import org.springframework.boot.EnvironmentPostProcessor
import org.springframework.boot.SpringApplication
import org.springframework.boot.context.event.ApplicationStartedEvent
import org.springframework.boot.logging.DeferredLogFactory
import org.springframework.cloud.endpoint.event.RefreshEvent
import org.springframework.context.ApplicationEvent
import org.springframework.context.ApplicationListener
import org.springframework.context.ConfigurableApplicationContext
import org.springframework.context.event.ContextClosedEvent
import org.springframework.core.env.ConfigurableEnvironment
import org.springframework.core.env.Environment
import org.springframework.core.env.MapPropertySource

private const val ROOT = "/just/config"
private const val SOURCE_NAME = "zookeeper"

private fun isEnabled(environment: Environment) =
    environment.getProperty("spring.cloud.zookeeper.enabled", Boolean::class.java, true)

private fun newClient(environment: Environment): CuratorFramework = CuratorFrameworkFactory.newClient(
    environment.getProperty("spring.cloud.zookeeper.connect-string", "localhost:2181"),
    60_000,
    5_000,
    ExponentialBackoffRetry(1000, 3),
)

/** /just/config/just/drive/virusScannerEnabled -> just.drive.virusScannerEnabled */
private fun propertyName(path: String) = path.removePrefix("$ROOT/").replace('/', '.')

/** Loads the tree below /just/config into the property source "zookeeper", first in line. */
class ZooKeeperPropertySourceLoader(logFactory: DeferredLogFactory) : EnvironmentPostProcessor {
    private val log: Log = logFactory.getLog(ZooKeeperPropertySourceLoader::class.java)

    override fun postProcessEnvironment(environment: ConfigurableEnvironment, application: SpringApplication) {
        if (!isEnabled(environment)) {
            return
        }
        val properties = ConcurrentHashMap<String, Any>()
        runCatching {
            newClient(environment).use { client ->
                client.start()
                check(client.blockUntilConnected(5, TimeUnit.SECONDS)) { "ZooKeeper did not answer" }
                readTree(client, ROOT, properties)
            }
        }.onFailure { log.warn("No properties from ZooKeeper: ${it.message}") }
        log.info("${properties.size} properties from ZooKeeper")
        environment.propertySources.addFirst(MapPropertySource(SOURCE_NAME, properties))
    }

    private fun readTree(client: CuratorFramework, path: String, into: MutableMap<String, Any>) {
        if (client.checkExists().forPath(path) == null) {
            return
        }
        for (child in client.children.forPath(path)) {
            val childPath = "$path/$child"
            client.data.forPath(childPath)?.takeIf { it.isNotEmpty() }?.let { into[propertyName(childPath)] = String(it) }
            readTree(client, childPath, into)
        }
    }
}

/** Watches the tree below /just/config while the application runs and publishes a RefreshEvent on each change. */
class ZooKeeperConfigWatcher : ApplicationListener<ApplicationEvent> {
    private var client: CuratorFramework? = null
    private var cache: TreeCache? = null

    @Volatile
    private var initialized = false

    override fun onApplicationEvent(event: ApplicationEvent) {
        when (event) {
            is ApplicationStartedEvent -> if (isEnabled(event.applicationContext.environment)) start(event.applicationContext)
            is ContextClosedEvent -> stop()
        }
    }

    private fun start(context: ConfigurableApplicationContext) {
        val client = newClient(context.environment).also { it.start() }
        val cache = TreeCache.newBuilder(client, ROOT).build()
        cache.listenable.addListener { _, event ->
            when (event.type) {
                TreeCacheEvent.Type.INITIALIZED -> initialized = true
                TreeCacheEvent.Type.NODE_ADDED, TreeCacheEvent.Type.NODE_UPDATED, TreeCacheEvent.Type.NODE_REMOVED ->
                    if (initialized && event.data.path.startsWith("$ROOT/")) onChange(context, event)
                else -> {}
            }
        }
        cache.start()
        this.client = client
        this.cache = cache
    }

    private fun onChange(context: ConfigurableApplicationContext, event: TreeCacheEvent) {
        val sources = context.environment.propertySources
        val properties = (sources.get(SOURCE_NAME) as? MapPropertySource)?.source
            ?: ConcurrentHashMap<String, Any>().also { sources.addFirst(MapPropertySource(SOURCE_NAME, it)) }
        val name = propertyName(event.data.path)
        val value = event.data.data?.takeIf { it.isNotEmpty() }
        if (event.type == TreeCacheEvent.Type.NODE_REMOVED || value == null) {
            properties.remove(name)
        } else {
            properties[name] = String(value)
        }
        context.publishEvent(RefreshEvent(this, event, "ZooKeeper ${event.type}: ${event.data.path}"))
    }

    private fun stop() {
        cache?.close()
        client?.close()
        cache = null
        client = null
    }
}
