/*
 * Holds one scan outcome: whether a virus was found and, optionally, its signature name.
 */
package de.braretix.justdocumentz.virusscan

data class VirusScanResult(
    val virusDetected: Boolean,
    val virusSignatureCode: String? = null
)
