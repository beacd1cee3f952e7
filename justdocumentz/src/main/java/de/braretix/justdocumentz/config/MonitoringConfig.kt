/*
 * Holds monitoring limits, defaulting to queue size four and error threshold three.
 */
package de.braretix.justdocumentz.config

data class MonitoringConfig(
  val queueSize: Int = 4,
  val errorThreshold: Int = 3,
)
