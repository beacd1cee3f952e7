package de.braretix.justdocumentz.util

/**
 * Base exception for command execution failures.
 *
 * Thrown when a command cannot be executed successfully.
 */
sealed class CommandExecutionException : RuntimeException {
  /** The command that failed to execute. */
  abstract val command: List<String>

  /**
   * Sealed, so a when over the subclasses can be exhaustive.
   */
  constructor(message: String, cause: Throwable? = null) : super(message, cause)
}
