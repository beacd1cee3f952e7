/*
 * Turns video files into an MP4 plus an optional cover still by running ffprobe and ffmpeg inside
 * Podman containers from one versioned image. convert() drives the pipeline: it parses the ffprobe
 * JSON into the first video stream's details, transcodes the video with those details, then grabs
 * a frame at half the duration. All three container calls share the same user-namespace arguments,
 * read-only input mount layout and one PodmanConfig fixed at construction. The startup listener
 * sets whether the tracker reports video conversion as available, and failed probe, parse or
 * transcode steps become VideoConversionException.
 */
package de.braretix.justdocumentz.conversions.video

import de.braretix.justdocumentz.common.ContainerImageService
import de.braretix.justdocumentz.config.JudoConfig
import de.braretix.justdocumentz.config.PodmanConfig
import de.braretix.justdocumentz.conversions.ConversionService
import de.braretix.justdocumentz.monitoring.ConversionAvailabilityTracker
import de.braretix.justdocumentz.util.addArgs
import de.braretix.justdocumentz.util.podmanRun
import kotlin.math.roundToInt
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.nanoseconds
import kotlin.time.Duration.Companion.seconds
import org.slf4j.LoggerFactory
import org.springframework.boot.context.event.ApplicationStartedEvent
import org.springframework.context.event.EventListener
import org.springframework.core.env.Environment
import org.springframework.stereotype.Service
import org.springframework.util.MimeType
import java.nio.file.Files
import java.nio.file.Path
import tools.jackson.databind.ObjectMapper

@Service
class VideoConversionService(
    val config: JudoConfig,
    val containerImageService: ContainerImageService,
    environment: Environment,
    val objectMapper: ObjectMapper,
    val availabilityTracker: ConversionAvailabilityTracker,
) : ConversionService<VideoConversionResult> {

    private val logger = LoggerFactory.getLogger(VideoConversionService::class.java)
    /**
     * The image tag below is built from this property, so every container run uses the version
     * configured in the environment.
     */
    private val justContainerVersion = environment.getProperty("just.containerVersion")
    private val ffmpegImage = "docker.io/justsocial/just-ffmpeg:$justContainerVersion"

    /**
     * This is computed once while the object is constructed, and initPodmanConfig logs, so logger
     * must be declared above this line.
     */
    private val videoPodmanConfig: PodmanConfig = initPodmanConfig()

    @EventListener(ApplicationStartedEvent::class)
    fun onApplicationStartedEvent() = runCatching {
        logger.info("Initializing ${this::class.java.simpleName}...")
        check(containerImageService.isPodmanAvailable()) { "Podman is not available on this system. Please install Podman to use PDF conversion." }
        containerImageService.ensureImageAvailable(ffmpegImage)
        availabilityTracker.setVideoAvailable(true)
    }.onFailure {
        availabilityTracker.setVideoAvailable(false)
        logger.error("Failed to initialize video conversion", it)
    }

    override fun isSupported(mimeType: MimeType): Boolean {
        // Only the top-level type is checked, so any video subtype, for example video/quicktime,
        // is accepted whatever its codec.
        return mimeType.type == "video"
    }

    override fun convert(inputFile: Path, mimeType: MimeType, tempDir: Path): VideoConversionResult {
        // convertFail returns Nothing, so each getOrElse branch throws and the success value keeps
        // its non-null type.
        val ffProbeOutput = runCatching { ffProbe(inputFile) }.getOrElse {
            convertFail(inputFile, "Error while executing ffprobe", it)
        }
        logger.debug("ffprobeOutput: {}", ffProbeOutput)
        // A null result means ffprobe found no video stream; the transcode still runs with null
        // info, but no cover image is attempted.
        val videoInformation = runCatching { parseVideoInformation(ffProbeOutput) }.getOrElse {
            convertFail(inputFile, "Error while parsing ffprobe output", it, ffProbeOutput)
        }
        logger.debug("videoInformation: {}", videoInformation)
        val convertedVideo = runCatching { convertVideo(inputFile, tempDir, videoInformation) }.getOrElse {
            convertFail(inputFile, "Error while converting video", it, ffProbeOutput)
        }
        logger.debug("convertedVideo: {}", convertedVideo)
        // Cover failure is not fatal: both attempts failing only logs a warning and yields a null
        // cover in the result.
        val coverImage = videoInformation?.let { info ->
            runCatching { createCoverImage(inputFile, tempDir, info) }
                .recoverCatching {
                    // The fallback reads the already converted MP4 from tempDir, which is then
                    // mounted as both input and output directory.
                    createCoverImage(convertedVideo, tempDir, info)
                }
                .onFailure {
                    logger.warn(buildConvertErrorMessage(inputFile, "Failed to create cover image", ffProbeOutput), it)
                }.getOrNull()
        }
        logger.debug("coverImage: {}", coverImage)
        return VideoConversionResult(convertedVideo, coverImage)
    }

    /**
     * Executes ffprobe on the video file and returns the output as a JSON string.
     *
     * @param videoPath the path to the video file
     * @return ffprobe output as JSON string
     */
    private fun ffProbe(videoPath: Path): String {
        val inputDir = videoPath.parent
        // Only the parent directory is mounted, so the file keeps its host name under this
        // container path.
        val containerInputDir = "/home/braretix/input"
        val inputFilePath = "$containerInputDir/${videoPath.fileName}"

        val command = buildList {
            addAll(containerUserArgs)
            addArgs(
                "-v", "$inputDir:$containerInputDir:ro",
                "--entrypoint", "ffprobe",
                ffmpegImage,
                // Hide the banner
                "-hide_banner",
                // Set output format to JSON
                "-of", "json",
                // Set loglevel to info (show errors and warnings)
                "-loglevel", "info",
                // Show all stream information
                "-show_streams",
                // Show format information
                "-show_format",
                // Input file
                inputFilePath,
            )
        }
        // Probing has a fixed five-minute limit, unlike the transcode, whose limit comes from
        // configuration.
        return podmanRun(command, videoPodmanConfig, 5.minutes, false).output
    }

    private fun parseVideoInformation(ffProbeOutputString: String): FfProbeVideoStream? {
        val ffProbeOutput = objectMapper.readValue(ffProbeOutputString, FfProbeOutput::class.java)
        // Streams are scanned by their codec_type key, so audio or subtitle streams listed first
        // are skipped.
        return ffProbeOutput.streams
            .firstOrNull { it["codec_type"]?.asString() == "video" }
            ?.let { objectMapper.convertValue(it, FfProbeVideoStream::class.java) }
    }

    private fun createCoverImage(videoPath: Path, tempDir: Path, info: FfProbeVideoStream): Path {
        val inputDir = videoPath.parent
        val outputFileName = "cover-image.png"
        val containerInputDir = "/home/braretix/input"
        val containerOutputDir = "/home/braretix/output"
        val command = buildList {
            addAll(containerUserArgs)
            // The input directory is mounted read-only, so ffmpeg can write only into the tempDir
            // mount.
            addArgs(
                "-v", "$inputDir:$containerInputDir:ro",
                "-v", "$tempDir:$containerOutputDir",
                "--entrypoint", "ffmpeg",
                ffmpegImage,
                // global options
                "-y",
                // input options
                "-ss", (info.duration / 2).roundToInt().toString(),
                "-i", "$containerInputDir/${videoPath.fileName}",
                // output options
                "-frames:v", "1",
                "$containerOutputDir/$outputFileName",
            )
        }
        podmanRun(command, videoPodmanConfig, 5.minutes)
        val coverImagePath = tempDir.resolve(outputFileName)
        // A run that exits without producing the file still fails here, which convert catches to
        // trigger the fallback or skip the cover.
        require(Files.exists(coverImagePath)) { "Cover image generation appeared to succeed but output file not found: $coverImagePath" }
        return coverImagePath
    }

    private fun convertVideo(inputFile: Path, tempDir: Path, info: FfProbeVideoStream?): Path {
        val inputDir = inputFile.parent
        val outputFileName = "output.mp4"
        val containerInputDir = "/home/braretix/input"
        val containerOutputDir = "/home/braretix/output"

        val command = buildList {
            addAll(containerUserArgs)
            addArgs("-v", "$inputDir:$containerInputDir:ro")
            addArgs("-v", "$tempDir:$containerOutputDir")
            addArgs("--entrypoint", "ffmpeg")
            add(ffmpegImage)
            addArgs("-i", "$containerInputDir/${inputFile.fileName}")
            addAll(buildVideoEncodingArgs(info))
            add("$containerOutputDir/$outputFileName")
        }
        val maxVideoConversionDuration = config.converter.maxVideoConversionDuration
        podmanRun(
            command = command,
            config = videoPodmanConfig,
            timeout = maxVideoConversionDuration.seconds.seconds + maxVideoConversionDuration.nano.nanoseconds
        )
        val convertedVideoPath = tempDir.resolve(outputFileName)
        require(Files.exists(convertedVideoPath)) { "Video conversion appeared to succeed but output file not found: $convertedVideoPath" }
        return convertedVideoPath
    }

    private fun initPodmanConfig(): PodmanConfig {
        val availableCpus = Runtime.getRuntime().availableProcessors()
        // The configured CPU count is raised to half the host's processors if lower; with 16
        // processors and 4 configured, 8 is used.
        val cpusForVideoConversion = config.podman.video.cpus.coerceAtLeast(availableCpus / 2)
        val videoConfig = config.podman.video.copy(
            cpus = 2.coerceAtLeast(cpusForVideoConversion)
        )
        logger.info("Video config $videoConfig")
        return videoConfig
    }

    private fun buildConvertErrorMessage(
        inputFile: Path,
        baseMessage: String,
        ffprobeOutput: String?
    ): String {
        return buildString {
            append("$baseMessage for: $inputFile")
            // The probe output is appended only when known, so failures during probing itself
            // carry just the base message.
            ffprobeOutput?.let { append("\nffprobe output was: \n$it") }
        }
    }

    private fun convertFail(
        inputFile: Path,
        message: String,
        cause: Throwable,
        ffprobeOutput: String? = null,
    ): Nothing {
        // The original throwable is kept as the cause, so the underlying Podman or parsing error
        // remains in the stack trace.
        val formattedError = buildConvertErrorMessage(inputFile, message, ffprobeOutput)
        throw VideoConversionException(formattedError, cause)
    }

    companion object {
        /**
         * keep-id maps the calling host user to uid and gid 900 inside the container, so files
         * written to the output mount belong to the host user.
         */
        private val containerUserArgs = listOf("--user", "braretix", "--userns", "keep-id:uid=900,gid=900",)
    }
}
