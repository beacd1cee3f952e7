package de.braretix.justdocumentz.conversions.video

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import tools.jackson.databind.JsonNode

/**
 * The parts of the JSON output of `ffprobe -show_streams -show_format` that are read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class FfProbeOutput(
    val streams: List<JsonNode> = emptyList(),
)

/**
 * A video stream of the ffprobe output.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class FfProbeVideoStream(
    val width: Int,
    val height: Int,
    @param:JsonProperty("codec_name")
    val codecName: String,
    @param:JsonProperty("pix_fmt")
    val pixelFormat: String,
    @param:JsonProperty("color_transfer")
    val colorTransfer: String? = null,
    @param:JsonProperty("color_primaries")
    val colorPrimaries: String? = null,
    /**
     * Duration in seconds; missing for streams of some container formats.
     */
    val duration: Double = 0.0,
)
