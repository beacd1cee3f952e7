package de.braretix.justdocumentz.virusscan

import com.fasterxml.jackson.annotation.JsonProperty
import java.time.Instant

/**
 * Payload message for virus scan results
 */
data class VirusScanStatusMessage(
    @param:JsonProperty(required = true)
    val virusScanStatus: VirusScanStatus,

    @param:JsonProperty
    val scanDate: Instant?
)
