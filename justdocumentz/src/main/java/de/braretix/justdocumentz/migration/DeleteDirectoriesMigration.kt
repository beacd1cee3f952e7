/*
 * Deletes three leftover subdirectories of the configured storage directory in the background and
 * reports their progress as a Spring health indicator. Construction starts one future per
 * directory on the common fork-join pool. waitFor blocks until every future has finished, and
 * doHealthCheck reads the futures' state without waiting.
 */
package de.braretix.justdocumentz.migration

import de.braretix.justdocumentz.config.JudoConfig
import de.braretix.justdocumentz.util.deleteDirectory
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.boot.health.contributor.AbstractHealthIndicator
import org.springframework.boot.health.contributor.Health
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

@Component
@Scope("singleton")
class DeleteDirectoriesMigration(
    val judoConfig: JudoConfig,
) : AbstractHealthIndicator() {

    private val logger: Logger = LoggerFactory.getLogger(DeleteDirectoriesMigration::class.java)

    private val directoriesToDelete: List<Path> = listOf(
        judoConfig.storageDirPath.resolve("QUEUE").toAbsolutePath(),
        judoConfig.storageDirPath.resolve("STATUS").toAbsolutePath(),
        judoConfig.storageDirPath.resolve("TRASH").toAbsolutePath(),
    )

    // Deletion of each directory starts asynchronously as soon as the bean is created.
    private val tasks = directoriesToDelete.associateWith {
        CompletableFuture.runAsync {
            logger.info("Deletion of $it started")
            // A path that is missing or is not a directory is skipped, so its task still reports
            // success.
            if (Files.isDirectory(it)) {
                deleteDirectory(it, includingSubDir = true)
            }
        }.whenComplete { _, throwable ->
            if (throwable == null) {
                logger.info("Deletion of $it succeeded")
            } else {
                logger.error("Deletion of $it failed", throwable)
            }
        }
    }

    internal fun waitFor() {
        tasks.values.forEach {
            // runCatching swallows each failure so one failed deletion does not stop waiting for
            // the others.
            runCatching { it.join() }
        }
    }

    override fun doHealthCheck(builder: Health.Builder) {
        when {
            // Failure outranks running, so one failed and one unfinished task report DOWN rather
            // than UNKNOWN.
            tasks.any { (_, task) -> task.isCompletedExceptionally } -> builder.down()
            tasks.any { (_, task) -> !task.isDone } -> builder.unknown()
            else -> builder.up()
        }
        tasks.forEach { (path, task) ->
            val status = when {
                task.isCompletedExceptionally -> "failed"
                // isDone is also true after a failure, so the failure check must come first.
                task.isDone -> "ok"
                else -> "running"
            }
            builder.withDetail(path.toString(), status)
        }
    }
}
