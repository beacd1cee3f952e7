/*
 * Builds file paths for document previews, cover images and converted videos in two layouts. The
 * legacy layout keys files by file ID directly under the configured directories. The current
 * layout spreads them over two directory levels taken from the ID's first four characters.
 */
package de.braretix.justdocumentz.util

import de.braretix.justdocumentz.config.JudoConfig
import org.springframework.stereotype.Component
import java.nio.file.Path

/**
 * Central factory for storage-related paths.
 */
@Component
class StoragePaths(val config: JudoConfig) {

    /**
     * Legacy schema (flat storageDir with file ID).
     */
    val legacy: Legacy
        get() = Legacy(config)

    /**
     * Legacy schema (flat storageDir with file ID).
     */
    class Legacy(val config: JudoConfig) {
        fun documentPreviewRoot(fileId: String) = config.storageDirPath.resolve(fileId)
        // Nests the preview type, "HTML" by default, between the file's root and the file name.
        fun documentPreviewFile(fileId: String, fileName:String, previewType: String = "HTML")= documentPreviewRoot(fileId).resolve(previewType).resolve(fileName)
        // The file ID is part of the name because these files share one directory.
        fun coverImage(fileId: String) = config.convertedVideoDirPath.resolve("$fileId.converted_cover.png")
        fun convertedVideo(fileId: String) = config.convertedVideoDirPath.resolve("$fileId.converted.mp4")
    }

    /**
     * Current layout:
     * xx/yy/[fileId]
     */
    fun previewRoot(fileId: String): Path =
        config.storageDirPath
            .resolve(fileId.substring(0, 2))
            .resolve(fileId.substring(2, 4))
            .resolve(fileId)

    /**
     * The ID needs at least four characters, or substring throws. For example, "abcdef" resolves
     * to storageDir/ab/cd/abcdef/fileName.
     */
    fun documentPreviewFile(fileId: String, fileName : String): Path =
        previewRoot(fileId).resolve(fileName)

    /**
     * Fixed names suffice here because each ID has its own directory.
     */
    fun coverImage(fileId: String): Path =
        previewRoot(fileId).resolve("converted_cover.png")

    fun convertedVideo(fileId: String): Path =
        previewRoot(fileId).resolve("converted.mp4")
}
