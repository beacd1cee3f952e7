/*
 * Unit tests of buildVideoEncodingArgs and isHdr, run without starting the service. stream builds
 * probe data for a 1280x720 h264 yuv420p stream, which needs no change, and each test alters one
 * field. videoArgs keeps only the arguments before -c:a, which are the video part, and filters
 * returns the value that follows -vf.
 */
package de.braretix.justdocumentz.conversions.video

import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test

class VideoEncodingTest {
    private fun stream(
        width: Int = 1280,
        height: Int = 720,
        codecName: String = "h264",
        pixelFormat: String = "yuv420p",
        colorTransfer: String? = null,
        colorPrimaries: String? = null,
    ) = FfProbeVideoStream(width, height, codecName, pixelFormat, colorTransfer, colorPrimaries, 10.0)

    /**
     * subList throws if -c:a is missing, because indexOf then gives -1.
     */
    private fun videoArgs(info: FfProbeVideoStream?) = buildVideoEncodingArgs(info).let { it.subList(0, it.indexOf("-c:a")) }

    private fun filters(info: FfProbeVideoStream) = videoArgs(info).let { it[it.indexOf("-vf") + 1] }

    @Test
    fun `a video already in the target codec and size is copied, as is one without video stream information`() {
        // Probe info of null is treated like a stream that needs no change.
        assertThat(videoArgs(stream())).containsExactly("-c:v", "copy")
        assertThat(videoArgs(null)).containsExactly("-c:v", "copy")
    }

    @Test
    fun `another codec or pixel format is re-encoded without filters`() {
        listOf(stream(codecName = "hevc"), stream(pixelFormat = "yuv444p")).forEach { info ->
            val args = videoArgs(info)
            assertThat(args).containsSubsequence("-pix_fmt", "yuv420p", "-c:v", "libx264").doesNotContain("-vf")
        }
    }

    @Test
    fun `landscape is limited in height, portrait in width, odd sizes are rounded`() {
        // 1920x1080 is landscape and taller than 720, so the height is capped at 720 and -2 lets
        // ffmpeg pick an even width. 1440x2560 is portrait, so the width is capped at 1280.
        assertThat(filters(stream(width = 1920, height = 1080))).isEqualTo("scale=-2:720")
        assertThat(filters(stream(width = 1440, height = 2560))).isEqualTo("scale=1280:-2")
        // 640x361 is within the limits, but 361 is odd. trunc(x/2)*2 rounds each side down to an
        // even number, which gives 640x360.
        assertThat(filters(stream(width = 640, height = 361))).isEqualTo("scale=trunc(iw/2)*2:trunc(ih/2)*2")
        // 720x1280 is portrait and 720 wide, below the 1280 width cap, so it is copied.
        assertThat(videoArgs(stream(width = 720, height = 1280))).contains("copy")
    }

    @Test
    fun `hdr video is tone-mapped to bt709`() {
        // smpte2084 is the PQ transfer. The output is tagged bt709 for primaries, transfer and
        // colour space, and the filter chain converts to linear light before the hable tone map.
        val args = videoArgs(stream(colorTransfer = "smpte2084", pixelFormat = "yuv420p10le"))
        assertThat(args).containsSubsequence("-color_primaries", "bt709", "-color_trc", "bt709", "-colorspace", "bt709")
        assertThat(args[args.indexOf("-vf") + 1]).startsWith("zscale=t=linear").contains("tonemap=tonemap=hable")
    }

    @Test
    fun `hdr needs an hdr transfer, or bt2020 primaries with a high bit depth`() {
        // An HDR transfer such as ARIB-STD-B67 is enough even at 8 bits, and bt2020 primaries
        // count as HDR only with a 10-bit format. bt709 throughout is not HDR, even at 10 bits.
        assertThat(isHdr("ARIB-STD-B67", null, "yuv420p")).isTrue()
        assertThat(isHdr(null, "bt2020", "yuv420p10le")).isTrue()
        assertThat(isHdr(null, "bt2020", "yuv420p")).isFalse()
        assertThat(isHdr("bt709", "bt709", "yuv420p10le")).isFalse()
    }
}
