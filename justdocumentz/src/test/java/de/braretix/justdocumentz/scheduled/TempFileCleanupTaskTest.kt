/*
 * Checks the scheduled temp file cleanup. A file and an empty folder are back-dated past maxAge,
 * the test waits for the scheduler to delete them, and a fresh file has to remain.
 */
package de.braretix.justdocumentz.scheduled

import de.braretix.justdocumentz.RunningServiceBase
import de.braretix.justdocumentz.config.JudoConfig
import java.nio.file.Files
import java.nio.file.attribute.FileTime
import java.time.Duration
import java.time.Instant
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired

class TempFileCleanupTaskTest : RunningServiceBase() {
    @Autowired
    lateinit var config: JudoConfig

    @Test
    fun `the scheduled cleanup deletes temp files and empty folders older than maxAge and keeps newer ones`() {
        // One minute beyond maxAge, so the age is clearly over the limit when the task runs.
        val old = FileTime.from(Instant.now() - config.scheduled.tempFileCleanup.maxAge - Duration.ofMinutes(1))
        val temp = Files.createDirectories(config.tempDirPath.resolve("cleanup"))
        val oldFile = Files.writeString(temp.resolve("old"), "old").also { Files.setLastModifiedTime(it, old) }
        val newFile = Files.writeString(temp.resolve("new"), "new")
        // The folder is empty and back-dated, which makes it a candidate for removal as an old
        // empty folder.
        val oldFolder = Files.createDirectories(temp.resolve("old-folder")).also { Files.setLastModifiedTime(it, old) }

        // This relies on the schedule running within the one-minute default timeout of eventually.
        assertThat(eventually { Files.notExists(oldFile) && Files.notExists(oldFolder) }).isTrue()
        assertThat(newFile).exists()
    }
}
