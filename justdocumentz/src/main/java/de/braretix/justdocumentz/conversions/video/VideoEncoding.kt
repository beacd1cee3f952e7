package de.braretix.justdocumentz.conversions.video

import de.braretix.justdocumentz.util.addArgs

private const val TARGET_PIXEL_FMT = "yuv420p"
private const val TARGET_VIDEO_CODEC = "h264"

/**
 * Values as ffprobe reports them in color_transfer. Any one of these alone makes a video HDR.
 */
private val hdrTransfers = setOf("smpte2084", "arib-std-b67", "smpte428")
private val hdrPrimaries = setOf("bt2020")

/**
 * Determines if a video has HDR (High Dynamic Range) characteristics.
 *
 * HDR videos need tone-mapping from HDR to SDR colors when they are converted,
 * otherwise the result shows incorrect, washed-out colors.
 *
 * A video counts as HDR if it uses an HDR transfer function, or if it uses HDR color
 * primaries together with a high bit-depth pixel format.
 *
 * @param colorTransfer The electro-optical transfer function metadata (e.g., "smpte2084" for HDR10)
 * @param colorPrimaries The color primaries metadata (e.g., "bt2020" for wide color gamut)
 * @param pixelFormat The pixel format (e.g., "yuv420p10le" for 10-bit color)
 */
fun isHdr(colorTransfer: String?, colorPrimaries: String?, pixelFormat: String): Boolean {
    // Normalize inputs for case-insensitive comparison
    val normalizedColorTransfer = colorTransfer?.lowercase()
    val normalizedColorPrimaries = colorPrimaries?.lowercase()
    val normalizedPixelFormat = pixelFormat.lowercase()

    // Use a regex pattern to match high bit-depth formats even if they appear with different suffixes
    // This pattern will match formats like: p10le, p10be, or other variants as long as they contain the indicator (p10, p12, p14, p16)
    val hasHdrTransfer = hdrTransfers.contains(normalizedColorTransfer)
    // Example: "yuv420p10le" and "gbrp12" match, "yuv420p" does not.
    val hasHighBitDepthPixelFormat = Regex(".*p(10|12|14|16).*").matches(normalizedPixelFormat)

    // Example: bt2020 primaries with 8-bit "yuv420p" are not treated as HDR, so no tone-mapping is
    // applied.
    return hasHdrTransfer || (hdrPrimaries.contains(normalizedColorPrimaries) && hasHighBitDepthPixelFormat)
}

fun buildVideoEncodingArgs(videoInfo: FfProbeVideoStream?) =
    buildList {
        if (videoInfo == null) {
            // Without video stream information, the video is copied as-is. Audio is still
            // re-encoded below.
            addArgs("-c:v", "copy")
        } else {
            // Determine if the video exceeds the maximum allowed resolution:
            // - For landscape videos (width > height) the HEIGHT must not exceed 720 pixels
            // - Otherwise the WIDTH must not exceed 1280 pixels
            // This approach ensures the video fits within the allowed frame while preserving its aspect ratio.
            val maxHeightPx = 720
            val maxWidthPx = 1280
            // Example: 1920x1080 exceeds (height 1080 > 720) and becomes 1280x720. Portrait
            // 1080x1920 stays unscaled (width 1080 ≤ 1280). A square 1500x1500 exceeds (width >
            // 1280).
            val exceedsMaxResolution = if (videoInfo.width > videoInfo.height) {
                videoInfo.height > maxHeightPx
            } else {
                videoInfo.width > maxWidthPx
            }
            // libx264 with yuv420p needs even dimensions. Example: 641x361 is within limits but
            // still gets scaled to 640x360.
            val sizeNotDivisibleBy2 = videoInfo.width % 2 != 0 || videoInfo.height % 2 != 0
            val needsScaling = exceedsMaxResolution || sizeNotDivisibleBy2
            // The stream is copied only if it is already h264 in yuv420p and needs no scaling. In
            // that case none of the encoder options or filters are added.
            val needsReEncoding = videoInfo.codecName != TARGET_VIDEO_CODEC ||
                    videoInfo.pixelFormat != TARGET_PIXEL_FMT ||
                    needsScaling
            val videoCodec = if (needsReEncoding) "libx264" else "copy"

            if (needsReEncoding) {
                // fast preset
                addArgs("-preset", "superfast")
                // constant rate factor controlling the video quality
                addArgs("-crf", "27")
                // use the main profile
                addArgs("-profile:v", "main")
                // disable b-frames
                addArgs("-bf", "0")
                // target pixel format
                addArgs("-pix_fmt", TARGET_PIXEL_FMT)

                // Check if this is an HDR video that needs tone-mapping
                // HDR videos have more color information than standard dynamic range videos
                // Without proper conversion, HDR videos would appear washed out or dull when converted
                val isHdr = isHdr(videoInfo.colorTransfer, videoInfo.colorPrimaries, videoInfo.pixelFormat)

                // Build a list of video filters to apply
                val filters = mutableListOf<String>()

                // The tone-mapping filters are added before any scale filter, so scaling works on
                // frames that are already SDR.
                if (isHdr) {
                    // For HDR videos, we need to apply tone-mapping to convert HDR to SDR
                    // It maps the extended color range of HDR to the standard range of SDR screens
                    filters.add("zscale=t=linear:npl=100")          // Linearize the color space
                    filters.add("format=gbrpf32le")                 // Switch to a high-precision floating point format
                    filters.add("tonemap=tonemap=hable:desat=0")    // Apply the Hable HDR-to-SDR tone-mapping
                    filters.add("zscale=primaries=bt709:transfer=bt709:matrix=bt709:range=tv:p=bt709")    // Convert to the standard Rec. 709 color space used by SDR displays

                    // Specify the target color metadata for the output
                    addArgs("-color_primaries", "bt709")    // Use Rec. 709 color primaries
                    addArgs("-color_trc", "bt709")          // Use Rec. 709 transfer characteristics
                    addArgs("-colorspace", "bt709")         // Use Rec. 709 color space
                }

                if (needsScaling) {
                    // Add scaling to the filter list
                    if (!exceedsMaxResolution) {
                        // Within the limits, only round width and height down to EVEN numbers.
                        filters.add("scale=trunc(iw/2)*2:trunc(ih/2)*2")
                    } else if (videoInfo.width > videoInfo.height) {
                        // For landscape videos, limit height to 720 pixels and adjust width while
                        // maintaining the aspect ratio.
                        // The -2 ensures the width is rounded to the nearest EVEN number.
                        filters.add("scale=-2:$maxHeightPx")
                    } else {
                        // Otherwise, limit width to 1280 pixels and adjust height.
                        // The -2 ensures the height is rounded to the nearest EVEN number.
                        filters.add("scale=$maxWidthPx:-2")
                    }
                }

                // Apply filters if any were added
                // Multiple filters are chained together with commas in the filtergraph syntax
                if (filters.isNotEmpty()) {
                    // All filters go into a single -vf chain, because a repeated -vf option would
                    // replace the earlier one instead of adding to it.
                    addArgs("-vf", filters.joinToString(","))
                }
            }

            // set the codec
            addArgs("-c:v", videoCodec)
        }
        // Set the audio codec to AAC
        addArgs("-c:a", "aac")
        // AAC low complexity profile
        addArgs("-profile:a", "aac_low")
        // Sample rate of 44100 Hz
        addArgs("-ar", "44100")
        // Use stereo (2 channels)
        addArgs("-ac", "2")
        // Target audio bitrate of 128kbps
        addArgs("-b:a", "128k")
        // move moov atom to the beginning for streaming
        addArgs("-movflags", "+faststart")
    }
