package de.braretix.justdocumentz.conversions.video

/**
 * Thrown when a video could not be probed or converted.
 */
class VideoConversionException(message: String, cause: Throwable) : RuntimeException(message, cause)
