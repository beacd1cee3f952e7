/*
 * Maps two DELETE endpoints onto DocumentApiService: one empties the preview source cache, the
 * other removes the stored files for document IDs posted in the request body.
 */
package de.braretix.justdocumentz.controller

import org.springframework.stereotype.Controller
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.ResponseBody

@Controller
class DocumentApiController(
    val documentApiService: DocumentApiService,
) {

    /**
     * Deletes all preview sources from the system.
     */
    @DeleteMapping(URL_DOCUMENT_API_DELETE_PREVIEW_SOURCES)
    @ResponseBody
    fun deletePreviewSources() {
        documentApiService.deletePreviewSources()
    }

    @DeleteMapping(URL_DOCUMENT_API_DOCUMENTS)
    @ResponseBody
    fun deleteAll(@RequestBody documentIds: List<DocumentId>) {
        // The service catches and logs errors for each ID, so one failing ID does not stop the
        // others and this method still returns normally.
        documentApiService.deleteAll(documentIds.map { it.id })
    }

}
