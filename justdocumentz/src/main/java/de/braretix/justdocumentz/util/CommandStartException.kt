package de.braretix.justdocumentz.util

import java.io.IOException

/**
 * Exception thrown when a command cannot be started.
 *
 * Thrown when the command executable is not found or cannot be executed.
 */
class CommandStartException(
  override val command: List<String>,
  cause: IOException,
) : CommandExecutionException("Failed to start command: ${command.joinToString(" ")}", cause)
