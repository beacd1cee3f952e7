package de.braretix.justdocumentz.config

/**
 * Configuration for the Podman container.
 */
data class PodmanConfig(
  /**
   * Memory limit for the container (e.g., "2g", "512m").
   * Default is null.
   */
  val memory: String? = null,

  /**
   * CPU limit for the container in number of CPUs.
   */
  val cpus: Int = 2,

  /**
   * Maximum number of PIDs the container can create (e.g., 100, 256, 512).
   * Prevents fork bombs. Default is null.
   */
  val pidsLimit: Int? = null,

  /**
   * Network mode for the container.
   * Default is "none", which disables networking.
   */
  val networkMode: String = "none",
)
