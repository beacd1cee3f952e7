package de.braretix.justdocumentz.util

import java.util.concurrent.TimeUnit

/**
 * Exception thrown when a command execution times out.
 *
 * Thrown when the command does not complete within the specified timeout.
 */
class CommandTimeoutException(
  override val command: List<String>,
  timeout: Long,
  unit: TimeUnit,
) : CommandExecutionException(
    "Command timed out after $timeout ${unit.name.lowercase()}. Command: ${command.joinToString(" ")}",
  )
