package de.braretix.justdocumentz.events

import de.braretix.justdocumentz.api.VirusScanStatus
import java.time.Instant

/**
 * Event for notifying about changes in the virus scan status of a file.
 *
 * @property source The component that triggered this event
 * @property storageId The unique identifier of the file in storage
 * @property status The scan status of the file
 * @property virusSignatureCode The virus signature code if a virus was found, null otherwise
 * @property scanDate The date and time when the scan was completed
 */
data class VirusScanStatusChangeEvent(
    val source: Any,
    val storageId: String,
    val status: VirusScanStatus,
    val virusSignatureCode: String?,
    val scanDate: Instant?
)
