package de.braretix.justdocumentz.events

/**
 * Event for notifying that conversion services have been initialized.
 *
 * @property videoAvailable Indicates whether video conversion is available
 * @property documentAvailable Indicates whether document conversion is available
 * @property source The component that triggered this event
 */
data class ConversionServicesInitializedEvent(
    val videoAvailable: Boolean,
    val documentAvailable: Boolean,
    val source: Any
)
