/*
 * Lays out the old storage layout under target/test-migration before the context starts and points
 * the service at it through properties. The test then checks the start-up migration: previews and
 * converted videos move into folders nested by the first two character pairs of the id, the old id
 * folders and the QUEUE, STATUS and TRASH folders go, and two health indicators report the
 * results. DirtiesContext keeps this context, with its own folders, from being reused.
 */
package de.braretix.justdocumentz.migration

import de.braretix.justdocumentz.RunningServiceBase
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.springframework.test.annotation.DirtiesContext
import org.springframework.test.context.TestPropertySource

/**
 * The first four characters of an id give the two nesting levels, so this id moves to 0a/1b/<id>.
 */
private const val DOCUMENT = "0a1b2c3d-0000-4000-8000-000000000001"
/**
 * This id only gets an empty PDF folder, so it has nothing to move.
 */
private const val EMPTY_DOCUMENT = "0a1b2c3d-0000-4000-8000-000000000002"
private const val VIDEO = "4e5f6a7b-0000-4000-8000-000000000003"

@TestPropertySource(properties = ["judo.storageDir=target/test-migration/storage", "judo.convertedVideoDir=target/test-migration/videos"])
@DirtiesContext
class MigrationTest : RunningServiceBase() {
    companion object {
        /**
         * These paths have to match judo.storageDir and judo.convertedVideoDir above; both are
         * relative to the working directory.
         */
        private val storage: Path = Paths.get("target/test-migration/storage")
        private val videos: Path = Paths.get("target/test-migration/videos")

        /** The old layout, laid out before the service starts. */
        @JvmStatic
        @BeforeAll
        fun layOutOldLayout() {
            // Removes what an earlier run left. After a run the files are in the new layout, so
            // starting from them would test nothing.
            storage.parent.toFile().deleteRecursively()
            Files.createDirectories(storage.resolve("$DOCUMENT/HTML"))
            Files.writeString(storage.resolve("$DOCUMENT/HTML/index.html"), "index")
            Files.createDirectories(storage.resolve("$EMPTY_DOCUMENT/PDF"))
            // Each old folder gets a subfolder, so removing it has to be recursive.
            listOf("QUEUE", "STATUS", "TRASH").forEach { Files.createDirectories(storage.resolve("$it/sub")) }
            Files.createDirectories(videos)
            Files.writeString(videos.resolve("$VIDEO.converted.mp4"), "video")
            Files.writeString(videos.resolve("$VIDEO.converted_cover.png"), "cover")
        }
    }

    @Test
    fun `at start-up the old layout moves to xx-yy-id and the old queue folders go`() {
        // The HTML subfolder is flattened, and its index.html lands directly in the id folder.
        assertThat(storage.resolve("0a/1b/$DOCUMENT/index.html")).hasContent("index")
        assertThat(storage.resolve(DOCUMENT)).doesNotExist()
        assertThat(storage.resolve(EMPTY_DOCUMENT)).doesNotExist()
        // The videos leave the flat video folder, and the id prefix is dropped from their names.
        assertThat(storage.resolve("4e/5f/$VIDEO/converted.mp4")).hasContent("video")
        assertThat(storage.resolve("4e/5f/$VIDEO/converted_cover.png")).hasContent("cover")
        assertThat(videos).isEmptyDirectory()

        // Polled rather than checked once, because the folders may still exist just after
        // start-up.
        assertThat(eventually { listOf("QUEUE", "STATUS", "TRASH").none { Files.exists(storage.resolve(it)) } }).isTrue()
        // The document success count is 2 although only one document had files. The video count of
        // 2 matches the two files of the single video id.
        assertThat(String(http("GET", "/actuator/health/repositoryPathMigration").body()))
            .contains("\"Document success count\":2", "\"Video success count\":2", "\"Video error count\":0", "\"UP\"")
        assertThat(String(http("GET", "/actuator/health/deleteDirectoriesMigration").body()))
            .contains("QUEUE\":\"ok\"", "STATUS\":\"ok\"", "TRASH\":\"ok\"", "\"UP\"")
    }
}
