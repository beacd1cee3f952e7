package de.braretix.justdocumentz.api

import com.fasterxml.jackson.annotation.JsonProperty

import java.time.Instant

/**
 * Payload message for virus scan results
 */
data class VirusScanStatusMessage(
    @param:JsonProperty(required = true)
    @field:JsonProperty(required = true)
    val virusScanStatus: VirusScanStatus,
    @param:JsonProperty
    @field:JsonProperty
    val virusSignatureCode: String?,
    @param:JsonProperty
    @field:JsonProperty
    val scanDate: Instant?
)
