package de.braretix.justdocumentz.virusscan

enum class VirusScanStatus {
    PROCESSING,

    MISSING,

    ERROR,

    CLEAN,

    INFECTED
}
