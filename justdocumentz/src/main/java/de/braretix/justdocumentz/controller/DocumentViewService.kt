/*
 * Resolves document previews, converted videos and cover images to Spring Resources through
 * StoragePaths. Callers check whether a resource exists, except where the cover fallback needs to
 * check whether a converted video exists.
 */
package de.braretix.justdocumentz.controller

import de.braretix.justdocumentz.util.StoragePaths
import java.nio.file.Files
import java.util.UUID
import org.springframework.core.io.ClassPathResource
import org.springframework.core.io.FileSystemResource
import org.springframework.core.io.Resource
import org.springframework.stereotype.Service

@Service
class DocumentViewService(
    val storagePaths: StoragePaths,
) {

    fun getDocumentPreviewResource(documentId: UUID, contentResource: String): Resource {
        val previewRoot = storagePaths.previewRoot(documentId.toString()).toAbsolutePath().normalize()
        val resource = FileSystemResource(
            storagePaths.documentPreviewFile(documentId.toString(), contentResource)
        )
        // Both paths are made absolute and normalized, so a resource name with ".." segments that
        // resolves outside the preview root fails here with IllegalArgumentException instead of
        // being served.
        require(resource.filePath.toAbsolutePath().normalize().startsWith(previewRoot)) {
            "Requested resource is not part of the document preview."
        }
        return resource
    }

    fun getConvertedVideo(documentId: UUID): Resource {
        return FileSystemResource(
            storagePaths.convertedVideo(documentId.toString())
        )

    }

    // Falls back to a placeholder image when a converted video exists but has no cover yet
    fun getCoverImage(documentId: UUID): Resource = storagePaths.coverImage(documentId.toString()).let { coverImage ->
        if (Files.exists(coverImage) || !getConvertedVideo(documentId).exists()) {
            FileSystemResource(coverImage)
        } else {
            ClassPathResource(VIDEO_COVER_PLACEHOLDER_RESOURCE)
        }
    }

    companion object {
        const val VIDEO_COVER_PLACEHOLDER_RESOURCE = "assets/video_cover_placeholder.png"
    }
}
