/*
 * Groups one PodmanConfig each for libreoffice, pdftoppm, video and virusScan, each defaulting to
 * a fresh instance.
 */
package de.braretix.justdocumentz.config

data class ContainersConfig(
    val libreoffice: PodmanConfig = PodmanConfig(),
    val pdftoppm: PodmanConfig = PodmanConfig(),
    val video: PodmanConfig = PodmanConfig(),
    val virusScan: PodmanConfig = PodmanConfig(),
)
