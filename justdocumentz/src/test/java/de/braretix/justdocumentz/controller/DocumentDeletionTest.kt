/*
 * Tests the three ways previews and cached sources are removed: the DELETE documents endpoint with
 * a list of ids, a message on the preview deletion topic keyed with an id, and the endpoint that
 * empties the cache folder. preview creates a fake preview folder for a new UUID, so each test
 * works on its own ids.
 */
package de.braretix.justdocumentz.controller

import de.braretix.justdocumentz.RunningServiceBase
import de.braretix.justdocumentz.config.JudoConfig
import de.braretix.justdocumentz.util.StoragePaths
import java.nio.file.Files
import java.util.UUID
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired

class DocumentDeletionTest : RunningServiceBase() {
    @Autowired
    lateinit var storagePaths: StoragePaths

    @Autowired
    lateinit var config: JudoConfig

    private fun preview(): String {
        val id = UUID.randomUUID().toString()
        Files.createDirectories(storagePaths.previewRoot(id))
        // Page files and video files are written into one folder, and the tests check that the
        // whole folder disappears.
        listOf("index.html", "bg-1.png", "converted.mp4", "converted_cover.png").forEach {
            Files.writeString(storagePaths.documentPreviewFile(id, it), it)
        }
        return id
    }

    @Test
    fun `DELETE documents removes each preview folder and skips ids without one`() {
        val first = preview()
        val second = preview()
        // The first id has no folder. The call must still answer 200 and go on to remove the other
        // two.
        val response = http("DELETE", "/api/v1/documents", """[{"id":"${UUID.randomUUID()}"},{"id":"$first"},{"id":"$second"}]""")

        assertThat(response.statusCode()).isEqualTo(200)
        assertThat(storagePaths.previewRoot(first)).doesNotExist()
        assertThat(storagePaths.previewRoot(second)).doesNotExist()
    }

    @Test
    fun `a message keyed with a preview id removes that preview, a key that is no UUID is skipped`() {
        val id = preview()
        // The key that is not a UUID is sent first on the single partition. The later deletion
        // still taking place shows that the bad key did not stop the listener.
        send("just.documents.preview.deletion", "no-uuid", "")
        send("just.documents.preview.deletion", id, "")

        assertThat(eventually { Files.notExists(storagePaths.previewRoot(id)) }).isTrue()
    }

    @Test
    fun `DELETE deletePreviewSources empties the cache folder and keeps it`() {
        // A nested folder and a top-level file are created, so emptying the cache has to be
        // recursive; the cache folder itself must remain, empty.
        Files.createDirectories(config.cacheDirPath.resolve("folder"))
        Files.writeString(config.cacheDirPath.resolve("folder/original"), "original")
        Files.writeString(config.cacheDirPath.resolve("original"), "original")

        assertThat(http("DELETE", "/api/v1/documents/deletePreviewSources").statusCode()).isEqualTo(200)
        assertThat(config.cacheDirPath).isEmptyDirectory()
    }
}
