package de.braretix.justdocumentz.util

/**
 * Exception thrown when a command exits with a code that was not expected.
 *
 * @property exitCode The exit code of the process
 * @property expectedCodes The exit codes that were accepted
 * @property output Standard output of the command (includes stderr if it was merged)
 * @property errors Standard error of the command, or null if it was merged into [output]
 */
class UnexpectedExitCodeException(
  override val command: List<String>,
  val exitCode: Int,
  val expectedCodes: Collection<Int>,
  val output: String,
  val errors: String?,
) : CommandExecutionException(
    "Command exited with code $exitCode (expected $expectedCodes): ${command.joinToString(" ")}\n$output${errors ?: ""}",
  )
