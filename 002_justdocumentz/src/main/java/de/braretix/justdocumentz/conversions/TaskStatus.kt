package de.braretix.justdocumentz.conversions

enum class TaskStatus {
    PROCESSING, // Conversion in progress
    PRESENT, // All requested previews have been generated and exist
    UNSUPPORTED, // No suitable conversion is possible
    ERROR // A fatal error occurred during the conversion
}
