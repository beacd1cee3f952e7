/*
 * JSON message pairing a conversion task's id with its current status, both required.
 */
package de.braretix.justdocumentz.api

import com.fasterxml.jackson.annotation.JsonProperty
import de.braretix.justdocumentz.conversions.TaskStatus

data class ConversionStatus(
    @JsonProperty(required = true) val id: String,
    @JsonProperty(required = true) val taskStatus: TaskStatus
)
