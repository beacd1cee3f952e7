package de.braretix.justdocumentz.virusscan

/**
 * Thrown when a file could not be scanned for viruses.
 */
class VirusScanException(message: String, cause: Throwable) : RuntimeException(message, cause)
