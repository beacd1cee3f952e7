package de.braretix.justdocumentz.api

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Payload message for virus scan tasks
 */
data class VirusScanTask(
    @param:JsonProperty
    @field:JsonProperty
    val storageId: String?,
    @param:JsonProperty(required = true)
    @field:JsonProperty(required = true)
    val remoteUrl: String
)
