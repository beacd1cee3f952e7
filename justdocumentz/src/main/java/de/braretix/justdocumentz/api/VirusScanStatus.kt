package de.braretix.justdocumentz.api

/**
 * Only CLEAN and INFECTED are scan verdicts; PROCESSING, MISSING and ERROR give no result.
 */
enum class VirusScanStatus {
    /**
     * The object is currently being processed.
     */
    PROCESSING,

    /**
     * The object was not found.
     */
    MISSING,

    /**
     * The object has been scanned, but an error occurred.
     */
    ERROR,

    /**
     * The object has been scanned and is not infected.
     */
    CLEAN,

    /**
     * The object has been scanned and is infected.
     */
    INFECTED
}
