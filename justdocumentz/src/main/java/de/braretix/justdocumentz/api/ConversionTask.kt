/*
 * Incoming task message naming a document to convert: its id, an optional storageId, the source
 * URL and the MIME type.
 */
package de.braretix.justdocumentz.api

import com.fasterxml.jackson.annotation.JsonProperty

data class ConversionTask(
    @JsonProperty(required = true) val id: String,
    @JsonProperty val storageId: String?,
    @JsonProperty(required = true) val remoteUrl: String,
    @JsonProperty(required = true) val mimeType: String
)
