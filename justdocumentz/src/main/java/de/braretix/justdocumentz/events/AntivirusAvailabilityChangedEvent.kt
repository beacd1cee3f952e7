package de.braretix.justdocumentz.events

/**
 * Event for notifying about changes in the availability of antivirus scanning.
 *
 * @property isAvailable Whether antivirus scanning is currently available
 * @property source The component that triggered this event
 */
data class AntivirusAvailabilityChangedEvent(
    val isAvailable: Boolean,
    val source: Any? = null
)
