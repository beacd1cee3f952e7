package de.braretix.justdocumentz.virusscan

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Payload message for virus scan tasks
 */
data class VirusScanTask(
    @param:JsonProperty
    val storageId: String?,

    @param:JsonProperty(required = true)
    val remoteUrl: String
)
