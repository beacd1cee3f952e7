package de.braretix.justdocumentz.util

/**
 * Exception thrown when a command execution is interrupted.
 *
 * Thrown when the thread running the command is interrupted while waiting.
 */
class CommandInterruptedException(
  override val command: List<String>,
  cause: InterruptedException,
) : CommandExecutionException("Command execution was interrupted: ${command.joinToString(" ")}", cause)
