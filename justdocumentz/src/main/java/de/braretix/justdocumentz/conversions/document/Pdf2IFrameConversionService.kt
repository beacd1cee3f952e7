/*
 * Turns a PDF into an HTML page that shows every rendered page as a PNG image, running the pdf
 * tools container image through podmanRun. convert first asks pdfinfo for the page count and
 * title, then has pdftoppm render the pages as PNG files into tempDir, then writes index.html into
 * the same tempDir. The HTML refers to the images by bare file name, so tempDir holds everything
 * the page needs. When the PDF has more pages than the configured limit, an end-of-preview image
 * copied from the classpath is added after the rendered pages.
 */
package de.braretix.justdocumentz.conversions.document

import de.braretix.justdocumentz.config.JudoConfig
import de.braretix.justdocumentz.util.podmanRun
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.util.regex.Pattern
import kotlin.io.path.nameWithoutExtension
import kotlin.io.path.writeText
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.core.env.Environment
import org.springframework.stereotype.Service

@Service
class Pdf2IFrameConversionService(val config: JudoConfig, environment: Environment) {
    private val logger: Logger = LoggerFactory.getLogger(Pdf2IFrameConversionService::class.java)
    /**
     * A configured limit of zero or below means no limit. For example, 0 becomes Int.MAX_VALUE and
     * 20 stays 20, so pageLimit is always at least 1.
     */
    private val pageLimit = config.converter.pageLimit.takeIf { it > 0 }
        ?: Int.MAX_VALUE
    private val justContainerVersion = environment.getProperty("just.containerVersion")
    /**
     * The image tag comes from the just.containerVersion property read once at construction.
     */
    private val justPdfToPpmImage = "docker.io/justsocial/just-pdftoppm:$justContainerVersion"

    fun convert(pdfFile: Path, tempDir: Path): List<Path> {
        val pdfMetaData = getPdfMetaData(pdfFile)
        logger.debug("pdfPageCount: {}, title: {}", pdfMetaData.pageCount, pdfMetaData.title)
        // This destructuring depends on PdfMetaData declaring pageCount before title.
        val (pdfPageCount, title) = pdfMetaData
        val imageFiles = convertToImages(pdfFile, tempDir, pdfPageCount)
        logger.debug("imageFiles {}", imageFiles)
        val iFrame = buildIframe(imageFiles, tempDir, pdfPageCount, title)
        logger.debug("iFrame: {}", iFrame)
        return iFrame
    }

    private fun getPdfMetaData(inputFile: Path): PdfMetaData {
        require(Files.exists(inputFile)) {
            "File $inputFile does not exist"
        }

        // The file is mounted read-only at its own host path, so the same path string works inside
        // the container. The container name is derived from the file name without extension.
        val cmds = listOf(
            "--name",
            "pdfinfo-${inputFile.nameWithoutExtension}",
            "-u",
            "braretix",
            "-v",
            "$inputFile:$inputFile:ro",
            justPdfToPpmImage,
            "pdfinfo",
            inputFile.toString()
        )

        // Only the first component of podmanRun's result, the tool's output text, is used; pdfinfo
        // gets at most 30 seconds.
        val (processOutput) = podmanRun(cmds, config.podman.pdftoppm, 30.seconds, false)

        // A missing Title line gives a null title rather than an error.
        val m = pdfInfoTitlePattern.matcher(processOutput)
        val pdfTitle = if (m.find()) {
            m.group(1)
        } else {
            null
        }

        // The page count is mandatory. "Pages: 12" yields 12; a missing line throws with the whole
        // pdfinfo output, and non-numeric text makes parseInt throw.
        val m2 = pdfInfoPageCountPattern.matcher(processOutput)
        val pdfPageCount = if (m2.find()) {
            Integer.parseInt(m2.group(1))
        } else {
            throw IllegalStateException("can't read pdf: $processOutput")
        }

        return PdfMetaData(pdfPageCount, pdfTitle)
    }

    private fun convertToImages(inputFile: Path, tempDir: Path, pageCount: Int): List<Path> {
        require(Files.exists(inputFile)) {
            "File $inputFile does not exist"
        }

        val inputDir = inputFile.parent

        // path in the container that tempDir is mounted to
        val containerOutputDir = "/home/braretix/workspace"

        // The whole input directory is mounted, while tempDir is mounted at containerOutputDir so
        // the rendered files land on the host in tempDir.
        val cmds = mutableListOf(
            "--name",
            "pdf2jpeghtml-${inputFile.nameWithoutExtension}",
            "-u",
            "braretix",
            "-v",
            "$inputDir:$inputDir:Z",  // mount the input dir so the container can read the input file
            "-v",
            "$tempDir:$containerOutputDir:Z",
            justPdfToPpmImage,
            "pdftoppm",
            "-png",
            inputFile.toString(),
            "-r",
            "100", // dpi
            "-sz",
            "904800"
        )

        // The -l option stops rendering at the limit only when the PDF reaches it. With a limit of
        // 20, a 35-page PDF gets "-l 20" and a 10-page PDF gets no option.
        if (pageLimit >= 1 && pageCount >= pageLimit) {
            cmds.addAll(listOf("-l", pageLimit.toString()))
        }

        // The output prefix goes last, so pdftoppm writes files named bg-N.png into tempDir.
        cmds.add("$containerOutputDir/bg")

        podmanRun(cmds, config.podman.pdftoppm, 5.minutes)

        // Sorting uses the number after "bg-" so that bg-10 follows bg-2; zero padding such as
        // bg-07 still parses as 7. The directory stream is closed by use.
        Files.newDirectoryStream(tempDir, "bg-*.png").use {
            return it.sortedBy { path -> path.nameWithoutExtension.substring(3).toInt() }
        }
    }

    private fun buildIframe(
        imageFiles: List<Path>,
        tempDir: Path,
        originalPageCount: Int,
        title: String?
    ): List<Path> {
        // The marker is added only when pages were cut off. With a limit of 20, a 20-page PDF gets
        // none and a 21-page PDF gets one. Files.copy throws if end_of_preview.png already exists
        // in tempDir.
        val endOfPreviewPath: Path? = if (originalPageCount > this.pageLimit) {
            tempDir.resolve("end_of_preview.png").also { endOfPreviewResource.openStream().use { s -> Files.copy(s, it) } }
        } else {
            null
        }

        // A PDF without a title produces an empty title element.
        val pdfTitle = title ?: ""

        val allImages = buildList {
            addAll(imageFiles)
            if (null != endOfPreviewPath) {
                add(endOfPreviewPath)
            }
        }

        // Only file names are passed to the HTML, which therefore works only when served next to
        // the images.
        val allImageNames = allImages.map { it.fileName.toString() }

        val iFrameHtml = generateIframeHtml(pdfTitle, allImageNames)

        val iFrameHtmlPath = tempDir.resolve("index.html")
        iFrameHtmlPath.writeText(iFrameHtml)

        // index.html comes first, followed by the images in the same order as the HTML shows them.
        return buildList {
            add(iFrameHtmlPath)
            addAll(imageFiles)
            if (null != endOfPreviewPath) {
                add(endOfPreviewPath)
            }
        }
    }

    // escapes characters with special meaning in HTML text
    private fun escapeHtml(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * The title is HTML-escaped. The script posts "outerContentClicked" to the parent frame's
     * origin only for clicks that land on the wrapper itself and not on a page image.
     */
    private fun generateIframeHtml(pdfTitle: String, images: List<String>): String {
        return ("""
            <!DOCTYPE html>
            <html xmlns="http://www.w3.org/1999/xhtml" lang="" xml:lang="">
                <head>
                    <title>${escapeHtml(pdfTitle)}</title>
                    <meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
                    <style type="text/css">
                        html, body {
                            height: 100%;
                            width: 100%;
                        }

                        .siteStyle {
                            background-color: transparent;
                            margin: 0;
                        }

                        .judo-wrapper {
                            height: 100%;
                            width: 100%;
                            overflow: auto;
                        }

                        .pageStyle {
                            margin: auto;
                            padding: 5px 5px 5px 5px;
                            text-align: center;
                        }

                        .imageStyle {
                            margin: 0 auto;
                            max-width: 100%;
                            display: block;
                        }
                    </style>
                    <script>
                        function init() {
                            const wrapperElement = document.querySelector(".judo-wrapper");
                            wrapperElement.addEventListener("click", evt => {
                                if (evt.target === wrapperElement) {
                                    parent.postMessage("outerContentClicked", parent.location.origin);
                                }
                            });
                        }
                    </script>
                </head>
                <body onload="init();" class="siteStyle">
                    <div class="judo-wrapper">
                        ${images.joinToString(separator = "") { """
                            <div class="pageStyle">
                                <img class="imageStyle" src="$it" alt="$it" />
                            </div>
                        """ }}
                    </div>
                </body>
            </html>
        """.trimIndent())
    }

    companion object {
        /**
         * Both patterns need a newline after the value, so a last line without one does not match.
         */
        val pdfInfoTitlePattern: Pattern = Pattern.compile("Title:\\s*(.*)\\n")
        val pdfInfoPageCountPattern: Pattern = Pattern.compile("Pages:\\s*(.*)\\n")

        /**
         * A missing resource makes requireNotNull throw while the companion is initialised.
         */
        val endOfPreviewResource: URL =
            requireNotNull(javaClass.classLoader.getResource("assets/end_of_preview.png"))
    }
}

/**
 * Component order matters because convert destructures this as (pageCount, title).
 */
private data class PdfMetaData(
    val pageCount: Int,
    val title: String?
)
