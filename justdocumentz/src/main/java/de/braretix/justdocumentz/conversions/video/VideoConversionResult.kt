package de.braretix.justdocumentz.conversions.video

import java.nio.file.Path

/**
 * Result of a video conversion.
 *
 * @property convertedVideo the converted video
 * @property coverImage the cover image, or null if none could be created
 */
data class VideoConversionResult(
    val convertedVideo: Path,
    val coverImage: Path?,
)
