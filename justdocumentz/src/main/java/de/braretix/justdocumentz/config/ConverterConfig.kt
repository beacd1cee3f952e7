/*
 * Converter settings with defaults: 100 pages, concurrency 2, an empty MIME type list, monitoring
 * settings, and at most 30 minutes for video conversion.
 */
package de.braretix.justdocumentz.config

import java.time.Duration

data class ConverterConfig(
    val pageLimit: Int = 100,
    val concurrency: Int = 2,
    val allowedMimeTypes: List<String> = emptyList(),
    val monitoring: MonitoringConfig = MonitoringConfig(),
    /**
     * Maximum duration for video conversion.
     */
    val maxVideoConversionDuration: Duration = Duration.ofMinutes(30),
)
