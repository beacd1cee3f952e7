package de.braretix.justdocumentz.api

import org.springframework.stereotype.Controller
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.ResponseBody

@Controller
class DocumentApiController(val documentApiService: DocumentApiService) {

    @ResponseBody
    @DeleteMapping("/api/v1/documents/deletePreviewSources")
    fun deletePreviewSources() {
        documentApiService.deletePreviewSources();
    }

    @DeleteMapping("/api/v1/documents")
    @ResponseBody
    fun deleteAll(@RequestBody documentIds: List<DocumentId>) {
        documentApiService.deleteAll(documentIds.map { it.id});
    }
}
