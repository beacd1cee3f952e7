package de.braretix.justdocumentz.controller

import java.net.URLConnection
import java.util.UUID
import org.springframework.core.io.Resource
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.stereotype.Controller
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping

/**
 * Controller for serving document previews, converted videos, and cover images for video previews.
 */
@Controller
class DocumentViewController(
    val documentViewService: DocumentViewService,
) {

    /**
     * Fetch the requested HTML document for the document preview.
     *
     * @return the requested resource; 404 will be returned to the HTTP client if the resource does not exist
     * @param documentId is the ID of the source document to fetch
     * @param contentType only `HTML` is supported
     * @param contentResource is the file that is requested
     */
    @RequestMapping(value = [URL_DOCUMENT_API_FETCH_RESOURCE], produces = [MediaType.ALL_VALUE])
    fun fetchResources(
        @PathVariable(value = PARAM_DOCUMENT_ID) documentId: UUID,
        @PathVariable(value=PARAM_DOCUMENT_TYPE) contentType: String,
        @PathVariable(value=PARAM_DOCUMENT_RESOURCE) contentResource: String,
    ): ResponseEntity<Resource> {
        // The check is case-sensitive, so "html" is rejected; it throws IllegalArgumentException
        // before any resource lookup.
        require(contentType == "HTML") { "Only HTML preview is supported." }
        // The resource name may contain dots, since its route pattern accepts any characters.
        val resource = documentViewService.getDocumentPreviewResource(documentId, contentResource)
        return toResponseEntity(resource)
    }

    /**
     * Serves the converted video for a preview ID.
     */
    @RequestMapping(value = [URL_CONVERSIONS_FETCH_CONVERTED_VIDEO], produces = [MediaType.APPLICATION_OCTET_STREAM_VALUE])
    fun fetchConvertedVideo(@PathVariable(PARAM_PREVIEW_ID) documentId: UUID): ResponseEntity<Resource> {
        // The preview ID is the path part before ".converted.mp4" and must parse as a UUID.
        return toResponseEntity(documentViewService.getConvertedVideo(documentId))
    }

    /**
     * Serves the converted video cover image for a preview ID.
     */
    @RequestMapping(value = [URL_CONVERSIONS_FETCH_VIDEO_COVER], produces = [MediaType.ALL_VALUE])
    fun fetchVideoCover(@PathVariable(PARAM_PREVIEW_ID) documentId: UUID): ResponseEntity<Resource> {
        return toResponseEntity(documentViewService.getCoverImage(documentId))
    }

    private fun toResponseEntity(resource: Resource): ResponseEntity<Resource> =
        if (resource.exists()) {
            // The content type is guessed from the file name's extension and replaces the produces
            // type. guessContentTypeFromName returns null for unknown extensions.
            ResponseEntity
                .ok()
                .headers { headers ->
                    headers["content-type"] = URLConnection.guessContentTypeFromName(resource.filename)
                    // The length is read only after exists() held true.
                    headers.contentLength = resource.contentLength()
                }
                .body(resource)
        } else {
            // A missing resource gives 404 with an empty body instead of an exception.
            ResponseEntity.notFound().build()
        }

}
