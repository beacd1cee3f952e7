package de.braretix.justdocumentz.controller

import de.braretix.justdocumentz.util.StoragePaths
import java.util.UUID
import org.springframework.core.io.FileSystemResource
import org.springframework.core.io.Resource
import org.springframework.stereotype.Service

@Service
class DocumentViewService(
    val storagePaths: StoragePaths,
) {

    fun getDocumentPreviewResource(documentId: UUID, contentResource: String): Resource {
        val previewRoot = storagePaths.documentPreviewRoot(documentId.toString()).toAbsolutePath().normalize()
        val resource = FileSystemResource(
            storagePaths.documentPreviewFile(documentId.toString(), contentResource)
        )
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

    fun getCoverImage(documentId: UUID): Resource {
        return FileSystemResource(
            storagePaths.coverImage(documentId.toString())
        )
    }
}
