package de.braretix.justdocumentz.conversions

import org.springframework.util.MimeType
import java.nio.file.Path

internal interface ConversionService<out T> {

    fun isSupported(mimeType: MimeType): Boolean

    @Throws(UnsupportedConversionException::class)
    fun convert(inputFile: Path, mimeType: MimeType, tempDir: Path): T
}
