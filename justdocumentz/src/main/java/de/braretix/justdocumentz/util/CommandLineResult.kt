package de.braretix.justdocumentz.util

/**
 * Result of executing a command line operation.
 *
 * @property output Standard output of the command (includes stderr if it was merged)
 * @property exitCode Exit code from the process
 */
data class CommandLineResult(
  val output: String,
  val exitCode: Int,
)
