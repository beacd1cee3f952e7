package de.braretix.justdocumentz.api

import java.net.URLConnection
import java.util.UUID

import org.springframework.core.io.Resource
import org.springframework.http.ResponseEntity
import org.springframework.stereotype.Controller
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping

@Controller
class DocumentViewController(val documentViewService: DocumentViewService) {

    @RequestMapping(URL_DOCUMENT_API_FETCH_RESOURCE)
    fun fetchResources(
        @PathVariable(PARAM_DOCUMENT_ID) documentId: UUID,
        @PathVariable(PARAM_DOCUMENT_TYPE) contentType: String,
        @PathVariable(PARAM_DOCUMENT_RESOURCE) contentResource: String,
    ): ResponseEntity<Resource> {
        require(contentType == "HTML") {
            "Only HTML preview is supported."
        }

        return documentViewService.getDocumentPreviewResource(documentId, contentResource).toResponseEntity()
    }

    @RequestMapping(URL_CONVERSIONS_FETCH_CONVERTED_VIDEO)
    fun fetchConvertedVideo(@PathVariable(PARAM_PREVIEW_ID) documentId: UUID) =
        documentViewService.getConvertedVideo(documentId).toResponseEntity()


    @RequestMapping(URL_CONVERSIONS_FETCH_VIDEO_COVER)
    fun fetchVideoCover(@PathVariable(PARAM_PREVIEW_ID) documentId: UUID) =
        documentViewService.getCoverImage(documentId).toResponseEntity()

    private fun Resource.toResponseEntity(): ResponseEntity<Resource> =
        if (this.exists())
            ResponseEntity.ok().headers { headers ->
                headers["Content-Type"] = URLConnection.guessContentTypeFromName(this.filename)
            }.body(this)
        else ResponseEntity.notFound().build()
}
