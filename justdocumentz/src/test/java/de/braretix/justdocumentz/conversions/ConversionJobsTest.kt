/*
 * End-to-end tests of the conversion pipeline. A source file is made with LibreOffice or ffmpeg in
 * the storage server's folder, a task is sent to the conversion topic, and then the statuses on
 * the status topic and the files served over HTTP are checked. convert waits for two status
 * records for the task, the first being PROCESSING and the second the final one, and reduces each
 * to its taskStatus. Other tests cover failing tasks, a download cut short on its way into the
 * file cache, and how preview files are served and guarded.
 */
package de.braretix.justdocumentz.conversions

import de.braretix.justdocumentz.RunningServiceBase
import de.braretix.justdocumentz.common.FileCacheService
import de.braretix.justdocumentz.controller.DocumentViewService
import de.braretix.justdocumentz.util.StoragePaths
import java.net.ServerSocket
import java.nio.file.Files
import java.util.UUID
import kotlin.concurrent.thread
import org.assertj.core.api.Assertions.assertThat
import org.assertj.core.api.Assertions.assertThatThrownBy
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.core.io.ClassPathResource

class ConversionJobsTest : RunningServiceBase() {
    @Autowired
    lateinit var storagePaths: StoragePaths

    @Autowired
    lateinit var documentViewService: DocumentViewService

    @Autowired
    lateinit var fileCacheService: FileCacheService

    /** Sends a conversion task and returns the statuses reported for it, up to the final one. */
    private fun convert(id: String, file: String, mimeType: String, storageId: String? = null): List<String> {
        // storageId is optional in the task JSON and is left out entirely when null; storageId
        // letter-x adds ,"storageId":"letter-x" after the id.
        val storageIdJson = storageId?.let { ",\"storageId\":\"$it\"" } ?: ""
        send(
            "just.documents.conversion.taskv2", id,
            """{"id":"$id"$storageIdJson,"remoteUrl":"${storageUrl(file)}","mimeType":"$mimeType"}""",
        )
        // Status records are keyed CONVERSION_STATUS,<id>, and reading stops once two have
        // arrived. The regex takes the first taskStatus value, and !! fails the test if a record
        // has none.
        return readUntil("just.documents.conversion.status", "CONVERSION_STATUS,$id") { it.size >= 2 }
            .map { Regex("\"taskStatus\":\"(\\w+)\"").find(it)!!.groupValues[1] }
    }

    /**
     * Pairs the status code with the body bytes, for destructuring.
     */
    private fun fetch(path: String) = http("GET", path).let { it.statusCode() to it.body() }

    @Test
    fun `an office document becomes page images with an index page`() {
        // soffice writes letter.odt next to the text file in storageDir, where the storage server
        // can serve it.
        Files.writeString(storageDir.resolve("letter.txt"), "Dear reader,\nthis is a letter.\n")
        runTool("soffice", "--headless", "--convert-to", "odt", "letter.txt")
        val id = UUID.randomUUID().toString()

        // With a storageId the original goes into the cache under that name; the last assertion
        // checks that this entry is gone after the conversion.
        assertThat(convert(id, "letter.odt", "application/vnd.oasis.opendocument.text", storageId = "letter-$id"))
            .containsExactly("PROCESSING", "PRESENT")

        val (status, index) = fetch("/content/$id/HTML/index.html")
        assertThat(status).isEqualTo(200)
        // index.html refers to the page images by relative name. A one-page document gets no
        // end-of-preview page.
        assertThat(String(index)).contains("src=\"bg-1.png\"").doesNotContain("end_of_preview.png")
        assertThat(fetch("/content/$id/HTML/bg-1.png").first).isEqualTo(200)
        assertThat(storagePaths.previewRoot(id).resolve("bg-1.png")).exists()
        // The cache is looked up beside storageDir under test-judo/cache, and the entry named
        // after the storageId must not remain there.
        assertThat(storageDir.resolveSibling("test-judo/cache/letter-$id")).doesNotExist()
    }

    @Test
    fun `a pdf with more pages than the limit gets the limit's pages and an end of preview page`() {
        // The form feed characters split the text into three pages.
        Files.writeString(storageDir.resolve("three.txt"), "Page one\u000cPage two\u000cPage three\n")
        runTool("soffice", "--headless", "--convert-to", "pdf", "three.txt")
        val id = UUID.randomUUID().toString()

        assertThat(convert(id, "three.pdf", "application/pdf")).containsExactly("PROCESSING", "PRESENT")

        // Three pages give only bg-1 and bg-2 plus the end-of-preview image, so the page limit in
        // this context is two.
        assertThat(Files.list(storagePaths.previewRoot(id)).map { it.fileName.toString() }.sorted().toList())
            .containsExactly("bg-1.png", "bg-2.png", "end_of_preview.png", "index.html")
        // containsSubsequence also checks the order in which index.html lists the images.
        assertThat(String(fetch("/content/$id/HTML/index.html").second))
            .containsSubsequence("bg-1.png", "bg-2.png", "end_of_preview.png")
    }

    @Test
    fun `a video becomes an mp4 with a cover image`() {
        // Two seconds of test pattern in yuv444p, a pixel format that buildVideoEncodingArgs
        // re-encodes, inside a Matroska container.
        runTool(
            "ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=duration=2:size=320x240:rate=10",
            "-pix_fmt", "yuv444p", "-c:v", "libx264", "clip.mkv",
        )
        val id = UUID.randomUUID().toString()

        assertThat(convert(id, "clip.mkv", "video/x-matroska")).containsExactly("PROCESSING", "PRESENT")

        val (videoStatus, video) = fetch("/conversions/$id.converted.mp4")
        assertThat(videoStatus).isEqualTo(200)
        // Bytes 4 to 7 of an MP4 file hold the ftyp box type, so this shows the result is MP4.
        assertThat(String(video.copyOfRange(4, 8))).isEqualTo("ftyp")
        val (coverStatus, cover) = fetch("/conversions/$id.converted_cover.png")
        assertThat(coverStatus).isEqualTo(200)
        // A cover that differs from the bundled placeholder shows that a frame was taken from the
        // video.
        assertThat(cover).isNotEqualTo(ClassPathResource("assets/video_cover_placeholder.png").contentAsByteArray)
    }

    @Test
    fun `unsupported types, missing originals and unreadable files leave no preview`() {
        Files.writeString(storageDir.resolve("broken.pdf"), "this is no pdf")
        val unsupported = UUID.randomUUID().toString()
        val missing = UUID.randomUUID().toString()
        val unreadable = UUID.randomUUID().toString()

        // The same broken file is used twice: with an unknown mime type the task ends UNSUPPORTED,
        // with application/pdf it ends ERROR.
        assertThat(convert(unsupported, "broken.pdf", "application/x-unknown")).containsExactly("PROCESSING", "UNSUPPORTED")
        // The storage server answers 404 for a name that is not there, which ends in ERROR.
        assertThat(convert(missing, "nothing-here.pdf", "application/pdf")).containsExactly("PROCESSING", "ERROR")
        assertThat(convert(unreadable, "broken.pdf", "application/pdf")).containsExactly("PROCESSING", "ERROR")

        listOf(unsupported, missing, unreadable).forEach { assertThat(storagePaths.previewRoot(it)).doesNotExist() }
    }

    @Test
    fun `a download cut short is not kept in the cache`() {
        // a storage server that announces 100 bytes, sends fewer and closes the connection
        val shortServer = ServerSocket(0)
        // The thread serves one connection: it announces 100 bytes, writes 11 and closes, so the
        // client reaches the end of the stream too early.
        thread {
            shortServer.accept().use { it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\nonly a part".toByteArray()) }
        }
        val storageId = "short-${UUID.randomUUID()}"
        shortServer.use {
            // downloadToFileCache returns a Result, and a short download has to be a failure.
            assertThat(fileCacheService.downloadToFileCache(storageId, "http://localhost:${it.localPort}/a.pdf").isFailure).isTrue()
        }
        assertThat(storageDir.resolveSibling("test-judo/cache/$storageId")).doesNotExist()
    }

    @Test
    fun `previews are served only as HTML, inside their folder, with a placeholder for a video without cover`() {
        val id = UUID.randomUUID()
        // Before any file exists, all three endpoints answer 404.
        assertThat(fetch("/content/$id/HTML/index.html").first).isEqualTo(404)
        assertThat(fetch("/conversions/$id.converted.mp4").first).isEqualTo(404)
        assertThat(fetch("/conversions/$id.converted_cover.png").first).isEqualTo(404)

        Files.createDirectories(storagePaths.previewRoot(id.toString()))
        Files.writeString(storagePaths.documentPreviewFile(id.toString(), "index.html"), "<html></html>")
        Files.writeString(storagePaths.convertedVideo(id.toString()), "video")
        assertThat(fetch("/content/$id/HTML/index.html").first).isEqualTo(200)
        // Only the HTML kind is served; the same file asked for as PDF must not succeed.
        assertThat(fetch("/content/$id/PDF/index.html").first).isNotEqualTo(200)
        // The service itself rejects a relative path that climbs out of the preview folder into
        // another id's folder.
        assertThatThrownBy { documentViewService.getDocumentPreviewResource(id, "../${UUID.randomUUID()}/index.html") }
            .isInstanceOf(IllegalArgumentException::class.java)
        // The converted video exists without a cover, so the cover endpoint returns the bytes of
        // the placeholder image.
        assertThat(fetch("/conversions/$id.converted_cover.png").second)
            .isEqualTo(ClassPathResource("assets/video_cover_placeholder.png").contentAsByteArray)
    }
}
