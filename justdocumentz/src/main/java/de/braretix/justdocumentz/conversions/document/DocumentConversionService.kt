/*
 * Turns a document into files for publishing. A PDF is re-rendered onto A4 paper by pdftocairo in
 * a container, and any other type is converted to PDF by headless LibreOffice in a container. The
 * resulting PDF is then passed to Pdf2IFrameConversionService, whose paths are returned. Both
 * container images are tagged with the just.containerVersion property. The startup listener checks
 * for Podman, makes sure both images are available and reports the outcome to the availability
 * tracker; convert itself does not consult isSupported.
 */
package de.braretix.justdocumentz.conversions.document

import de.braretix.justdocumentz.common.ContainerImageService
import de.braretix.justdocumentz.config.JudoConfig
import de.braretix.justdocumentz.conversions.ConversionService
import de.braretix.justdocumentz.conversions.UnsupportedConversionException
import de.braretix.justdocumentz.monitoring.ConversionAvailabilityTracker
import de.braretix.justdocumentz.util.podmanRun
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.nameWithoutExtension
import kotlin.time.Duration.Companion.minutes
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.boot.context.event.ApplicationStartedEvent
import org.springframework.context.event.EventListener
import org.springframework.core.env.Environment
import org.springframework.http.MediaType
import org.springframework.stereotype.Service
import org.springframework.util.MimeType
import org.springframework.util.MimeTypeUtils
import tools.jackson.databind.ObjectMapper

@Service
class DocumentConversionService(
	val config: JudoConfig,
	val containerImageService: ContainerImageService,
	val pdf2IFrameConversionService: Pdf2IFrameConversionService,
	environment: Environment,
	val availabilityTracker: ConversionAvailabilityTracker,
) : ConversionService<List<Path>> {
	private val logger: Logger = LoggerFactory.getLogger(DocumentConversionService::class.java)
	/**
	 * Both image references below are built from this value.
	 */
	private val justContainerVersion = environment.getProperty("just.containerVersion")
	private val libreOfficeImage = "docker.io/justsocial/just-pdf-converter:$justContainerVersion"
	private val justPdfToPpmImage = "docker.io/justsocial/just-pdftoppm:$justContainerVersion"

	// configured mime types that could not be parsed are logged and skipped
	private val allowedMimeTypes = config.converter.allowedMimeTypes.mapNotNull {
		runCatching { MimeTypeUtils.parseMimeType(it) }.onFailure { e ->
			logger.warn(
				"Failed to parse mime type $it. message: ${e.message}",
			)
		}.getOrNull()
	}

	init {
		logger.info("${allowedMimeTypes.size} allowed mimeTypes")
	}

	@EventListener(
		ApplicationStartedEvent::class,
	)
	/**
	 * Any failure, including missing Podman or an image that cannot be made available, is caught
	 * here, so application startup continues with document conversion marked unavailable and the
	 * error logged.
	 */
	fun onApplicationStartedEvent() = runCatching {
		logger.info("Initializing ${this::class.simpleName}...")

		if (!containerImageService.isPodmanAvailable()) {
			throw IllegalStateException("Podman is not available on this system. Please install Podman to use PDF conversion.")
		}

		containerImageService.ensureImageAvailable(libreOfficeImage)
		containerImageService.ensureImageAvailable(justPdfToPpmImage)

		availabilityTracker.setDocumentAvailable(true)
	}.onFailure { e ->
		availabilityTracker.setDocumentAvailable(false)
		logger.error("Failed to initialize document conversion", e)
	}

	override fun isSupported(mimeType: MimeType): Boolean = allowedMimeTypes.any { it.includes(mimeType) }

	@Throws(UnsupportedConversionException::class)
	override fun convert(inputFile: Path, mimeType: MimeType, tempDir: Path): List<Path> {
		// This is exact MimeType equality, so only a type equal to application/pdf takes the
		// scaling path; every other type goes through LibreOffice.
		val pdfFile = if (mimeType == MediaType.APPLICATION_PDF) {
			scalePdf(inputFile, tempDir)
		} else {
			convertToPdf(inputFile, tempDir)
		}

		logger.debug("Path to PDF: {}", pdfFile)
		// The PDF lies in tempDir, and the returned paths are logged relative to tempDir.
		val filesToUpload = pdf2IFrameConversionService.convert(pdfFile, tempDir)
		logger.debug(
			"Files to publish from tempDir {}: {}",
			tempDir,
			filesToUpload.map { tempDir.relativize(it) },
		)
		return filesToUpload
	}

	private fun convertToPdf(inputFile: Path, tempDir: Path): Path {
		require(inputFile.exists()) { "File $inputFile does not exist" }

		// The input's parent directory is mounted read-only and tempDir is mounted writable as the
		// output directory, so LibreOffice writes its result straight into tempDir.
		val containerInputDir = "/tmp/libreoffice-input"
		val containerOutputDir = "/tmp/libreoffice-output"
		podmanRun(
			listOf(
				"-v",
				"${inputFile.parent.toAbsolutePath()}:$containerInputDir:ro,z",
				"-v",
				"${tempDir.toAbsolutePath()}:$containerOutputDir:z",
				libreOfficeImage,
				"libreoffice",
				"--headless",
				"--invisible",
				"--convert-to",
				"pdf:draw_pdf_Export:$pdfExportConfiguration",
				"--outdir",
				containerOutputDir,
				"$containerInputDir/${inputFile.fileName}",
			),
			config.podman.libreoffice,
			5.minutes,
		)

		// LibreOffice names the output after the input's base name, so report.docx becomes
		// tempDir/report.pdf.
		val tempPdfFile = tempDir.resolve("${inputFile.nameWithoutExtension}.pdf")

		// This throws IllegalStateException when podmanRun returned but no PDF was written.
		check(tempPdfFile.exists()) {
			"PDF conversion appeared to succeed but output file not found: $tempPdfFile"
		}
		return tempPdfFile
	}

	private fun scalePdf(inputFile: Path, tempDir: Path): Path {
		require(inputFile.exists()) { "File $inputFile does not exist" }

		// The input directory is mounted at the same path inside the container, so
		// inputFile.toString() is valid there unchanged.
		val inputDir = inputFile.parent
		val containerOutputDir = "/home/braretix/workspace"
		// The output keeps the input's base name: scan.pdf is written to tempDir/scan.pdf.
		val containerOutputFileName = "${inputFile.nameWithoutExtension}.pdf"

		podmanRun(
			listOf(
				"--name",
				"pdf2cairo-${inputFile.nameWithoutExtension}",
				"-u",
				"braretix",
				"-v",
				"$inputDir:$inputDir:Z",
				"-v",
				"$tempDir:$containerOutputDir:Z",
				justPdfToPpmImage,
				"pdftocairo",
				"-q",
				"-pdf",
				"-paper",
				"A4",
				inputFile.toString(),
				"$containerOutputDir/$containerOutputFileName",
			),
			config.podman.pdftoppm,
			5.minutes,
		)

		val tempPdfFile = tempDir.resolve(containerOutputFileName)

		check(tempPdfFile.exists()) {
			"PDF conversion appeared to succeed but output file not found: $tempPdfFile"
		}
		return tempPdfFile
	}

	/**
	 * Loading the companion fails with IllegalArgumentException if the JSON resource is missing
	 * from the classpath. Reading the JSON into a tree and writing it back removes its whitespace,
	 * so it fits into the --convert-to argument.
	 */
	companion object {
		// LibreOffice PDF export options, read from a bundled JSON resource and compacted to one line
		val pdfExportConfiguration = requireNotNull(
			javaClass.classLoader.getResource(
				"assets/libreoffice-pdf-export-config.json",
			),
		).let {
			ObjectMapper().run {
				writeValueAsString(it.openStream().use(::readTree))
			}
		}
	}
}
