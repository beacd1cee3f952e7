package de.braretix.justdocumentz.conversions

import java.nio.file.Path
import org.springframework.util.MimeType

/**
 * T is the result type returned by convert for one input file.
 */
interface ConversionService<T> {

    fun isSupported(mimeType: MimeType): Boolean

    /**
     * Expects input file in [inputFile].
     * Expected output files are written to the [tempDir].
     */
    @Throws(UnsupportedConversionException::class)
    fun convert(inputFile: Path, mimeType: MimeType, tempDir: Path): T
}
