/*
 * Checks FileTypeDetectionService on real files. A PDF made by LibreOffice is named "PDF
 * document", a docx counts as an office archive, and a plain zip with one text entry does not,
 * although both are ZIP containers.
 */
package de.braretix.justdocumentz.conversions.document

import de.braretix.justdocumentz.RunningServiceBase
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired

class FileTypeDetectionServiceTest : RunningServiceBase() {
    @Autowired
    lateinit var fileTypeDetectionService: FileTypeDetectionService

    @Test
    fun `the file command names the type, and only an office archive counts as one`() {
        Files.writeString(storageDir.resolve("memo.txt"), "A memo.\n")
        runTool("soffice", "--headless", "--convert-to", "docx", "memo.txt")
        runTool("soffice", "--headless", "--convert-to", "pdf", "memo.txt")
        // A valid ZIP without any office structure, used for the negative case.
        val zip = storageDir.resolve("plain.zip")
        ZipOutputStream(Files.newOutputStream(zip)).use {
            it.putNextEntry(ZipEntry("readme.txt"))
            it.write("plain".toByteArray())
        }

        assertThat(fileTypeDetectionService.detectType(storageDir.resolve("memo.pdf"))).isEqualTo("PDF document")
        assertThat(fileTypeDetectionService.isMsOfficeArchive(storageDir.resolve("memo.docx"))).isTrue()
        assertThat(fileTypeDetectionService.isMsOfficeArchive(zip)).isFalse()
    }
}
