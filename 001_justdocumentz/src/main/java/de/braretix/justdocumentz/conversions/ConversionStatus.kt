package de.braretix.justdocumentz.conversions

import com.fasterxml.jackson.annotation.JsonProperty

data class ConversionStatus(
    @JsonProperty(required = true) val id: String,
    @JsonProperty(required = true) val taskStatus: TaskStatus
)
